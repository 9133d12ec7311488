package io.imply.cloud.manager;

import io.imply.cloud.model.Cluster;

/**
 * Restarts a single node of a cluster, identified by instance id.
 */
public interface NodeHelper
{

  /**
   * Restarts the node with the specified {@code instanceId}.
   *
   * @param cluster the cluster from which the node belongs
   * @param instanceId the instance identifier targeted for restart.
   *
   */
  void restartNode(Cluster cluster, String instanceId);
}
