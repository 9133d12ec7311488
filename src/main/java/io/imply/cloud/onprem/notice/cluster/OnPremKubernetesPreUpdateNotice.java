/*
 * Handles the pre-update step for on-prem Kubernetes clusters. It records the deployed cluster
 * version as the config server version, sets the internal update-request state with a notification
 * cutoff of now, and then queues the next notice. Failures are reported with warning status.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PreUpdateNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

import org.joda.time.DateTime;

/**
 * SWAN specific version of {@link PreUpdateNotice}
 *
 * It sets the {@link State} to {@link State#CLUSTER_UPDATE_REQUEST_INTERNAL}
 */
public class OnPremKubernetesPreUpdateNotice extends PreUpdateNotice implements OnPremHelpers
{
  @Inject
  public OnPremKubernetesPreUpdateNotice(OnPremManagerToolbox onPremHelpersToolboxLegacy)
  {
    super(onPremHelpersToolboxLegacy);
  }

  @Override
  public void innerHandle()
  {
    // The cutoff is stamped with the time at which this notice runs.
    entityStateDataManager.insert(info, OnPremInfo.builder()
                                                  .withConfigServerClusterVersion(info.getDeployedClusterVersion())
                                                  .withState(State.CLUSTER_UPDATE_REQUEST_INTERNAL)
                                                  .withNotificationCutoff(DateTime.now())
                                                  .build()
    );
    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    // Because this reuses getExceptionState, a timeout and an exception both leave the entity in
    // CLUSTER_UPDATE_FAILED.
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
    return State.CLUSTER_UPDATE_FAILED;
  }
}
