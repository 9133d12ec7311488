/*
 * Returns every stored version of one cluster, including versions of a recently deleted cluster,
 * with sensitive fields masked on each copy. The list keeps the order in which getAllVersions
 * returns it. The action is read-only and may be handled by a node that is not the leader.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DescribeClusterHistoryAction extends ClusterAuthenticatedAction
{
  private final String clusterId;

  @JsonCreator
  public DescribeClusterHistoryAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
  }

  @Override
  public Object innerPerform()
  {
    // Fails fast on a missing id before the version lookup.
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    // Masking is applied to a clone of each version, so every record returned has sensitive fields
    // hidden.
    final List<Cluster> clusterList =
        getToolbox().getClusterDataManager()
                    .getAllVersions(clusterId, DeletedVisibility.SHOW_RECENT)
                    .stream()
                    .map(x -> x.cloner().withSensitiveFieldsMasked().build())
                    .collect(Collectors.toList());

    return clusterList;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Returning false lets any node serve this read, not just the leader.
    return false;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("context", getContext())
        .toString();
  }
}
