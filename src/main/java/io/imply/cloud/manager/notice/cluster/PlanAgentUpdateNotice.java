/*
 * Rejects agent updates: innerHandle always throws, naming the configured platform. The overrides
 * map both exceptions and timeouts to CLUSTER_AGENT_UPDATE_FAILED with WARNING status.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.ISE;

public class PlanAgentUpdateNotice extends ExceptionHandlingNotice
{
  public PlanAgentUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    throw new ISE("Agent updates not supported on platform [%s]", toolbox.getApplicationConfig().getPlatform());
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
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
