package io.imply.cloud.manager;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.State;

/**
 * Creates, updates and deletes the resources a cluster runs on, and reports how such an operation
 * is going. The operations only submit the work; their result is usually PENDING, and
 * getClusterOperationStatus tells when it is COMPLETE or FAILED.
 */
public interface ClusterOperator
{
  ClusterOperationResult createCluster(Cluster cluster, Account account);

  ClusterOperationResult updateCluster(Cluster cluster, Account account);

  ClusterOperationResult deleteCluster(Cluster cluster);

  /**
   * @param currentState the cluster's state, which names the operation to report on
   */
  ClusterOperationResult getClusterOperationStatus(Cluster cluster, State currentState);
}
