/*
 * Abstract base that only passes the toolbox to ClusterMonitoringStackNotice, so subclasses supply
 * all behaviour.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;

public abstract class GetClusterMonitoringStackCrudStatusNotice extends ClusterMonitoringStackNotice
{
  public GetClusterMonitoringStackCrudStatusNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
