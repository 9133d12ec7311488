/*
 * Loads the cluster as an on-prem cluster and submits its deletion through the deleteCluster hook.
 * A non-FAILED result is recorded as DELETING_CLUSTER_STACK, and a FAILED result is recorded as
 * CLUSTER_DELETE_FAILED along with a critical notification. The next notice is queued either way.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.Logger;

/**
 * Deletes the cluster stack through the {@link ClusterOperator}.
 */
public class OnPremKubernetesDeleteClusterStackNotice extends DeleteClusterStackNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremKubernetesDeleteClusterStackNotice.class);

  /**
   * Protected so that subclasses can reach the cluster store.
   */
  protected final ClusterDataManager clusterDataManager;
  private final ClusterOperator clusterOperator;

  @Inject
  public OnPremKubernetesDeleteClusterStackNotice(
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
    // onprem(...) requires the stored cluster to be an on-prem cluster.
    final OnPremCluster cluster = onprem(clusterDataManager.get(info.getEntityId()));

    ClusterOperationResult clusterOperationResult = deleteCluster(cluster);

    // Only a FAILED status counts as failure; any other status means the deletion was submitted.
    if (ClusterOperationResult.Status.FAILED.equals(clusterOperationResult.getStatus())) {
      log.warn("Failed to delete cluster [%s]. %s", cluster.getClusterId(), clusterOperationResult.getMessage());
      addCriticalNotification("Failed to delete cluster. %s", clusterOperationResult.getMessage());
      entityStateDataManager.insert(info, Info.builder().withState(getExceptionState()).build());
    } else {
      entityStateDataManager.insert(
          info,
          Info.builder()
              .withState(State.DELETING_CLUSTER_STACK)
              .build()
      );
    }

    setQueueNextNotice();
  }

  /**
   * Protected hook that subclasses can override to change how deletion is submitted; it returns
   * the operator's result unchanged.
   */
  protected ClusterOperationResult deleteCluster(Cluster cluster)
  {
    log.info("Submitting request to delete cluster stack");
    addInfoNotification("Submitting request to delete cluster stack");

    return clusterOperator.deleteCluster(cluster);
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected Status getFailureStatus()
  {
    // Delete failures are reported with WARNING severity, while the matching create notice uses
    // CRITICAL.
    return Status.WARNING;
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_DELETE_FAILED;
  }
}
