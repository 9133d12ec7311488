/*
 * Finishes a cluster start: innerHandle loads the cluster, records a CLUSTER_STARTED state with
 * the cluster's current version as the deployed version, then logs, adds an info notification,
 * marks notifications as previous and refreshes the cluster details.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

import org.joda.time.DateTime;

public abstract class PostStartNotice extends Notice
{
  private static final Logger log = new Logger(PostStartNotice.class);

  public PostStartNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected void innerHandle()
  {
    // The cluster is loaded before the insert because its version becomes the deployed cluster
    // version.
    final Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_STARTED)
            .withDeployedClusterVersion(cluster.getVersion())
            .withNotificationCutoff(DateTime.now())
            .build()
    );
    log.info(true, "Cluster [%s] started", info.getEntityId());
    addInfoNotification("Cluster started");
    markNotificationsAsPrevious();
    toolbox.getClusterStackHelper().refreshClusterDetails(info.getEntityId());
  }

  @Override
  protected State getTimeoutState()
  {
    // A timeout returns CLUSTER_STARTED, the same state that a successful run records.
    return State.CLUSTER_STARTED;
  }
}
