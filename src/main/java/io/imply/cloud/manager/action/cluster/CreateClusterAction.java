/*
 * Creates a new cluster for an account. It resolves the account and the full Imply version, then
 * builds a normalized copy of the requested cluster with defaults filled in and validates it
 * unless validation is skipped. It then enforces the cluster count limit, the ICU limit, the
 * account's CREATED state and version support. Last, it stores the cluster with its initial Info,
 * resets notifications and queues a process notice, returning the new cluster id.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.account.AccountAuthenticatedAction;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.SecurityUtil;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class CreateClusterAction extends AccountAuthenticatedAction
{
  @JsonProperty
  private final Cluster cluster;

  /**
   * Only the second constructor can set this; the JSON path always passes false.
   */
  @JsonProperty
  private final boolean skipValidation;

  @JsonCreator
  public CreateClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("cluster") Cluster cluster,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    this(toolbox, cluster, false, context, principal);
  }

  public CreateClusterAction(
      ManagerToolbox toolbox,
      Cluster cluster,
      Boolean skipValidation,
      Map<String, String> context,
      String principal
  )
  {
    // A null cluster is allowed here, so the precondition checks later report it instead of a
    // NullPointerException.
    super(toolbox, context, principal, cluster != null ? cluster.getAccountId() : null);
    this.cluster = cluster;
    this.skipValidation = BooleanUtils.isTrue(skipValidation);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(cluster != null, "[cluster] required");

    final Account account = getToolbox().getAccountDataManager().getOrNull(cluster.getAccountId());
    if (account == null) {
      throw new IAE("Failed to create cluster: account [%s] does not exist", cluster.getAccountId());
    }

    final ImplyVersion implyVersionFull;
    // A full version given in the request wins. Otherwise it is looked up from the short version,
    // including account-specific versions. The lookup may return null, which is only rejected
    // after the limit checks.
    if (cluster.getImplyVersionFull() != null) {
      implyVersionFull = cluster.getImplyVersionFull();
    } else {
      implyVersionFull =
          getToolbox().getImplyVersionHelper()
                      .lookupImplyVersionIncludingAccountVersions(
                          cluster.getImplyVersion(),
                          cluster.getAccountId(),
                          getToolbox().getClusterDataManager()
                      );
    }

    // Replaces sensitive placeholders, fills unset fields with defaults, drops non-updatable
    // fields, and then sets the versions. If the lookup failed, the short version falls back to
    // the requested one.
    final Cluster clusterToCreate = cluster
        .cloner()
        .withSensitiveFieldPlaceholdersReplaced(getToolbox().getDefaultsConfig())
        .withDefaultsForUnset(
            getToolbox().getApplicationConfig(),
            true,
            getToolbox().getInstanceTypeHelper()
        )
        .withoutNonUpdatableFields()
        .withImplyVersionFull(implyVersionFull)
        .withImplyVersion(implyVersionFull != null ? implyVersionFull.getVersion() : cluster.getImplyVersion())
        .build();

    if (!skipValidation) {
      clusterToCreate.validate(
          account,
          getToolbox(),
          true
      );
    }

    handleMagicTags(clusterToCreate, getContext());

    final List<Cluster> allClusters =
        getToolbox().getClusterDataManager().getAllWithAccountId(clusterToCreate.getAccountId());

    // A null limit means no limit. With a limit of 3 and 3 existing clusters, 3 >= 3 rejects the
    // request.
    if (account.getClusterLimit() != null && allClusters.size() >= account.getClusterLimit()) {
      throw new IAE("Failed to create cluster: limit of [%d] clusters has been reached", account.getClusterLimit());
    }

    // The total is computed with the new cluster passed in, so the limit check covers the account
    // as it would be after creation.
    final int proposedTotalMICU = getToolbox().getClusterUpdateHelper()
        .getTotalMICU(account.getAccountId(), clusterToCreate);

    if (account.isValueExceedingIcuLimit(proposedTotalMICU)) {
      throw new IAE("Failed to create cluster: ICU limit of [%d] would be exceeded", account.getIcuLimit());
    }

    final Info accountInfo = getToolbox().getEntityStateDataManager().get(account);

    // The account is compared by its external state, so it must be reported as CREATED.
    if (!State.CREATED.equals(accountInfo.getState().getExternalState(null))) {
      throw new IAE(
          "Failed to create cluster: accountId [%s] is not in [CREATED] state",
          account.getAccountId()
      );
    }

    // Rejecting null here also makes the getVersion call in the create step below safe.
    if (implyVersionFull == null) {
      throw new IAE("Failed to create cluster: implyVersion [%s] is not supported", cluster.getImplyVersion());
    }

    // The real tag overrides everything else. Otherwise the cluster is a mock if its name has the
    // mock tag or if mocks are enabled in config. For example, a name with both tags gives a real
    // cluster.
    final boolean isMock =
        !Constants.hasMagicRealTag(clusterToCreate.getName()) &&
        (Constants.hasMagicMockTag(clusterToCreate.getName()) || getToolbox().getApplicationConfig().isUseMocks());

    // Each cluster gets a freshly generated 32-length config server secret. Its Info starts at
    // CLUSTER_INFO_RECEIVED, with CLUSTER_CREATED as the desired state.
    final ClusterWithExtendedInfo createdClusterWithInfo = getToolbox().getClusterDataManager().createWithInfo(
        clusterToCreate
            .cloner()
            .withConfigServerKey(SecurityUtil.generateSecret(32))
            .withImplyVersionFull(implyVersionFull)
            .withImplyVersion(implyVersionFull.getVersion())
            .build(),
        getDefaultInfoBuilder(clusterToCreate)
            .withState(State.CLUSTER_INFO_RECEIVED)
            .withDesiredState(State.CLUSTER_CREATED)
            .withMockEntity(isMock)
            .build(),
        ThreadLocalContext.getPrincipal().getDetailedUserId(),
        getToolbox().getApplicationConfig().isGroveBased(),
        true,
        true,
        account.getClusterLimit(),
        null
    );

    // Old notifications under this key are cleared before the creation notice is added.
    clearAllNotifications(createdClusterWithInfo.getCluster().key());
    addInfoNotification(createdClusterWithInfo.getCluster().key(), "Cluster creation requested");

    // Queues the new Info so that processing can move it toward its desired state.
    getToolbox().getNoticeManager().queueProcessNotice(createdClusterWithInfo.getExtendedInfo().getInfo());

    return ImmutableMap.of("clusterId", createdClusterWithInfo.getCluster().getClusterId());
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // Both the cluster and its account id must be present, since the parent check relies on the
    // account id taken from the cluster in the constructor.
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    Preconditions.checkArgument(cluster.getAccountId() != null, "[cluster.accountId] required");

    return super.isAuthorized(principal);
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
