/*
 * Handles a pause request for one SaaS cluster by recording a stop-request state rather than
 * stopping anything directly. innerPerform loads the cluster and refuses it when stop protection
 * is on. It then writes a new state with CLUSTER_PAUSED as the goal, replaces the cluster's
 * notifications with one info message, and queues the stored state for processing. The clusterId
 * bound from JSON is passed to the base class and also kept in a field that the checks read.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

/**
 * To pause a cluster, we will just set the CLUSTER_STOP_REQUEST_RECEIVED state for the cluster.
 */
public class PauseClusterAction extends ClusterAuthenticatedAction
{
  /**
   * Annotated for Jackson, so the id is included when the action itself is written out as JSON.
   */
  @JsonProperty
  private final String clusterId;

  @JsonCreator
  public PauseClusterAction(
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
    // The check runs here rather than in the constructor, so a request without clusterId still
    // deserializes and only fails with IllegalArgumentException when it is performed.
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);

    // isNotTrue lets both false and a null flag through; only an explicit true blocks the pause.
    Preconditions.checkArgument(
        BooleanUtils.isNotTrue(cluster.isStopProtection()),
        "[stopProtection] is enabled"
    );

    handleMagicTags(cluster, getContext());

    // The state insert is passed as a supplier to clearNoticesForEntityId, and the Info it returns
    // is the one queued below, so the queued notice carries the stored state.
    final Info info = getToolbox().getNoticeManager().clearNoticesForEntityId(
        clusterId,
        () -> getToolbox().getEntityStateDataManager()
                          .insert(
                              cluster,
                              getDefaultInfoBuilder(cluster)
                                  .withState(State.CLUSTER_STOP_REQUEST_RECEIVED)
                                  .withDesiredState(State.CLUSTER_PAUSED)
                                  .build()
                          )
    );

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster pause requested");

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

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    // Only SaaS clusters accept this action.
    return ImmutableList.of(Platform.SAAS);
  }
}
