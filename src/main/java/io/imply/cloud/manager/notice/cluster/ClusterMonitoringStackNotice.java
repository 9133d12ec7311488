package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.Logger;

/**
 * This type of notice has different failure handling and logging than other notices because we do not wish
 * to fail the overall stack upon monitoring stack failure
 */
public abstract class ClusterMonitoringStackNotice extends Notice
{
  private static final Logger log = new Logger(ClusterMonitoringStackNotice.class);

  public ClusterMonitoringStackNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public final void handle()
  {
    // Computed before validation so the catch block can still advance the entity when validate()
    // throws.
    final State nextState = info.getState().getNextState(
        info.getTransitionStateChain(),
        info.getDesiredState()
    );
    try {
      validate();
      // Exceptions from validate() or handle are swallowed below and never reach the caller.
      super.handle(true);
    } catch (Exception e) {
      // Do not mark the stack failed if monitoring stack failed, ignore and logging exception
      entityStateDataManager.insert(info, Info.builder().withState(nextState).build());
      log.error(e, "An Error occurred while performing a cluster monitoring stack operation");
    }
  }

  @Override
  // it's fine to use the nextState instead of the exception state because
  // CRUD exceptions are already logged in the above exception handler
  protected State getTimeoutState()
  {
    // Same next-state calculation as handle(), so a timeout also advances instead of failing.
    return info.getState().getNextState(info.getTransitionStateChain(), info.getDesiredState());
  }

  @Override
  protected Status getFailureStatus()
  {
    // OK keeps monitoring failures from showing as a failed cluster.
    return Status.OK;
  }
}
