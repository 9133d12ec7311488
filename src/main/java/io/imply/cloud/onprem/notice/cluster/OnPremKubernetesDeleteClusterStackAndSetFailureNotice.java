/*
 * Records a Kubernetes cluster's failure state. It deletes the stack first unless the manager
 * config says to keep failed clusters.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.Logger;

import org.apache.commons.lang3.BooleanUtils;

public class OnPremKubernetesDeleteClusterStackAndSetFailureNotice extends DeleteClusterStackAndSetFailureNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremKubernetesDeleteClusterStackAndSetFailureNotice.class);

  private final ClusterDataManager clusterDataManager;
  private final ClusterOperator clusterOperator;

  @Inject
  public OnPremKubernetesDeleteClusterStackAndSetFailureNotice(
      OnPremManagerToolbox toolbox,
      ClusterOperator clusterOperator
  )
  {
    super(toolbox);
    this.clusterDataManager = toolbox.getClusterDataManager();
    this.clusterOperator = clusterOperator;
  }

  @Override
  public void innerHandle()
  {
    Cluster cluster = clusterDataManager.get(info.getEntityId());

    // Failed clusters are only torn down when they are not configured to be retained
    if (BooleanUtils.isNotTrue(toolbox.getManagerConfig().isRetainFailedClusters())) {
      addInfoNotification("Submitting request to delete cluster stack");
      clusterOperator.deleteCluster(cluster);
    }

    log.warn("Cluster [%s] failed with state [%s]", info.getEntityId(), getExceptionState());

    // The failure state is written whether or not the stack was deleted, so the outcome does not
    // depend on the retain setting.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(getExceptionState())
            .build()
    );
  }
}
