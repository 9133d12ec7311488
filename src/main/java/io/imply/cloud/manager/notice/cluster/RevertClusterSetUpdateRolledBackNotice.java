/*
 * Reverts a cluster through revertClusterWithState with State.CLUSTER_UPDATE_ROLLED_BACK and both
 * flags true. A timeout ends in that same rolled-back state, and failures are reported with
 * WARNING status.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;

/**
 * Reverts the cluster and sets its state to CLUSTER_UPDATE_ROLLED_BACK.
 */
public abstract class RevertClusterSetUpdateRolledBackNotice extends Notice implements RevertClusterBaseNotice
{
  public RevertClusterSetUpdateRolledBackNotice(final ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    // The value returned by the revert is ignored, so nothing is passed to addNotification here.
    revertClusterWithState(toolbox, info, State.CLUSTER_UPDATE_ROLLED_BACK, true, true);
  }

  @Override
  protected State getTimeoutState()
  {
    // Timing out gives the state the revert aims for, so a stalled revert still leaves the cluster
    // marked rolled back.
    return State.CLUSTER_UPDATE_ROLLED_BACK;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
