/*
 * Accepts a request to stop a cluster. It refuses when stop protection is set. Otherwise it writes
 * state CLUSTER_STOP_REQUEST_RECEIVED with desired state CLUSTER_STOPPED through the notice
 * manager's clearNoticesForEntityId, resets notifications and queues a process notice. Unlike the
 * start action, it does not check which state the cluster is leaving.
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

public class StopClusterAction extends ClusterAuthenticatedAction
{
  @JsonProperty
  private final String clusterId;

  @JsonCreator
  public StopClusterAction(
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
    // isNotTrue treats null as false, so only an explicit true blocks the stop.
    Preconditions.checkArgument(BooleanUtils.isNotTrue(cluster.isStopProtection()), "[stopProtection] is enabled");

    handleMagicTags(cluster, getContext());

    // The state insert runs as the callback given to clearNoticesForEntityId. The Info it produces
    // is what that call returns and what is queued below.
    Info info = getToolbox().getNoticeManager().clearNoticesForEntityId(
        clusterId,
        () -> getToolbox().getEntityStateDataManager().insert(
            cluster,
            getDefaultInfoBuilder(cluster)
                .withState(State.CLUSTER_STOP_REQUEST_RECEIVED)
                .withDesiredState(State.CLUSTER_STOPPED)
                .build()
        )
    );

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster stop requested");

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
