/*
 * Requests an RDS update for an AWS cluster by moving it into PLAN_RDS_UPDATE with RDS_UPDATED as
 * the goal. innerPerform checks the current state against the transitions PLAN_RDS_UPDATE allows.
 * It then stores a fresh state whose new update state starts at PLAN_RDS_UPDATE, replaces the
 * cluster's notifications with one info message, and queues the state for processing. The cluster
 * id is held only by the base class; this class keeps no field of its own.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.util.IAE;

import java.util.List;
import java.util.Map;

public class RdsUpdateAction extends ClusterAuthenticatedAction
{
  @JsonCreator
  public RdsUpdateAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
  }

  @Override
  public Object innerPerform()
  {
    final Info info = getInfo();
    // The state check comes before any write. A cluster whose state is not listed by
    // PLAN_RDS_UPDATE.getValidPreviousStates() gets an IAE naming both states and the allowed
    // list, and nothing is stored.
    if (!State.PLAN_RDS_UPDATE.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          getClusterId(),
          info.getState(),
          State.PLAN_RDS_UPDATE,
          State.PLAN_RDS_UPDATE.getValidPreviousStates()
      );
    }

    final Cluster cluster = getToolbox().getClusterDataManager().get(getClusterId());

    // The proposed nodes version is set to the clear marker, and clearExistingUpdateState is
    // applied after the new update state is given.
    final Info.Builder infoBuilder =
        getDefaultInfoBuilder(cluster)
            .withState(State.PLAN_RDS_UPDATE)
            .withDesiredState(State.RDS_UPDATED)
            .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
            .withUpdateState(
                UpdateState.builder()
                           .currentState(State.PLAN_RDS_UPDATE)
                           .build()
            )
            .clearExistingUpdateState();

    toolbox.getEntityStateDataManager().insert(cluster, infoBuilder.build());

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "RDS update requested");

    // The builder is built a second time here, so the queued Info is a fresh build of the same
    // settings, not the object that insert returned.
    getToolbox().getNoticeManager().queueProcessNotice(infoBuilder.build());

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS);
  }
}
