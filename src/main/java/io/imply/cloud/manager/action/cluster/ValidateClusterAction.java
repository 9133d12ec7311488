/*
 * Checks a submitted cluster definition against its account without creating anything, and returns
 * the constraint violations in a map under "results". The constructor passes the cluster's account
 * id to the account-authenticated base, innerPerform rejects a missing cluster, and validate
 * resolves the account, fills in defaults and the full version, then delegates to the cluster's
 * own validate. A missing or unknown account id gives a one-element violation list instead of an
 * exception. isAuthorized always returns true, the action is not restricted to the leader, and its
 * requests are logged at debug level.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.account.AccountAuthenticatedAction;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.User;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ValidateClusterAction extends AccountAuthenticatedAction
{
  private final Cluster cluster;

  @JsonCreator
  public ValidateClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("cluster") Cluster cluster,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    // The account id is read null-safely because the cluster may be absent from the request; that
    // case is rejected later in innerPerform.
    super(toolbox, context, principal, cluster != null ? cluster.getAccountId() : null);
    this.cluster = cluster;
  }

  @Override
  public Object innerPerform()
  {
    // Fails with IllegalArgumentException before validate dereferences the cluster.
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    return Collections.singletonMap("results", validate());
  }

  private List<ImplyConstraintViolation> validate()
  {
    //noinspection ConstantConditions
    if (cluster.getAccountId() == null) {
      // Reported as a violation rather than thrown, so callers get the same result shape as for
      // any other invalid field.
      return Collections.singletonList(ImplyConstraintViolation.error("accountId", "[accountId] is a required field"));
    }

    final Account account = getToolbox().getAccountDataManager().getOrNull(cluster.getAccountId());
    if (account == null) {
      return Collections.singletonList(ImplyConstraintViolation.error("accountId", "accountId [%s] does not exist", cluster.getAccountId()));
    }

    // Sets a flag in the thread's system context before validation runs; it is not cleared in this
    // method.
    ThreadLocalContext.setSystemContext("skipGroveValidation", true);

    // An explicit full version on the cluster wins; otherwise it is looked up from the short
    // version, with the account's own versions and the cluster data manager also consulted.
    ImplyVersion implyVersionFull = cluster.getImplyVersionFull() != null
                                    ? cluster.getImplyVersionFull()
                                    : getToolbox().getImplyVersionHelper().lookupImplyVersionIncludingAccountVersions(
                                        cluster.getImplyVersion(),
                                        cluster.getAccountId(),
                                        getToolbox().getClusterDataManager());

    // Validation runs on a cluster built with defaults for unset fields and the resolved full
    // version, so it sees a complete definition.
    Cluster clusterToValidate = cluster.cloner()
                                       .withDefaultsForUnset(toolbox.getApplicationConfig(), true, toolbox.getInstanceTypeHelper())
                                       .withImplyVersionFull(implyVersionFull)
                                       .build();

    return clusterToValidate.validate(account, getToolbox(), true, false);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // Imposes no principal-based restriction of its own.
    return true;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("cluster", cluster)
        .append("context", getContext())
        .toString();
  }
}
