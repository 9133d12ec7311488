/*
 * Abstract cluster notice whose timeout and exception outcomes are the same. Both resolve to the
 * exception state that CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION gives for the entity's desired
 * state.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;

public abstract class DeleteClusterStackAndSetFailureNotice extends ExceptionHandlingNotice
{
  public DeleteClusterStackAndSetFailureNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected State getTimeoutState()
  {
    // Delegating keeps the two outcomes in step if the exception state changes.
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION.getExceptionState(info.getDesiredState());
  }
}
