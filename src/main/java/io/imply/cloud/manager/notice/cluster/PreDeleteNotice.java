/*
 * Starts cluster deletion: innerHandle records a CLUSTER_DELETE_REQUEST_INTERNAL state and then
 * asks for the next notice to be queued. Both timeouts and exceptions map to
 * CLUSTER_DELETE_ROLLED_BACK.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;

import org.joda.time.DateTime;

public abstract class PreDeleteNotice extends ExceptionHandlingNotice
{
  public PreDeleteNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_DELETE_REQUEST_INTERNAL)
            .withNotificationCutoff(DateTime.now())
            .build()
    );

    // Reached only after the insert returns, so an insert that throws does not queue the next
    // notice.
    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    // Both failure routes report that the delete was rolled back, not that it failed.
    return State.CLUSTER_DELETE_ROLLED_BACK;
  }
}
