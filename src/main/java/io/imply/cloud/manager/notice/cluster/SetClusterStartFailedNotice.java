package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.SetStateNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

public abstract class SetClusterStartFailedNotice extends SetStateNotice
{
  private static final Logger log = new Logger(SetClusterStartFailedNotice.class);
  
  public SetClusterStartFailedNotice(final ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER, State.CLUSTER_START_FAILED);
  }

  @Override
  protected void innerHandle()
  {
    // Parent handling runs first, with CLUSTER_START_FAILED given in the constructor. The log and
    // critical notification follow only if it returns normally.
    super.innerHandle();
    log.warn("Cluster [%s] start failed", info.getEntityId());
    addCriticalNotification("Cluster start failed");
  }
}
