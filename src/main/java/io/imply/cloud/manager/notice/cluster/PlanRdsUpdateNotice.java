/*
 * Rejects RDS updates by always throwing with the configured platform name. It reports
 * RDS_UPDATE_FAILED with WARNING status and keeps the base class's timeout state.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.ISE;

public class PlanRdsUpdateNotice extends ExceptionHandlingNotice
{
  public PlanRdsUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    throw new ISE("RDS updates not supported on platform [%s]", toolbox.getApplicationConfig().getPlatform());
  }

  @Override
  protected State getExceptionState()
  {
    return State.RDS_UPDATE_FAILED;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
