/*
 * Finishes cluster creation: innerHandle records a CLUSTER_CREATED state, promotes the proposed
 * cluster and node versions to deployed, logs, adds an info notification and marks notifications
 * as previous. It then refreshes the cluster details, loads the cluster and emits a
 * creation-duration metric through getEvent, which adds the request id and the platform.
 * getTimeoutState supplies the failure state used for this notice.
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
import io.imply.cloud.telemetry.CloudEvent;
import io.imply.cloud.util.Logger;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

public abstract class PostCreateNotice extends Notice
{
  private static final Logger log = new Logger(PostCreateNotice.class);

  public PostCreateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  @Override
  protected void innerHandle()
  {
    // The proposed versions are read from info before this insert and copied into the deployed and
    // config-server fields, and the proposed fields are then set to CLEAR_FIELD_INT, so the
    // proposed values must be read first.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_CREATED)
            .withDeployedClusterVersion(info.getProposedClusterVersion())
            .withConfigServerClusterVersion(info.getProposedClusterVersion())
            .withDeployedClusterNodesVersion(info.getProposedClusterNodesVersion())
            .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
            .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
            .withNotificationCutoff(DateTime.now())
            .build()
    );
    log.info(true, "Cluster [%s] created", info.getEntityId());
    addInfoNotification("Cluster successfully created");
    markNotificationsAsPrevious();
    toolbox.getClusterStackHelper().refreshClusterDetails(info.getEntityId());

    // The duration runs from the cluster's lastModified to now in whole seconds, because
    // getStandardSeconds truncates: 90.7 seconds is reported as 90.
    Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());

    toolbox.getEmitter().emit(
        getEvent(
            CloudEvent.metricBuilder(
                "project.create.duration",
                new Duration(cluster.getLastModified(), DateTime.now()).getStandardSeconds(),
                cluster
            )
        )
    );
  }

  @Override
  protected State getTimeoutState()
  {
    return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION;
  }

  protected Event getEvent(MetricEvent.Builder eventBuilder)
  {
    // When no platform is configured it is reported as ONPREM, so the attribute is never the
    // string "null".
    return eventBuilder
        .addAttribute("request_id", info.getRequestId())
        .addAttribute(
            "platform",
            ObjectUtils.defaultIfNull(toolbox.getApplicationConfig().getPlatform(), Platform.ONPREM).toString()
        )
        .build();
  }
}
