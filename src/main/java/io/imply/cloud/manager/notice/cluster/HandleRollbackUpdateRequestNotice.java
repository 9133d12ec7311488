/*
 * Starts rolling back a cluster update. It chooses which revert state to enter, sets the desired
 * state to CLUSTER_UPDATE_ROLLED_BACK in the same insert, and queues the next notice. Failures map
 * to CLUSTER_UPDATE_FAILED_PROMPT_USER with WARNING status.
 */
package io.imply.cloud.manager.notice.cluster;

import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;

public abstract class HandleRollbackUpdateRequestNotice extends ExceptionHandlingNotice
{
  public HandleRollbackUpdateRequestNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    final UpdateState updateState = info.getUpdateState();
    final State currentState = updateState.getCurrentState();
    State initialRollbackState;

    // Only an update that reached UPDATING_CLUSTER_STACK, CLUSTER_STACK_UPDATED or
    // CLUSTER_ROLLING_UPDATE_IN_PROGRESS takes the path that reverts the spec and requests a stack
    // rollback. A null or any other current state only reverts the spec and marks the update
    // rolled back.
    if (currentState == null || !ImmutableList.of(
        State.UPDATING_CLUSTER_STACK,
        State.CLUSTER_STACK_UPDATED,
        State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS
    ).contains(currentState)) {
      initialRollbackState = State.CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK;
    } else {
      initialRollbackState = State.CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK;
    }

    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(initialRollbackState)
            .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK)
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
