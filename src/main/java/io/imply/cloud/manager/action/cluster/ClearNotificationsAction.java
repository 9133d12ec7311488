/*
 * Clears the non-critical notifications of one cluster and returns its id in a map. Authorization
 * comes from ClusterAuthenticatedAction, which finds the owning account through the cluster.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class ClearNotificationsAction extends ClusterAuthenticatedAction
{
  @JsonCreator
  public ClearNotificationsAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
  }

  private final String clusterId;

  @Override
  public Object innerPerform()
  {
    // Fails fast on a missing id, before any data lookup.
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    handleMagicTags(cluster, getContext());
    // Keyed by the cluster's key rather than the raw id. Critical notifications are left in place.
    clearAllNonCriticalNotifications(cluster.key());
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
