/*
 * Base for node reload notices; it only passes the toolbox to OperationsNotice.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;

public abstract class ReloadNodeNotice extends OperationsNotice
{
  public ReloadNodeNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
