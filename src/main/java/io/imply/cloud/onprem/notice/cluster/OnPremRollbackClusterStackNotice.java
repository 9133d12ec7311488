/*
 * Handles the on-prem stack step of a cluster-update rollback by recording the new state and then
 * queuing the next notice.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.RollbackClusterStackNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremRollbackClusterStackNotice extends RollbackClusterStackNotice implements OnPremHelpers
{
  @Inject
  public OnPremRollbackClusterStackNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // Writes a state record for this notice's entity. The current state is
    // CLUSTER_UPDATE_ROLLED_BACK_STACK and the target is CLUSTER_UPDATE_ROLLED_BACK, so later
    // handling sees the stack step as done.
    entityStateDataManager.insert(
        info,
        OnPremInfo
            .builder()
            .withState(State.CLUSTER_UPDATE_ROLLED_BACK_STACK)
            .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK)
            .build()
    );
    // Comes after the insert, so the next notice is queued only once the rolled-back stack state
    // is stored.
    setQueueNextNotice();
  }
}
