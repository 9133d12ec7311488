package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;

/**
 * Best effort notice to attempt to delete a cluster monitoring stack
 */
public abstract class DeleteClusterMonitoringStackBestEffortNotice extends ClusterMonitoringStackNotice
{
  /**
   * Best effort comes from the parent: errors are logged and the state still advances.
   */
  public DeleteClusterMonitoringStackBestEffortNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
