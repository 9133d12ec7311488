package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;

/**
 * Notice to perform a CRUD operation on a cluster monitoring stack
 */
public abstract class CrudClusterMonitoringStackNotice extends ClusterMonitoringStackNotice
{
  /**
   * Inherits swallow-and-advance failure handling, so exceptions never reach the caller.
   */
  public CrudClusterMonitoringStackNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
