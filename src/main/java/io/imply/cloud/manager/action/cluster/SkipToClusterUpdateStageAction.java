/*
 * Moves a cluster's in-progress rolling update forward by marking every pending stage numbered
 * below a requested stage as completed. The action checks its arguments and the stored Info,
 * requires the target to be above the first pending stage, then queues a
 * SkipToClusterUpdateStageNotice and waits up to 20 seconds for it. The notice repeats the same
 * checks on its Info before changing anything. It then moves stages from the pending deque to the
 * completed deque, clears timers and counters, and stores the new update state. validateState is
 * shared by both paths, so they reject the same states.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class SkipToClusterUpdateStageAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  /**
   * Boxed so that a missing JSON property arrives as null and is rejected by the precondition in
   * innerPerform, instead of silently becoming 0.
   */
  private final Integer stageNumber;

  @JsonCreator
  public SkipToClusterUpdateStageAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("stageNumber") Integer stageNumber,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.stageNumber = stageNumber;

  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    Preconditions.checkArgument(stageNumber != null, "[stageNumber] required");

    Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    handleMagicTags(cluster, getContext());

    Info existingInfo = getToolbox().getEntityStateDataManager().get(cluster);
    // After validateState passes, the pending deque is non-null and non-empty, so getFirst below
    // cannot throw.
    validateState(existingInfo);

    int currentStageNumber = existingInfo.getUpdateState()
                                         .getPendingRollingStages()
                                         .getFirst()
                                         .getStageNumber();
    // Example: if the first pending stage is 3, a request for 3 or lower is refused, and a request
    // for 5 is accepted.
    if (stageNumber <= currentStageNumber) {
      throw new IAE("stageNumber [%d] must be higher than current stage [%d]", stageNumber, currentStageNumber);
    }

    // The stage change happens only inside the notice; this call waits at most 20,000 ms for it.
    getToolbox().getNoticeManager()
                .queueNoticeAndAwaitCompletion(
                    new SkipToClusterUpdateStageNotice(getToolbox(), existingInfo, stageNumber),
                    true, TimeUnit.SECONDS.toMillis(20)
                );

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("clusterId", clusterId)
                                    .append("stageNumber", stageNumber)
                                    .append("context", getContext())
                                    .toString();
  }

  /**
   * Throws IAE unless the state is creating, starting or updating and the update state holds at
   * least one pending rolling stage.
   */
  private static void validateState(Info info)
  {
    if (!info.getState().isCreatingStartingOrUpdating()) {
      throw new IAE("Cluster [%s] is not in an updating state", info.getEntityId());
    }

    if (info.getUpdateState() == null ||
        info.getUpdateState().getPendingRollingStages() == null ||
        info.getUpdateState().getPendingRollingStages().isEmpty()) {
      throw new IAE("Cluster [%s] is not executing update stages", info.getEntityId());
    }
  }

  /**
   * Does the actual stage move when the notice manager runs it, working on the Info captured when
   * the action ran.
   */
  public static class SkipToClusterUpdateStageNotice extends OperationsNotice
  {
    private final static Logger log = new Logger(SkipToClusterUpdateStageNotice.class);

    private final int stageNumber;

    private SkipToClusterUpdateStageNotice(ManagerToolbox toolbox, Info info, int stageNumber)
    {
      super(toolbox, info);
      this.stageNumber = stageNumber;
    }

    @Override
    protected void innerHandle()
    {
      // Repeats the action's checks on the Info this notice holds, so an Info that no longer
      // qualifies throws here.
      SkipToClusterUpdateStageAction.validateState(this.info);

      int currentStageNumber = this.info.getUpdateState()
                                        .getPendingRollingStages()
                                        .getFirst()
                                        .getStageNumber();
      // Unlike the action, this path logs and returns instead of throwing, so nothing is stored
      // and no notification is added.
      if (stageNumber <= currentStageNumber) {
        log.error(
            "stageNumber [%d] must be higher than current stage [%d]",
            stageNumber,
            currentStageNumber
        );
        return;
      }

      Deque<Stage> pendingStages = this.info.getUpdateState().getPendingRollingStages();
      // A missing completed list is replaced by an empty deque so that the loop can append to it.
      Deque<Stage> completedStages = this.info.getUpdateState().getCompletedRollingStages() == null
                                             ? new ArrayDeque<>()
                                             : this.info.getUpdateState().getCompletedRollingStages();
      // Takes stages from the head while their number is below the target, and stops at the first
      // stage at or above it or when the deque empties. Example: pending [2, 3, 5] with target 4
      // moves 2 and 3 and leaves [5]. A lower-numbered stage placed after a higher one would stay
      // pending.
      while (true) {
        Stage stage = pendingStages.peek();
        if (stage == null || stage.getStageNumber() >= stageNumber) {
          break;
        }
        // Only BaseStage instances get a completion time; other Stage types are moved unchanged.
        if (stage instanceof BaseStage) {
          ((BaseStage) stage).setCompletionTime(DateTime.now());
        }
        // Appended at the tail, so completed stages keep the order in which they were taken from
        // pending.
        completedStages.add(stage);
        pendingStages.removeFirst();
      }
      // The deques passed here are the same objects read from the existing update state, changed
      // in place by the loop above.
      toolbox.getEntityStateDataManager()
             .insert(
                 this.info, Info.builder().withUpdateState(UpdateState
                                                                .builder(this.info.getUpdateState())
                                                                .pendingRollingStages(pendingStages)
                                                                .completedRollingStages(completedStages)
                                                                .clearTimerAndCounters()
                                                                .build()).build()
             );

      addInfoNotification("Skipped to update stage [%d]", stageNumber);
    }
  }
}
