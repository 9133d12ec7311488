/*
 * Maps each account id to the private IP addresses of the hosts in all of that account's clusters.
 * It walks every cluster, asks the cluster stack helper for its cloud resources, flattens the host
 * groups into IP addresses and merges them into the entry for the cluster's account. The action
 * runs only on the leader, and isAuthorized returns false for every principal it is asked about.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Instance;
import io.imply.cloud.model.User;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DescribeNodesByAccountAction extends AuthenticatedAction
{
  @JsonCreator
  public DescribeNodesByAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal);
  }

  @Override
  public Object innerPerform()
  {
    // A HashMap, so account order in the result is not defined.
    final Map<String, List<String>> accountNodeMap = new HashMap<>();
    for (Cluster cluster : getToolbox().getClusterDataManager().getAll()) {
      // One details call per cluster, so the cost grows with the total cluster count.
      final CloudResources clusterCloudResources =
          getToolbox().getClusterStackHelper().getClusterDetails(cluster.getClusterId(), false, false, true);

      // Null resources or a null host map give an empty list, so the account still gets an entry.
      // Example: hosts {a:[i1,i2], b:[i3]} give [ip1, ip2, ip3].
      final List<String> nodes = clusterCloudResources == null || clusterCloudResources.getHosts() == null ?
             ImmutableList.of() :
             clusterCloudResources.getHosts().values().stream().flatMap(Collection::stream).map(
                 Instance::getPrivateIpAddress).collect(Collectors.toList());
      // The first cluster of an account copies nodes into a new ArrayList, which later addAll
      // calls need because nodes may be an immutable list. Later clusters append, and duplicate
      // addresses are kept.
      accountNodeMap.compute(
          cluster.getAccountId(), (k, v) -> {
          if (v == null) {
            return new ArrayList<>(nodes);
          }
          v.addAll(nodes);
          return v;
        }
      );
    }

    return accountNodeMap;
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // List of nodes for accounts is only returned for a user admin principal
    return false;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Restricted to the leader node.
    return true;
  }

  @Override
  public Collection<String> getAccountIds()
  {
    // Empty because the result covers every account.
    return ImmutableList.of();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("context", getContext())
        .toString();
  }
}
