/*
 * Cluster notice whose handling always throws, reporting that agent updates are unsupported on the
 * configured platform. The overrides supply CLUSTER_AGENT_UPDATE_FAILED as the exception state and
 * WARNING as the failure status for that outcome.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.ISE;

public class CancelClusterAgentsUpdateNotice extends ExceptionHandlingNotice
{
  public CancelClusterAgentsUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    // This throw is unconditional, so every call ends on the exception path.
    throw new ISE("Agent updates not supported on platform [%s]", toolbox.getApplicationConfig().getPlatform());
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_AGENT_UPDATE_FAILED;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
