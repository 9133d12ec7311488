/*
 * Finishes a cluster rollback in one of two ways, chosen by the current update state. If a rolling
 * update is in progress, it records CLUSTER_STACK_UPDATED and queues the next notice. In any other
 * case it records CLUSTER_UPDATE_ROLLED_BACK, clears the proposed version and update state, and
 * posts a completion notification. Both paths end by refreshing the cluster details.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;

public abstract class SetClusterRolledBackOrRevertRollingUpdateNotice extends Notice
{

  public SetClusterRolledBackOrRevertRollingUpdateNotice(
      final ManagerToolbox toolbox
  )
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected void innerHandle()
  {
    final State currentState = info.getUpdateState().getCurrentState();
    // Only CLUSTER_ROLLING_UPDATE_IN_PROGRESS takes this branch. A null state or any other state
    // falls through to the rolled-back path.
    if (currentState != null && State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS.equals(currentState)) {
      entityStateDataManager.insert(
          info, Info.builder()
                    .withState(State.CLUSTER_STACK_UPDATED)
                    .build()
      );

      // The next notice is queued only on this branch. The rolled-back branch ends the chain here.
      setQueueNextNotice();
    } else {
      entityStateDataManager.insert(
          info, Info.builder()
                    .withState(State.CLUSTER_UPDATE_ROLLED_BACK)
                    .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
                    .clearExistingUpdateState()
                    .build()
      );

      addInfoNotification("Cluster rollback completed");
      markNotificationsAsPrevious();
    }

    // This runs after either insert, so the details are refreshed from the newly stored state.
    toolbox.getClusterStackHelper().refreshClusterDetails(info.getEntityId());
  }

  @Override
  protected State getTimeoutState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }
}
