/*
 * Previews a change to a cluster's node layout without saving it. The requested ClusterNodes,
 * stripped of fields that cannot be updated, are merged onto the stored ones and validated. The
 * node map is then rebuilt from the requested nodes plus every stored node flagged as cattle, and
 * the result is validated again. The result is diffed against the stored ClusterNodes, and the
 * diff is returned together with the update types that apply to it. Both isAuthorized and
 * innerPerform require clusterNodes and its cluster id.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ClusterNodesWithInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.User;
import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.Map;

public class DescribeClusterNodesUpdateAction extends ClusterAuthenticatedAction
{
  private final ClusterNodes clusterNodes;

  @JsonCreator
  public DescribeClusterNodesUpdateAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterNodes") ClusterNodes clusterNodes,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    // The id is taken null-safely so Jackson can still build the action when clusterNodes is
    // missing; the missing value is rejected later by isAuthorized or innerPerform.
    super(toolbox, context, principal, clusterNodes != null ? clusterNodes.getClusterId() : null);
    this.clusterNodes = clusterNodes;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterNodes != null, "[clusterNodes] required");
    Preconditions.checkArgument(clusterNodes.getClusterId() != null, "[clusterNodes.clusterId] required");

    final ClusterNodes originalClusterNodes = getToolbox().getClusterNodesDataManager().get(clusterNodes.getClusterId());

    // Dropping non-updatable fields first means the request cannot change them through the merge
    // below.
    ClusterNodes clusterNodesWithUpdatableFields = clusterNodes.cloner().withoutNonUpdatableFields().build();
    ClusterNodes mergedClusterNodes = originalClusterNodes.cloner().withClusterNodes(clusterNodesWithUpdatableFields, true).build();
    mergedClusterNodes.validate(getToolbox(), true);

    // The node map starts as a copy of the requested nodes, and stored cattle nodes then overwrite
    // entries with the same key. For example, request {a: X} with stored {a: cattle Y, b: cattle
    // Z, c: not cattle} gives {a: Y, b: Z}.
    Map<String, NodeConfiguration> mergedNodes = clusterNodes.getNodes() == null ? new HashMap<>() : new HashMap<>(clusterNodes.getNodes());
    if (originalClusterNodes.getNodes() != null) {
      for (Map.Entry<String, NodeConfiguration> entry : originalClusterNodes.getNodes().entrySet()) {
        // isCattle is a Boolean, so it is checked for null before unboxing; null and false both
        // leave the node out.
        if (entry.getValue() != null && entry.getValue().isCattle() != null && entry.getValue().isCattle()) {
          mergedNodes.put(entry.getKey(), entry.getValue());
        }
      }
    }
    mergedClusterNodes = mergedClusterNodes.cloner().withNodes(mergedNodes).build();
    // Validated again because the node map passed to withNodes differs from the one checked above.
    mergedClusterNodes.validate(getToolbox(), true);

    // The diff is taken against the stored ClusterNodes, so only what would change is returned.
    ClusterNodes diffClusterNodes = mergedClusterNodes.mergeDiff(originalClusterNodes);

    Info.Builder infoBuilder = getDefaultInfoBuilder();
    infoBuilder.withAvailableUpdateTypes(getToolbox().getClusterUpdateHelper().getUpdateDetailsForClusterNodesDiff(diffClusterNodes, originalClusterNodes));
    return ClusterNodesWithInfo.build(
        diffClusterNodes,
        infoBuilder.build(),
        true
    );
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    Preconditions.checkArgument(clusterNodes != null, "[clusterNodes] required");
    Preconditions.checkArgument(clusterNodes.getClusterId() != null, "[clusterNodes.clusterId] required");

    return super.isAuthorized(principal);
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Returns false, so this preview is not limited to the leader.
    return false;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterNodes", clusterNodes)
        .append("context", getContext())
        .toString();
  }
}
