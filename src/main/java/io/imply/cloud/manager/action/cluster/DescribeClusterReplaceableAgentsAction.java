/*
 * Reports which on-prem agent host is waiting to be replaced during a rolling agent update. The
 * result is a one-element list holding the host of the first pending AwaitAgentReplacementStage,
 * but only while that stage has no replacement recorded. It is an empty list when the update is
 * still being planned, when no such stage is at the head, or when a replacement is already set.
 * Any other cluster state is rejected.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.AwaitAgentReplacementStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;

import java.util.Deque;
import java.util.List;
import java.util.Map;

public class DescribeClusterReplaceableAgentsAction extends ClusterAuthenticatedAction
{
  private final String clusterId;

  @JsonCreator
  public DescribeClusterReplaceableAgentsAction(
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

    Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    Info info = getToolbox().getEntityStateDataManager().get(cluster);
    // In the planning state nothing can be replaced yet, so an empty list is returned; every state
    // other than in-progress raises an IAE.
    if (State.PLAN_CLUSTER_AGENT_UPDATE.equals(info.getState())) {
      return ImmutableList.of();
    } else if (!State.CLUSTER_AGENT_UPDATE_IN_PROGRESS.equals(info.getState())) {
      throw new IAE("Invalid state [%s]", info.getState());
    }

    Deque<Stage> pendingStages = info.getUpdateState().getPendingRollingStages();
    // Only the head of the pending rolling stages is looked at, so an await stage further down the
    // deque is not reported.
    if (pendingStages.isEmpty() || !(pendingStages.getFirst() instanceof AwaitAgentReplacementStage)) {
      return ImmutableList.of();
    }

    AwaitAgentReplacementStage stage = (AwaitAgentReplacementStage) pendingStages.getFirst();
    // A recorded replacement, set by NotifyAgentReplacedAction's notice, means this host is
    // already handled.
    if (stage.getReplacement() != null) {
      return ImmutableList.of();
    }

    return ImmutableList.of(stage.getHost());
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    // Only the ONPREM platform is listed as supported.
    return ImmutableList.of(Platform.ONPREM);
  }
}
