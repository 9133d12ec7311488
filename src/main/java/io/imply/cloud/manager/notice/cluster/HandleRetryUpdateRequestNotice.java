/*
 * Restarts a failed cluster update. It picks the state to resume from using the update state's
 * recorded current state and clears the stage timer and counters. For a HARD request against a
 * ROLLING update, it also switches the type and converts the pending stages to hard ones. The new
 * state and update state are written in one insert, and then the next notice is queued. Failures
 * of this step map to CLUSTER_UPDATE_FAILED_PROMPT_USER with WARNING status, for timeouts as well.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;

public abstract class HandleRetryUpdateRequestNotice extends ExceptionHandlingNotice
{
  public HandleRetryUpdateRequestNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    final UpdateState updateState = info.getUpdateState();
    // The update state must be present. A null current state makes the switch throw
    // NullPointerException.
    final State currentState = updateState.getCurrentState();
    final State initialRetryState;

    // The two in-flight stack states restart from the state that requests that stack action again,
    // and every other state resumes as it stands.
    switch (currentState) {
      case UPDATING_CLUSTER_STACK:
        initialRetryState = State.CLUSTER_UPDATE_REQUEST_INTERNAL;
        break;
      case CLUSTER_UPDATE_ROLLING_BACK_STACK:
        initialRetryState = State.CLUSTER_UPDATE_ROLLBACK_STACK;
        break;
      default:
        // resume retry from last state
        initialRetryState = currentState;
        break;
    }

    final UpdateState.Builder updateStateBuilder = UpdateState.builder(updateState)
                                                              .clearTimerAndCounters();

    // Only a HARD request over a ROLLING update converts the stages. Every other combination keeps
    // both the type and the pending stages.
    if (UpdateType.HARD.equals(info.getUpdateType()) && UpdateType.ROLLING.equals(updateState.getType())) {
      updateStateBuilder.type(info.getUpdateType())
                        .pendingRollingStages(
                            toolbox.getStageHelper()
                                   .convertRollingToHardUpdate(updateState.getPendingRollingStages())
                        );
    }

    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(initialRetryState)
            .withUpdateState(updateStateBuilder.build())
            .build()
    );

    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
