/*
 * Resumes a cluster update that has stopped, optionally switching its update type, by moving the
 * cluster into CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED. innerPerform loads the cluster and its
 * stored state and checks that the state allows this transition. It validates any requested type
 * against the update state already on record. The new state is then stored, and its rollback flag
 * decides whether the info notification speaks of an update or a rollback before the state is
 * queued for processing.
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

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;

public class RetryClusterUpdateAction extends ClusterAuthenticatedAction
{
  /**
   * Optional; when null, no update type is set on the new state and none of the type checks run.
   */
  private final UpdateType updateType;
  private final String clusterId;

  @JsonCreator
  public RetryClusterUpdateAction(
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
    // getOrNull is used so that a cluster with no stored state is reported with an ISE naming the
    // cluster.
    final Info existingInfo = getToolbox().getEntityStateDataManager().getOrNull(cluster);
    if (existingInfo == null) {
      throw new ISE("Can't retrieve state for cluster [%s]", clusterId);
    }

    if (!State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(existingInfo.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          clusterId,
          existingInfo.getState(),
          State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED,
          State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    // No desired state is set here, and the notification cutoff is stamped with the current time.
    final Info.Builder infoBuilder =
        getDefaultInfoBuilder(cluster)
            .withState(State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED)
            .withNotificationCutoff(DateTime.now());

    if (updateType != null) {
      // A type change needs the stored update state, its supported types and the current type. If
      // any of them is null, the request fails with an ISE.
      if (existingInfo.getUpdateState() == null
          || existingInfo.getUpdateState().getSupportedTypes() == null
          || existingInfo.getUpdateType() == null) {
        throw new ISE("Can't retrieve update state for cluster [%s]", clusterId);
      }

      if (!existingInfo.getUpdateState().getSupportedTypes().contains(updateType)) {
        throw new IAE("[%s] is not a supported updateType for the current update", updateType);
      }

      // Only the HARD to ROLLING switch is refused; ROLLING to HARD passes, as does keeping the
      // same type. For example, an existing HARD update with ROLLING requested throws even when
      // ROLLING is in the supported list.
      if (UpdateType.HARD.equals(existingInfo.getUpdateType()) && UpdateType.ROLLING.equals(updateType)) {
        throw new IAE("Can't transition from a HARD to a ROLLING updateType");
      }

      infoBuilder.withUpdateType(updateType);
    }

    final Info info = getToolbox().getEntityStateDataManager().insert(cluster, infoBuilder.build());
    // Read from the Info that insert returned, so the message follows the stored state. A true
    // performingRollback gives "Continuing cluster rollback", and false or null gives "Continuing
    // cluster update".
    boolean performingRollback = info.getUpdateState() != null
                                 && BooleanUtils.isTrue(info.getUpdateState().getPerformingRollback());

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Continuing cluster %s", performingRollback ? "rollback" : "update");

    getToolbox().getNoticeManager().queueProcessNotice(info);

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("context", getContext())
        .append("updateType", updateType)
        .toString();
  }
}
