/*
 * Requests deletion of one cluster. It refuses when deletion protection is on. It then clears the
 * cluster's pending notices while writing an Info with a delete-request state, CLUSTER_DELETED as
 * the desired state and a notification cutoff of now. Finally it resets notifications, queues the
 * new Info for processing and returns the cluster id.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;
import org.joda.time.DateTime;

public class DeleteClusterAction extends ClusterAuthenticatedAction
{
  @JsonProperty
  private final String clusterId;

  @JsonCreator
  public DeleteClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    // isNotTrue treats a null deletionProtection as off; only an explicit true blocks the
    // deletion.
    Preconditions.checkArgument(BooleanUtils.isNotTrue(cluster.isDeletionProtection()), "[deletionProtection] is enabled");

    handleMagicTags(cluster, getContext());

    // The Info is inserted by a supplier that runs inside clearNoticesForEntityId, and the Info
    // that call returns is the one queued for processing below.
    final Info info = getToolbox().getNoticeManager().clearNoticesForEntityId(
        clusterId,
        () -> getToolbox().getEntityStateDataManager().insert(
            cluster,
            getDefaultInfoBuilder(cluster)
                .withState(State.CLUSTER_DELETE_REQUEST_RECEIVED)
                .withDesiredState(State.CLUSTER_DELETED)
                .withNotificationCutoff(DateTime.now())
                .build()
        )
    );

    // Notifications are cleared before the deletion notice is added, so the new notice survives.
    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster deletion requested");

    getToolbox().getNoticeManager().queueProcessNotice(info);

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("context", getContext())
        .toString();
  }
}
