/*
 * Previews reverting a cluster to an earlier stored version without applying it. It loads the
 * deployed cluster to reject the current version and then loads the requested version. That
 * snapshot is handed to DescribeClusterUpdateAction, and its result, the diff and update types for
 * moving to the old version, is returned unchanged.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;
import java.util.Objects;

public class DescribeClusterRevertAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  /**
   * Boxed Integer so a missing version arrives as null and is rejected by the precondition rather
   * than defaulting to 0.
   */
  private final Integer version;

  @JsonCreator
  public DescribeClusterRevertAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("version") Integer version,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.version = version;
  }

  @Override
  protected Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    Preconditions.checkArgument(version != null, "[version] required");

    Cluster deployedCluster = getToolbox().getClusterDataManager().get(clusterId);
    Integer latestVersion = deployedCluster.getVersion();

    // Objects.equals compares the boxed values null-safely; asking for the version already
    // deployed is refused because there would be nothing to revert.
    if (Objects.equals(latestVersion, version)) {
      throw new IAE("Cluster revert not possible, version [%s] is the latest", version);
    }

    // getVersionOrNull yields null for a version that is not stored, which becomes an IAE here.
    Cluster revertToCluster = getToolbox().getClusterDataManager().getVersionOrNull(clusterId, version);
    if (revertToCluster == null) {
      throw new IAE("Cluster revert not possible, version [%s] not found", version);
    }

    // Passing through DescribeClusterUpdateAction's constructor removes sensitive-field
    // placeholders from the snapshot, and the same context and principal are reused.
    DescribeClusterUpdateAction describeClusterUpdateAction = new DescribeClusterUpdateAction(
        getToolbox(),
        revertToCluster,
        getContext(),
        getPrincipalId()
    );

    // innerPerform is called directly on the nested action, and its result is returned as this
    // action's result.
    return describeClusterUpdateAction.innerPerform();
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("version", version)
        .append("context", getContext())
        .toString();
  }
}
