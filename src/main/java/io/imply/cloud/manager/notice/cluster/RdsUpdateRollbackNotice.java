/*
 * Rejects RDS update rollback: innerHandle always throws, naming the configured platform, and the
 * exception state reported for that failure is RDS_UPDATE_FAILED.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;

public class RdsUpdateRollbackNotice extends ExceptionHandlingNotice
{
  public RdsUpdateRollbackNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    // Throws on every call, so every run of this notice ends in the exception state below.
    throw new ISE(
        "RDS updates not supported on platform [%s]",
        toolbox.getApplicationConfig().getPlatform()
    );
  }

  @Override
  public State getExceptionState()
  {
    return State.RDS_UPDATE_FAILED;
  }
}
