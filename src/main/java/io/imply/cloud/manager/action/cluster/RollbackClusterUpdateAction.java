/*
 * Starts rolling back an in-progress cluster update by moving the cluster into
 * CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED with CLUSTER_UPDATE_ROLLED_BACK as the goal.
 * innerPerform loads the cluster and its stored state, then checks that the state allows this
 * transition and that a rollback is not already the goal. It validates any requested update type
 * against the update state on record. The surge count is carried over from the existing state, the
 * result is stored, notifications are reset to one info message, and the stored state is queued
 * for processing.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class RollbackClusterUpdateAction extends ClusterAuthenticatedAction
{
  /**
   * Optional; when null, no update type is set on the new state and none of the type checks run.
   */
  private final UpdateType updateType;
  private final String clusterId;

  @JsonCreator
  public RollbackClusterUpdateAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("updateType") UpdateType updateType,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.updateType = updateType;
    this.clusterId = clusterId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    handleMagicTags(cluster, getContext());
    // A cluster with no stored state is reported with an ISE naming the cluster.
    final Info existingInfo = getToolbox().getEntityStateDataManager().getOrNull(cluster);
    if (existingInfo == null) {
      throw new ISE("Can't retrieve state for cluster [%s]", clusterId);
    }

    if (!State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(existingInfo.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          clusterId,
          existingInfo.getState(),
          State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED,
          State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    // If the current desired state is CLUSTER_UPDATE_ROLLED_BACK, a rollback is in progress and we shouldn't allow another one to start.
    if (State.CLUSTER_UPDATE_ROLLED_BACK.equals(existingInfo.getDesiredState())) {
      // This test uses the desired state, so it can refuse a request whose current state passed
      // the transition check above.
      throw new IAE("Can't initiate a rollback while already performing a rollback for cluster [%s]", clusterId);
    }

    // The desired state set here is exactly what the check above looks for, so a second rollback
    // request on this cluster is refused until the desired state changes.
    final Info.Builder infoBuilder =
        getDefaultInfoBuilder(cluster)
            .withState(State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED)
            .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK);

    // The rules match a retry: the stored update state, supported types and current type must all
    // exist, the type must be supported, and HARD may not switch to ROLLING.
    if (updateType != null) {
      if (existingInfo.getUpdateState() == null
          || existingInfo.getUpdateState().getSupportedTypes() == null
          || existingInfo.getUpdateType() == null) {
        throw new ISE("Can't retrieve update state for cluster [%s]", clusterId);
      }

      if (!existingInfo.getUpdateState().getSupportedTypes().contains(updateType)) {
        // The supported list is the one stored with the current update state, so a type left out
        // when the update began cannot be chosen for its rollback.
        throw new IAE("[%s] is not a supported updateType for the current update", updateType);
      }

      if (UpdateType.HARD.equals(existingInfo.getUpdateType()) && UpdateType.ROLLING.equals(updateType)) {
        throw new IAE("Can't transition from a HARD to a ROLLING updateType");
      }

      infoBuilder.withUpdateType(updateType);
    }

    // The surge count is copied from the existing state so that the stored rollback state keeps
    // the same value.
    infoBuilder.withMaxSurgeCount(existingInfo.getMaxSurgeCount());

    // The Info returned by insert is the one queued below, so the notice carries the stored state.
    final Info info = getToolbox().getEntityStateDataManager().insert(cluster, infoBuilder.build());

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster rollback requested");

    getToolbox().getNoticeManager().queueProcessNotice(info);

    return ImmutableMap.of("clusterId", cluster.getClusterId());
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
