/*
 * Finishes cluster deletion: innerHandle records a CLUSTER_DELETED state, deletes the cluster
 * record and every notification keyed to the entity, then logs, adds a "Cluster deleted" info
 * notification and marks notifications as previous. A timeout maps to CLUSTER_DELETE_FAILED.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

import org.joda.time.DateTime;

public abstract class PostDeleteNotice extends Notice
{
  private static final Logger log = new Logger(PostDeleteNotice.class);

  public PostDeleteNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  public void innerHandle()
  {
    log.info("Deleting cluster [%s]", info.getEntityId());
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_DELETED)
            .withNotificationCutoff(DateTime.now())
            .build()
    );
    toolbox.getClusterDataManager().delete(info.getEntityId(), info.getRequesterId(), true);
    // The notification purge runs before addInfoNotification, so the "Cluster deleted"
    // notification is created after the purge and is not removed by it.
    toolbox.getNotificationDataManager().deleteNotificationsWithEntityKey(info.getKey());
    log.info(true, "Cluster [%s] deleted", info.getEntityId());
    addInfoNotification("Cluster deleted");
    markNotificationsAsPrevious();
  }

  @Override
  protected State getTimeoutState()
  {
    return State.CLUSTER_DELETE_FAILED;
  }
}
