/*
 * Sets the failure outcomes for a cluster stack rollback. Subclasses supply the handling itself.
 * Both a timeout and an exception map to CLUSTER_UPDATE_FAILED, reported with WARNING status.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;

public abstract class RollbackClusterStackNotice extends ExceptionHandlingNotice
{
  public RollbackClusterStackNotice(final ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected State getTimeoutState()
  {
    return State.CLUSTER_UPDATE_FAILED;
  }

  @Override
  protected State getExceptionState()
  {
    // Same state as the timeout, so callers see one failed state whether the rollback timed out or
    // threw.
    return State.CLUSTER_UPDATE_FAILED;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
