/*
 * Handles a rollback request on on-prem Kubernetes by recording CLUSTER_UPDATE_REQUEST_INTERNAL as
 * the current state and CLUSTER_UPDATE_ROLLED_BACK as the desired state, then queueing the next
 * notice. No cluster resources are touched here.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.RollbackClusterStackNotice;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremKubernetesRollbackClusterStackNotice extends RollbackClusterStackNotice implements OnPremHelpers
{
  @Inject
  public OnPremKubernetesRollbackClusterStackNotice(OnPremManagerToolbox onPremManagerToolbox)
  {
    super(onPremManagerToolbox);
  }

  @Override
  public void innerHandle()
  {
    // Unlike the pre-update notice, this sets no config server cluster version.
    entityStateDataManager.insert(info, OnPremInfo.builder()
                                                  .withState(State.CLUSTER_UPDATE_REQUEST_INTERNAL)
                                                  .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK)
                                                  .build()
    );
    setQueueNextNotice();
  }
}
