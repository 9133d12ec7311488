package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;

/**
 * Reverts the cluster to the stack rollback state, sets the desired state to rolled back and queues the next notice.
 */
public abstract class RevertClusterRequestClusterStackRollbackNotice extends Notice implements RevertClusterBaseNotice
{
  /**
   * Unlike the other revert notices, this one does not end the update here; it hands off to a
   * queued follow-up notice.
   */
  public RevertClusterRequestClusterStackRollbackNotice(final ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  /**
   * The cluster is reverted to CLUSTER_UPDATE_ROLLBACK_STACK. CLUSTER_UPDATE_ROLLED_BACK is only
   * recorded as the desired state for a later notice to reach.
   */
  @Override
  public void innerHandle()
  {
    // step 1: revert back the cluster to the desired state
    final Notification retVal = revertClusterWithState(
        toolbox,
        this.info,
        State.CLUSTER_UPDATE_ROLLBACK_STACK,
        false,
        false
    );

    addNotification(retVal);

    // step 2: record the desired rolled back state
    entityStateDataManager.insert(
        this.info,
        Info.builder()
            .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK)
            .build()
    );

    // Step 3: Set the next notice
    setQueueNextNotice();
  }

  /**
   * A timeout leads to CLUSTER_UPDATE_FAILED_PROMPT_USER, not to the recorded desired state.
   */
  @Override
  protected State getTimeoutState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
