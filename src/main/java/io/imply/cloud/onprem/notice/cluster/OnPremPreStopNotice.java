/*
 * Starts an on-prem cluster stop by writing state CLUSTER_DELETE_REQUEST_INTERNAL with a
 * notification cutoff of now, then queues the next notice. The inherited innerHandle is not
 * called. Timeouts and exceptions roll back to CLUSTER_STOP_ROLLED_BACK and are reported with
 * WARNING status.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PreStopNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

import org.joda.time.DateTime;

public class OnPremPreStopNotice extends PreStopNotice implements OnPremHelpers
{
  @Inject
  public OnPremPreStopNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // The stop is recorded under the internal delete-request state, not a stop-specific one.
    entityStateDataManager.insert(
            info,
            OnPremInfo.builder()
                .withState(State.CLUSTER_DELETE_REQUEST_INTERNAL)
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
    return State.CLUSTER_STOP_ROLLED_BACK;
  }
}
