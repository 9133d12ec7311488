/*
 * Handles an operations notice built from the toolbox alone; its own handling step does no work,
 * so handling it adds nothing beyond what the base class does.
 */
package io.imply.cloud.manager.notice.operations;

import javax.inject.Inject;

import io.imply.cloud.manager.ManagerToolbox;

public class ScheduledMetricsEmissionNotice extends OperationsNotice
{

  @Inject
  public ScheduledMetricsEmissionNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    // Intentionally does nothing.
  }
}
