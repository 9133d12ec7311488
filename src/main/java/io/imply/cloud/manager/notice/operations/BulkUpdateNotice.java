/*
 * Singleton operations notice whose handling does nothing. It can be queued or run without
 * changing any state.
 */
package io.imply.cloud.manager.notice.operations;

import io.imply.cloud.manager.ManagerToolbox;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BulkUpdateNotice extends OperationsNotice
{
  @Inject
  public BulkUpdateNotice(final ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    // No operation
  }
}
