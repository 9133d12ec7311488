/*
 * Starts an on-prem cluster update by moving the entity to PLAN_CLUSTER_UPDATE and queuing the
 * next notice, without calling the inherited innerHandle. Timeouts and exceptions roll back to
 * CLUSTER_UPDATE_ROLLED_BACK with WARNING status.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PreUpdateNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

import org.joda.time.DateTime;

public class OnPremPreUpdateNotice extends PreUpdateNotice implements OnPremHelpers
{
  @Inject
  public OnPremPreUpdateNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // The config server version is reset to the deployed cluster version. The existing UpdateState
    // is kept with only its current state changed, so both the top-level state and the update
    // state read PLAN_CLUSTER_UPDATE.
    entityStateDataManager.insert(
            info,
            OnPremInfo.builder()
                .withState(State.PLAN_CLUSTER_UPDATE)
                .withConfigServerClusterVersion(info.getDeployedClusterVersion())
                .withUpdateState(UpdateState.builder(info.getUpdateState()).currentState(State.PLAN_CLUSTER_UPDATE).build())
                .withNotificationCutoff(DateTime.now())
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
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_UPDATE_ROLLED_BACK;
  }

}
