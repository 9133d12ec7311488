/*
 * Returns every stored cluster grouped by account id, with sensitive fields masked. When simple is
 * set, each cluster is reduced with simplifiedForBilling. The action names no account ids, and
 * isAuthorized returns false for every principal.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.User;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class DescribeClustersByAccountAction extends AuthenticatedAction
{
  final private boolean simple;

  @JsonCreator
  public DescribeClustersByAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("simple") Boolean simple,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal);
    // isTrue treats null as false, so the full cluster form is the default.
    this.simple = BooleanUtils.isTrue(simple);
  }

  @Override
  public Object innerPerform()
  {
    Map<String, List<Cluster>> accountClusterMap = new HashMap<>();
    for (Cluster cluster : getToolbox().getClusterDataManager().getAll()) {
      // compute creates the list on an account's first cluster and appends on later ones; a null
      // accountId is grouped under a null key, which HashMap permits.
      accountClusterMap.compute(cluster.getAccountId(), (k, v) -> {
        Cluster myCluster = cluster.cloner().withSensitiveFieldsMasked().build();

        if (v == null) {
          // singletonList is immutable, so it is copied into an ArrayList that the add below can
          // extend.
          return new ArrayList<>(Collections.singletonList(simple ? myCluster.simplifiedForBilling() : myCluster));
        }
        v.add(simple ? myCluster.simplifiedForBilling() : myCluster);
        return v;
      });
    }
    return accountClusterMap;
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // Returns false for every principal.
    return false;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public Collection<String> getAccountIds()
  {
    // An empty list: the action is not tied to any specific account.
    return ImmutableList.of();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("simple", simple)
        .append("context", getContext())
        .toString();
  }
}
