/*
 * Starts cluster creation: innerHandle records a CREATE_CLUSTER_STACK state and then asks for the
 * next notice to be queued. Both timeouts and exceptions map to CLUSTER_CREATION_FAILED.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;

import org.joda.time.DateTime;

public abstract class PreCreateNotice extends ExceptionHandlingNotice
{
  public PreCreateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CREATE_CLUSTER_STACK)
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
    // Delegates to getExceptionState, so a timeout and an exception end in the same state.
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_CREATION_FAILED;
  }
}
