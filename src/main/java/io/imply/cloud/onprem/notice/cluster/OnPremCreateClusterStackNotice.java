/*
 * First step of on-prem cluster creation. It records PLAN_CLUSTER_CREATION and queues the next
 * notice without creating anything itself. On failure or timeout it picks the failure state from
 * the desired state.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.CreateClusterStackNotice;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;

public class OnPremCreateClusterStackNotice extends CreateClusterStackNotice implements OnPremHelpers
{
  @Inject
  public OnPremCreateClusterStackNotice(
      OnPremManagerToolbox toolbox
  )
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    entityStateDataManager.insert(info, Info.builder().withState(State.PLAN_CLUSTER_CREATION).build());
    setQueueNextNotice();
  }

  /**
   * A timeout lands in the same desired-state-dependent failure state as an exception.
   */
  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.CRITICAL;
  }

  @Override
  protected State getExceptionState()
  {
    // For example, a desired state of CLUSTER_STARTED yields CLUSTER_START_FAILED; any desired
    // state other than the two listed throws ISE.
    switch (info.getDesiredState()) {
      case CLUSTER_CREATED:
        return State.CLUSTER_CREATION_FAILED;
      case CLUSTER_STARTED:
        return State.CLUSTER_START_FAILED;
      default:
        throw new ISE("Unhandled desired state [%s]", info.getDesiredState());
    }
  }
}
