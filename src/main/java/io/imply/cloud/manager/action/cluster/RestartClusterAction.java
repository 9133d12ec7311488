/*
 * Requests a restart of a cluster, either HARD or ROLLING, by moving it into
 * CLUSTER_RESTART_REQUEST_RECEIVED with CLUSTER_UPDATED as the goal. innerPerform validates the
 * inputs and checks the current state against the allowed previous states. It then works out which
 * restart types this cluster supports and rejects the request if the chosen type is not among
 * them. The new state carries the supported types in its update state and is written through the
 * cluster data manager with the acting user's id. The Info that comes back is queued for
 * processing after the notifications are reset.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.List;
import java.util.Map;

public class RestartClusterAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  /**
   * Bound from the JSON key restartType, not updateType, though it is held as an UpdateType.
   */
  private final UpdateType updateType;

  @JsonCreator
  public RestartClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("restartType") UpdateType updateType,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.updateType = updateType;
  }

  @Override
  public Object innerPerform()
  {
    // Both checks run before any lookup, so a missing restartType or clusterId fails with
    // IllegalArgumentException without touching stored data.
    Preconditions.checkArgument(updateType != null, "[restartType] required");
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    final Info info = getToolbox().getEntityStateDataManager().get(cluster);

    // The stored state is read directly from the entity state manager. A state not listed for
    // CLUSTER_RESTART_REQUEST_RECEIVED ends the action with an IAE before anything is written.
    if (!State.CLUSTER_RESTART_REQUEST_RECEIVED.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          cluster.getClusterId(),
          info.getState(),
          State.CLUSTER_RESTART_REQUEST_RECEIVED,
          State.CLUSTER_RESTART_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    // HARD is always offered, and ROLLING is added only when the update helper says the cluster
    // can take rolling updates. For example, a ROLLING request on a cluster that cannot roll
    // leaves the list as [HARD] and fails below.
    final List<UpdateType> possibleUpdateTypes = Lists.newArrayList();
    possibleUpdateTypes.add(UpdateType.HARD);

    if (getToolbox().getClusterUpdateHelper().canSupportRollingUpdates(cluster)) {
      possibleUpdateTypes.add(UpdateType.ROLLING);
    }

    if (possibleUpdateTypes.stream().noneMatch(x -> x.equals(updateType))) {
      throw new IAE("restartType [%s] is not supported for this cluster", updateType);
    }

    // The supported list computed above is stored in the update state, which is where retry and
    // rollback requests check a requested type.
    final Info.Builder updateInfoBuilder =
        getDefaultInfoBuilder(cluster)
            .withState(State.CLUSTER_RESTART_REQUEST_RECEIVED)
            .withDesiredState(State.CLUSTER_UPDATED)
            .withUpdateType(updateType)
            .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
            .withUpdateState(
                UpdateState.builder()
                           .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                           .supportedTypes(possibleUpdateTypes)
                           .build()
            )
            .clearExistingUpdateState();

    // The acting user's id is taken from the thread-local principal, so this must run on a thread
    // where that principal has been set.
    final ClusterWithExtendedInfo updatedClusterWithInfo = getToolbox().getClusterDataManager()
                                                                   .updateWithInfo(
                                                                       cluster,
                                                                       updateInfoBuilder.build(),
                                                                       ThreadLocalContext.getPrincipal().getDetailedUserId(),
                                                                       true,
                                                                       true,
                                                                       false,
                                                                       false,
                                                                       true
                                                                   );

    clearAllNotifications(updatedClusterWithInfo.getCluster().key());
    addInfoNotification(updatedClusterWithInfo.getCluster().key(), "Cluster restart requested");

    // The queued Info comes from the result of updateWithInfo, so the notice reflects what was
    // stored.
    getToolbox().getNoticeManager().queueProcessNotice(updatedClusterWithInfo.getExtendedInfo().getInfo());

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }
}
