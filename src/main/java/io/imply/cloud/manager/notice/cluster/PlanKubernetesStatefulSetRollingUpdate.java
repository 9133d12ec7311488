/*
 * Rejects Kubernetes statefulset rolling updates by always throwing with the configured platform
 * name. Its failure state is CLUSTER_UPDATE_FAILED_PROMPT_USER with CRITICAL status, and
 * getTimeoutState is left to the base class.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.ISE;

public class PlanKubernetesStatefulSetRollingUpdate extends ExceptionHandlingNotice
{
  public PlanKubernetesStatefulSetRollingUpdate(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    throw new ISE(
        "Kubernetes statefulset rolling updates not supported on platform [%s]",
        toolbox.getApplicationConfig().getPlatform()
    );
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.CRITICAL;
  }
}
