/*
 * Finishes a cluster update or rollback. innerHandle chooses its branch from the desired state. A
 * rollback records CLUSTER_UPDATE_ROLLED_BACK and drops the proposed versions. A normal update
 * records CLUSTER_UPDATED and promotes any proposed versions to deployed. Both branches then mark
 * notifications as previous, refresh the cluster details and emit an update-duration metric.
 * getEvent adds the previous product version, a rollback flag and the platform. getTimeoutState
 * follows the same desired-state choice, and failures carry a WARNING status.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.telemetry.CloudEvent;
import io.imply.cloud.util.Logger;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class PostUpdateNotice extends Notice
{
  private static final Logger log = new Logger(PostUpdateNotice.class);

  public PostUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected void innerHandle()
  {
    // A desired state of CLUSTER_UPDATE_ROLLED_BACK takes the rollback path. Any other desired
    // state, including null, is treated as a completed update, because equals is called on the
    // constant.
    if (State.CLUSTER_UPDATE_ROLLED_BACK.equals(info.getDesiredState())) {
      entityStateDataManager.insert(
          info,
          Info.builder()
              .withState(State.CLUSTER_UPDATE_ROLLED_BACK)
              .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
              .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
              .withUpdateType(UpdateType.NOT_SET)
              .withNotificationCutoff(DateTime.now())
              .clearExistingUpdateState()
              .build()
      );
      log.info(true, "Cluster [%s] rolled back", info.getEntityId());
      addInfoNotification("Cluster roll back completed");
    } else {
      final Info.Builder infoBuilder = Info.builder()
                      .withState(State.CLUSTER_UPDATED)
                      .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
                      .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
                      .withUpdateType(UpdateType.NOT_SET)
                      .withNotificationCutoff(DateTime.now())
                      .clearExistingUpdateState();
      // Only versions that were proposed are promoted. When only the node spec was changed, the
      // proposed cluster version is null, so the deployed and config-server cluster versions stay
      // as they were.
      if (info.getProposedClusterVersion() != null) {
        infoBuilder.withDeployedClusterVersion(info.getProposedClusterVersion());
        infoBuilder.withConfigServerClusterVersion(info.getProposedClusterVersion());
      }

      if (info.getProposedClusterNodesVersion() != null) {
        infoBuilder.withDeployedClusterNodesVersion(info.getProposedClusterNodesVersion());
      }

      entityStateDataManager.insert(info, infoBuilder.build());

      String action = "updated";
      // The wording switches to "restarted" when the transition chain passed through
      // CLUSTER_RESTART_REQUEST_RECEIVED. A null chain is treated as empty and yields "updated".
      if (ListUtils.emptyIfNull(info.getTransitionStateChain()).contains(State.CLUSTER_RESTART_REQUEST_RECEIVED)) {
        action = "restarted";
      }

      log.info(true, "Cluster [%s] %s", info.getEntityId(), action);
      addInfoNotification("Cluster %s", action);
    }
    markNotificationsAsPrevious();
    toolbox.getClusterStackHelper().refreshClusterDetails(info.getEntityId());

    // Loaded after refreshClusterDetails. The metric is the whole seconds from the cluster's
    // lastModified to now, so 125.9 seconds is reported as 125.
    Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());

    toolbox.getEmitter().emit(
        getEvent(
            CloudEvent.metricBuilder(
                "project.update.duration",
                new Duration(cluster.getLastModified(), DateTime.now()).getStandardSeconds(),
                cluster
            ),
            cluster
        )
    );
  }

  @Override
  protected State getTimeoutState()
  {
    // Uses the same test as innerHandle, so a timed-out rollback lands in
    // CLUSTER_UPDATE_ROLLED_BACK and any other timed-out run lands in CLUSTER_UPDATED.
    return State.CLUSTER_UPDATE_ROLLED_BACK.equals(info.getDesiredState())
           ? State.CLUSTER_UPDATE_ROLLED_BACK
           : State.CLUSTER_UPDATED;
  }

  @Override
  protected Status getFailureStatus()
  {
    // Failures of this notice are reported with Status.WARNING.
    return Status.WARNING;
  }

  /**
   * imply_version_prev is read from the version just before the current one. For example, version
   * 7 reads version 6. When no earlier version exists, the current one is read.
   */
  protected Event getEvent(MetricEvent.Builder eventBuilder, Cluster cluster)
  {
    Cluster originCluster = toolbox.getClusterDataManager().getVersionOrNull(
        info.getEntityId(),
        cluster.getVersion() - 1
    );
    // is_rollback repeats the branch test from innerHandle, and a missing platform is reported as
    // ONPREM.
    return eventBuilder
        .addAttribute("request_id", info.getRequestId())
        .addAttribute("imply_version_prev", ObjectUtils.defaultIfNull(originCluster, cluster).getImplyVersion())
        .addAttribute("is_rollback", State.CLUSTER_UPDATE_ROLLED_BACK.equals(info.getDesiredState()))
        .addAttribute(
            "platform",
            ObjectUtils.defaultIfNull(toolbox.getApplicationConfig().getPlatform(), Platform.ONPREM).toString()
        )
        .build();
  }

}
