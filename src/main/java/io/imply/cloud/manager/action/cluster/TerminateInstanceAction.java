/*
 * Restarts a single instance of a cluster through the node helper's restartNode. It then queues a
 * notice that sets a frequent status refresh period for the cluster and asks the stack helper to
 * refresh the cluster details. Unlike the update actions, it does not wait for the queued notice,
 * and it checks nothing about the cluster's state beyond loading it.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.cluster.SetFrequentStatusRefreshPeriodNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class TerminateInstanceAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  private final String instanceId;

  @JsonCreator
  public TerminateInstanceAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("instanceId") String instanceId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.instanceId = instanceId;

  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    Preconditions.checkArgument(instanceId != null, "[instanceId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);

    handleMagicTags(cluster, getContext());

    // The restart is requested before the refresh steps, so the refresh runs after the node change
    // has been issued.
    getToolbox().getNodeHelper().restartNode(cluster, instanceId);

    getToolbox().getNoticeManager()
                .queueNotice(new SetFrequentStatusRefreshPeriodNotice(getToolbox(), cluster), true);
    getToolbox().getClusterStackHelper().refreshClusterDetails(clusterId);

    // Both ids are echoed back in the result.
    return ImmutableMap.of("clusterId", clusterId, "instanceId", instanceId);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("instanceId", instanceId)
        .append("context", getContext())
        .toString();
  }

}
