/*
 * Runs one stage of a staged cluster operation per call. It maps the desired state to an
 * Operation, peeks the first pending stage from the stored UpdateState, and then does one of three
 * things: finishes the operation when no stages remain, waits out the stage's delay, or runs the
 * stage. Each outcome is written back through entityStateDataManager as a partial Info. The empty,
 * unreadable-stage, completed and timed-out paths call setQueueNextNotice. Waiting, incomplete and
 * retried runs do not. A duration metric and a runtime metric are emitted in a finally block for
 * every pass that reaches the try block.
 */
package io.imply.cloud.manager.notice.cluster;

import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Throwables;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.manager.util.StageGenerator;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.telemetry.CloudEvent;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class ExecuteStagedOperationNotice extends ExceptionHandlingNotice
{
  private static final Logger log = new Logger(ExecuteStagedOperationNotice.class);

  /**
   * Each operation pairs the state written once all stages finish with the state used on failure,
   * the notification prefix and the failure status. STOP, TERMINATE and UNKNOWN carry null states.
   */
  private enum Operation
  {
    CREATE(
        State.CLUSTER_STAGED_CREATION_COMPLETE,
        State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
        "Create"
    ),
    START(
        State.CLUSTER_STAGED_CREATION_COMPLETE,
        State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
        "Start"
    ),
    STOP(
        null,
        null,
        "Stop"
    ),
    TERMINATE(
        null,
        null,
        "Terminate"
    ),
    UPDATE(
        State.CLUSTER_ROLLING_UPDATE_COMPLETE,
        State.CLUSTER_UPDATE_FAILED_PROMPT_USER,
        "Update",
        Status.WARNING
    ),
    AGENT_UPDATE(
        State.CLUSTER_AGENT_UPDATED,
        State.CLUSTER_AGENT_UPDATE_FAILED,
        "Update",
        Status.WARNING
    ),
    /**
     * Completing every stage of this operation sets UPDATING_CLUSTER_STACK, and its failures
     * report CRITICAL, unlike the other update operations.
     */
    STATEFULSET_UPDATE(
        State.UPDATING_CLUSTER_STACK,
        State.CLUSTER_UPDATE_FAILED_PROMPT_USER,
        "Update",
        Status.CRITICAL
    ), ROLLBACK(
        State.CLUSTER_ROLLING_UPDATE_COMPLETE,
        State.CLUSTER_UPDATE_FAILED_PROMPT_USER,
        "Rollback"
    ), RDS_UPDATE(
        State.RDS_UPDATED,
        State.RDS_UPDATE_ROLLBACK,
        "Update",
        Status.WARNING
    ), UNKNOWN(
        null,
        null,
        "Unknown"
    );

    private final State successState;
    private final State failureState;
    private final String displayName;
    private final Status failureStatus;

    /**
     * The three-argument form defaults the failure status to CRITICAL.
     */
    Operation(final State successState, final State failureState, final String displayName)
    {
      this(successState, failureState, displayName, Status.CRITICAL);
    }

    Operation(
        final State successState,
        final State failureState,
        final String displayName,
        final Status failureStatus
    )
    {
      this.successState = successState;
      this.failureState = failureState;
      this.displayName = displayName;
      this.failureStatus = failureStatus;
    }

    private State getSuccessState()
    {
      return successState;
    }

    private State getFailureState()
    {
      return failureState;
    }

    private String getDisplayName()
    {
      return displayName;
    }

    private Status getFailureStatus()
    {
      return failureStatus;
    }
  }

  /**
   * A null or unmapped desired state yields UNKNOWN, which innerHandle rejects. CLUSTER_UPDATED
   * splits on the current state: KUBERNETES_STATEFULSET_ROLLING_UPDATE gives STATEFULSET_UPDATE,
   * and any other state gives UPDATE.
   */
  private Operation getOperation()
  {
    if (info.getDesiredState() == null) {
      return Operation.UNKNOWN;
    }
    switch (info.getDesiredState()) {
      case CLUSTER_CREATED:
        return Operation.CREATE;
      case CLUSTER_DELETED:
        return Operation.TERMINATE;
      case CLUSTER_STOPPED:
        return Operation.STOP;
      case CLUSTER_STARTED:
        return Operation.START;
      case CLUSTER_UPDATED:
        return info.getState().equals(State.KUBERNETES_STATEFULSET_ROLLING_UPDATE)
               ? Operation.STATEFULSET_UPDATE
               : Operation.UPDATE;
      case CLUSTER_AGENT_UPDATED:
        return Operation.AGENT_UPDATE;
      case RDS_UPDATED:
        return Operation.RDS_UPDATE;
      case CLUSTER_UPDATE_ROLLED_BACK:
        return Operation.ROLLBACK;
      default:
        return Operation.UNKNOWN;
    }
  }

  public ExecuteStagedOperationNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    final Operation operation = getOperation();

    if (Operation.UNKNOWN.equals(operation)) {
      throw new ISE("Unknown operation while attempting to execute staged transition, desiredState [%s]", info.getDesiredState());
    }

    // The update state holds the pending and completed stage deques, the stage start time and the
    // counters, so nothing can run without it.
    UpdateState transitionState = info.getUpdateState();
    if (transitionState == null) {
      throw new ISE("No transition state found for cluster [%s]", info.getEntityId());
    }

    Deque<Stage> pendingStages = transitionState.getPendingRollingStages();
    // With no stages left, one insert writes the operation's success state and clears the update
    // state.
    if (pendingStages.isEmpty()) {
      entityStateDataManager.insert(
          info,
          Info.builder()
              .withState(operation.getSuccessState())
              .clearExistingUpdateState()
              .build()
      );
      addInfoNotification("All stages completed");
      setQueueNextNotice();
      return;
    }

    // getFirst peeks without removing, so a stage that has not completed stays at the head and is
    // retried on the next pass. A null element is taken as an unreadable stage and moves the
    // cluster to the failure state, with the update state kept.
    Stage currentStage = pendingStages.getFirst();
    if (currentStage == null) {
      addWarningNotification("Failed to deserialize stage, aborting operation");
      entityStateDataManager.insert(
          info,
          Info.builder()
              .withState(operation.getFailureState())
              .build()
      );
      setQueueNextNotice();
      return;
    }

    // The start time is set only once per stage and is persisted before running. Later passes
    // therefore measure the delay and the timeout from the first attempt, until the completion
    // path clears the timer and counters.
    if (transitionState.getRollingStageStartTime() == null) {
      transitionState = UpdateState.builder(transitionState)
                                   .rollingStageStartTime(DateTime.now())
                                   .build();

      // persist the rolling stage start time before the stage is executed
      entityStateDataManager.insert(info, Info.builder().withUpdateState(transitionState).build());

    }
    // A null stored count means this is the first run. For example, a stored 2 gives 3.
    int executionCount = transitionState.getRollingStageExecutionCount() == null ?
                         1 :
                         transitionState.getRollingStageExecutionCount() + 1;

    MetricEvent.Builder metricEventBuilder = CloudEvent.metricBuilder(
        Event.name(currentStage.getName(), "duration"),
        toolbox.getClusterDataManager().get(info.getEntityId())
    );

    long startTimeNanoSeconds = System.nanoTime();
    try {
      addInfoNotification(
          "[%s %d/%d] %s",
          operation.getDisplayName(),
          transitionState.getCurrentStageNumber(),
          transitionState.getTotalStageCount(),
          currentStage.getDescription()
      );

      // True means the delay has not yet elapsed. For example, with a 60-second delay checked 30
      // seconds after the start time, start plus 60s is still after now, so the stage waits.
      final boolean shouldRun = transitionState.getRollingStageStartTime().plusSeconds(
          currentStage.getExecutionDelayInSeconds()
      ).isAfterNow();

      if (shouldRun) {
        log.info(
            "Waiting [%d] seconds before executing stage [%s]",
            currentStage.getExecutionDelayInSeconds(),
            currentStage.getName()
        );
        // Returning inside try still runs the finally block, so metrics are emitted while waiting.
        // Nothing is persisted and no next notice is queued, so the same stage is checked again
        // later.
        return;
      }

      currentStage.setExecutionCount(executionCount);
      // A true result means the stage finished. A false result means it must be polled again on a
      // later pass.
      final boolean stageComplete = currentStage.run(new Stage.State(transitionState.getRollingStageStartTime()));

      if (stageComplete) {
        // The first completed stage creates the completed deque.
        final Deque<Stage> completedStages = transitionState.getCompletedRollingStages() == null ?
                                             new ArrayDeque<>() :
                                             transitionState.getCompletedRollingStages();
        if (currentStage instanceof BaseStage) {
          ((BaseStage) currentStage).setCompletionTime(DateTime.now());
        }

        completedStages.add(currentStage);
        pendingStages.removeFirst();

        // Generated stages go ahead of the remaining pending ones and are renumbered after the
        // completed ones. For example, with 3 completed, 2 generated and 4 still pending, the new
        // deque of 6 is numbered from 4 through 9.
        if (currentStage instanceof StageGenerator) {
          final List<Stage> generatedStages = ((StageGenerator) currentStage).generateStages();
          Deque<Stage> stages = new ArrayDeque<>(generatedStages);
          stages.addAll(pendingStages);
          pendingStages = stages;

          toolbox.getStageHelper().tagWithStageNumbers(
              stages,
              completedStages.size() + 1
          );

          log.info(
              "[%s] generated the stages: %s",
              currentStage.getName(),
              generatedStages.stream()
                             .map(Stage::getName)
                             .collect(Collectors.toList())
          );
        }

        // The shortened pending deque and the grown completed deque are stored with the timer and
        // counters cleared, so the next stage gets its own start time, delay and retry budget.
        entityStateDataManager.insert(
            info,
            Info.builder()
                .withUpdateState(
                    UpdateState.builder(info.getUpdateState())
                               .pendingRollingStages(pendingStages)
                               .completedRollingStages(completedStages)
                               .clearTimerAndCounters()
                               .build()
                )
                .build()
        );
        setQueueNextNotice();
      } else {
        // A clean but unfinished run resets the consecutive-exception streak to 0 and records the
        // execution count.
        entityStateDataManager.insert(
            info,
            Info.builder()
                .withUpdateState(
                    UpdateState.builder(transitionState)
                               .rollingStageConsecutiveExceptions(0)
                               .rollingStageExecutionCount(executionCount)
                               .build()
                )
                .build()
        );

        // For example, with a 30-minute timeout and a start time 40 minutes ago, start plus 30
        // minutes is before now, so the stage times out.
        final boolean timeout = transitionState.getRollingStageStartTime()
                                                     .plusMinutes(currentStage.getCompletionTimeoutInMinutes())
                                                     .isBeforeNow();

        if (timeout) {
          addWarningNotification(
              "%s stage [%s] has exceeded its timeout period, aborting",
              operation.getDisplayName(),
              currentStage.getName()
          );

          metricEventBuilder.addAttribute("result", "timeout");

          // getTimeoutState resolves to the operation's failure state.
          entityStateDataManager.insert(
              info,
              Info.builder()
                  .withState(getTimeoutState())
                  .build()
          );
          setQueueNextNotice();
        }
      }
    }
    catch (Stage.FailedException fe) {
      log.warn("Stage [%s] failed exceptionally", currentStage.getName());
      metricEventBuilder.addAttribute("result", "failed");
      addFailureNotification(fe.getSource(), fe.getMessage());
      throw new RuntimeException(fe);
    }
    catch (Exception e) {
      // For example, with a maximum of 3: the first exception gives 1 and is retried, the second
      // gives 2 and is retried, and the third gives 3 and is rethrown.
      int consecutiveExceptions = transitionState.getRollingStageConsecutiveExceptions() == null ?
                                  1 :
                                  transitionState.getRollingStageConsecutiveExceptions() + 1;


      if (consecutiveExceptions < currentStage.getMaxConsecutiveExceptions()) {
        log.warn(
            e,
            "[%s] threw an exception, retrying on next run (%d/%d)",
            currentStage.getName(),
            consecutiveExceptions,
            currentStage.getMaxConsecutiveExceptions()
        );

        // The streak and the execution count are persisted, but no next notice is queued.
        entityStateDataManager.insert(
            info,
            Info.builder()
                .withUpdateState(
                    UpdateState.builder(transitionState)
                               .rollingStageConsecutiveExceptions(consecutiveExceptions)
                               .rollingStageExecutionCount(executionCount)
                               .build()
                )
                .build()
        );
      } else {
        log.warn("Retries exhausted for [%s]", currentStage.getName());
        metricEventBuilder.addAttribute("result", "failed");
        // Unchecked exceptions propagate as they are, and checked ones are wrapped.
        Throwables.throwIfUnchecked(e);
        throw new RuntimeException(e);
      }
    }
    finally {
      // The emitted value is the seconds elapsed since the stage's first attempt, not since this
      // pass. The start time is non-null here because it was set before the try block.
      toolbox.getEmitter().emit(
          metricEventBuilder
              .addAttribute("request_id", info.getRequestId())
              .addAttribute("state", info.getState())
              .addAttribute("desired_state", info.getDesiredState())
              .value(new Duration(transitionState.getRollingStageStartTime(), DateTime.now()).getStandardSeconds())
              .build()
      );

      // This metric covers only this pass, measured in nanoseconds.
      emitStageRuntimeMetric(System.nanoTime() - startTimeNanoSeconds, currentStage);
    }
  }

  /**
   * The metric is named after the concrete notice class and tagged with the platform and the
   * stage's class. Entity and request attributes are added only when info is non-null.
   */
  protected void emitStageRuntimeMetric(long durationNanoSeconds, Stage currentStage)
  {
    final MetricEvent.Builder builder = MetricEvent.builder(MetricRegistry.name(this.getClass(), "runtime_duration"))
                                                   .addAttribute(
                                                       "platform",
                                                       toolbox.getApplicationConfig().getPlatform()
                                                   )
                                                   .addAttribute("stage", currentStage.getClass().getName())
                                                   .value(durationNanoSeconds);

    if (info != null) {
      builder.addAttribute("entity_id", info.getEntityId())
             .addAttribute("request_id", info.getRequestId())
             .addAttribute("entity_type", info.getEntityType());
    }

    toolbox.getEmitter().emit(buildDurationEvent(builder));
  }

  /**
   * Timeouts use the same state as exceptions: the current operation's failure state.
   */
  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return getOperation().getFailureState();
  }

  /**
   * This is WARNING for the UPDATE, AGENT_UPDATE and RDS_UPDATE operations and CRITICAL for the
   * rest.
   */
  @Override
  protected Status getFailureStatus()
  {
    return getOperation().getFailureStatus();
  }
}
