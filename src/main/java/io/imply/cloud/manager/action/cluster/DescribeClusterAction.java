/*
 * Returns a description of one cluster, including a recently deleted one, built by
 * DescribeClusterHelper, with notifications included unless the caller turns them off. The action
 * is read-only, may be handled by a node that is not the leader, and its requests are logged at
 * debug level.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.DescribeClusterHelper;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class DescribeClusterAction extends ClusterAuthenticatedAction
{
  @JsonProperty
  private final String clusterId;

  @JsonProperty
  private final boolean showNotifications;

  @JsonCreator
  public DescribeClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("notifications") Boolean showNotifications,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    // Notifications are on by default: null or true both give true, and only an explicit false
    // hides them.
    this.showNotifications = !BooleanUtils.isFalse(showNotifications);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    // The loaded cluster is used only for handleMagicTags; the description itself is built from
    // the id.
    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId, DeletedVisibility.SHOW_RECENT);
    handleMagicTags(cluster, getContext());

    return DescribeClusterHelper.describeCluster(getToolbox(), clusterId, showNotifications);
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Returning false lets any node handle this request, not just the leader.
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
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
