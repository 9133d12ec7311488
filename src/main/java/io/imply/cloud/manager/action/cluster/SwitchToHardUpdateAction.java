/*
 * Replans the rest of a running rolling update as a hard (non-rolling) update. The action
 * validates the stored Info, then queues a SwitchToHardUpdateNotice and waits up to 20 seconds.
 * The notice validates again and has the stage helper convert the remaining pending stages. It
 * then stores type HARD with timers and counters cleared, and posts a notification. validateState
 * is shared so that both steps apply the same rules.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;
import java.util.concurrent.TimeUnit;

public class SwitchToHardUpdateAction extends ClusterAuthenticatedAction
{
  private final String clusterId;

  @JsonCreator
  public SwitchToHardUpdateAction(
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
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    handleMagicTags(cluster, getContext());

    Info existingInfo = getToolbox().getEntityStateDataManager().get(cluster);
    validateState(existingInfo);

    getToolbox().getNoticeManager()
                .queueNoticeAndAwaitCompletion(
                    new SwitchToHardUpdateNotice(getToolbox(), existingInfo),
                    true, TimeUnit.SECONDS.toMillis(20)
                );

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("clusterId", clusterId)
                                    .append("context", getContext())
                                    .toString();
  }

  /**
   * The checks run in order: update type ROLLING, state CLUSTER_ROLLING_UPDATE_IN_PROGRESS, update
   * state and pending stages present, then HARD listed among the supported types. Missing update
   * data throws ISE; the other failures throw IAE.
   */
  private static void validateState(Info info)
  {
    // Calling equals on the constant means a null update type fails the check instead of throwing
    // a NullPointerException.
    if (!UpdateType.ROLLING.equals(info.getUpdateType())) {
      throw new IAE("SwitchToHardUpdateAction can only be called during a ROLLING type update");
    }

    if (!State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS.equals(info.getState())) {
      throw new IAE("SwitchToHardUpdateAction can only be performed after the rolling update has been planned and while it is executing");
    }

    if (info.getUpdateState() == null || info.getUpdateState().getPendingRollingStages() == null) {
      throw new ISE("Can't retrieve update state for cluster [%s]", info.getEntityId());
    }

    if (info.getUpdateState().getSupportedTypes() == null || !info
        .getUpdateState()
        .getSupportedTypes()
        .contains(UpdateType.HARD)) {
      throw new IAE("Current update cannot be switched to a [HARD] UpdateType");
    }

  }

  public static class SwitchToHardUpdateNotice extends OperationsNotice
  {
    private SwitchToHardUpdateNotice(ManagerToolbox toolbox, Info info)
    {
      super(toolbox, info);
    }

    @Override
    protected void innerHandle()
    {
      // Re-checks the notice's own Info, so a cluster that has left the rolling-update state
      // throws here.
      validateState(this.info);

      // Only pending stages are converted; completed stages and other fields are carried over from
      // the existing update state.
      final UpdateState.Builder updateStateBuilder = UpdateState
          .builder(this.info.getUpdateState())
          .type(UpdateType.HARD)
          .pendingRollingStages(toolbox.getStageHelper()
                                       .convertRollingToHardUpdate(this.info.getUpdateState()
                                                                            .getPendingRollingStages()))
          .clearTimerAndCounters();
      // HARD is written both inside the update state and on the Info itself, so the two type
      // fields agree.
      toolbox.getEntityStateDataManager().insert(
          this.info,
          Info
              .builder()
              .withUpdateState(updateStateBuilder.build())
              .withUpdateType(UpdateType.HARD)
              .build()
      );

      addInfoNotification("Remainder of update re-planned as a non-rolling update");
    }
  }
}
