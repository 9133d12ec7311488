/*
 * Finishes a cluster pause: innerHandle records a CLUSTER_PAUSED state, sets the proposed and
 * deployed cluster and node versions to CLEAR_FIELD_INT and clears the existing update state, then
 * logs, adds an info notification and marks notifications as previous.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

import org.joda.time.DateTime;

public abstract class PostPauseNotice extends Notice
{
  private static final Logger log = new Logger(PostPauseNotice.class);

  public PostPauseNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected void innerHandle()
  {
    // All four version fields are cleared, so after a pause no deployed version is recorded,
    // unlike start, which sets one.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_PAUSED)
            .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
            .withDeployedClusterVersion(Constants.CLEAR_FIELD_INT)
            .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
            .withDeployedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
            .withNotificationCutoff(DateTime.now())
            .clearExistingUpdateState()
            .build()
    );
    log.info(true, "Cluster [%s] paused", info.getEntityId());
    addInfoNotification("Cluster paused");
    markNotificationsAsPrevious();
  }

  @Override
  protected State getTimeoutState()
  {
    // A timeout returns CLUSTER_PAUSED, the same state that a successful run records.
    return State.CLUSTER_PAUSED;
  }
}
