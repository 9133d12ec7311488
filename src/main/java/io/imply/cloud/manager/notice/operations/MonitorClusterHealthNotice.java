/*
 * Abstract operations notice with no members of its own; it only passes the toolbox up.
 */
package io.imply.cloud.manager.notice.operations;

import io.imply.cloud.manager.ManagerToolbox;

public abstract class MonitorClusterHealthNotice extends OperationsNotice
{

  public MonitorClusterHealthNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }

}
