/*
 * Reverts a cluster to an earlier stored version by loading that version's definition and running
 * it as a normal cluster update. innerPerform requires an id and a version, and rejects the
 * version already current and any version that cannot be found. It stamps a revert comment on the
 * loaded definition and hands it to UpdateClusterAction, whose innerPerform makes the change. Only
 * the cluster id is returned.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;
import java.util.Objects;

public class RevertClusterAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  private final Integer version;
  private final String comments;
  private final UpdateType updateType;

  @JsonCreator
  public RevertClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("version") Integer version,
      @JsonProperty("comments") String comments,
      @JsonProperty("updateType") UpdateType updateType,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.version = version;
    this.comments = comments;
    this.updateType = updateType;
  }

  @Override
  protected Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    Preconditions.checkArgument(version != null, "[version] required");

    final Cluster deployedCluster = getToolbox().getClusterDataManager().get(clusterId);
    final Integer latestVersion = deployedCluster.getVersion();
    // Objects.equals compares the boxed Integers by value, so reverting to the current version,
    // say 5 when the cluster is at 5, is refused.
    if (Objects.equals(latestVersion, version)) {
      throw new IAE("Failed to revert cluster, version [%s] is the latest", version);
    }

    // A null result means the requested version is not stored for this cluster, and the action
    // fails with an IAE before any update is built.
    Cluster revertToCluster = getToolbox().getClusterDataManager().getVersionOrNull(clusterId, version);
    if (revertToCluster == null) {
      throw new IAE("Failed to revert cluster, version [%s] not found", version);
    }

    // For version 3 this gives "Revert to version 3", or "Revert to version 3 : <comments>" when
    // comments were sent.
    String revertComment = comments == null ? "Revert to version " + version : "Revert to version " + version + " : " + comments;
    revertToCluster = revertToCluster.cloner()
        .withComments(revertComment)
        .build();

    // The nested action gets this action's toolbox, context and principal id, along with the
    // updateType as sent, which may be null.
    UpdateClusterAction updateCluster = new UpdateClusterAction(
        getToolbox(),
        updateType,
        getContext(),
        getPrincipalId(),
        revertToCluster,
        true,
        1
    );

    // Any exception from the nested update propagates out of this action, so nothing after it runs
    // on failure.
    updateCluster.innerPerform();

    return ImmutableMap.of("clusterId", revertToCluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("version", version)
        .append("comments", comments)
        .append("updateType", updateType)
        .append("context", getContext())
        .toString();
  }
}
