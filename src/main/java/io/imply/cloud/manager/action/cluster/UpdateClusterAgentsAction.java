/*
 * Requests an agent update for an on-prem cluster. It checks that the stored state may move to the
 * agent-update planning state, writes a new state record holding the target hosts, clears old
 * notifications, adds a request notice and queues a processing notice. The cluster spec itself is
 * not changed.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.util.IAE;

import java.util.List;
import java.util.Map;

public class UpdateClusterAgentsAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  /**
   * Stored as given, possibly null, and copied into the update state record.
   */
  private final List<String> hosts;

  @JsonCreator
  public UpdateClusterAgentsAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("hosts") List<String> hosts,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.hosts = hosts;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    final Info info = getToolbox().getEntityStateDataManager().get(cluster);

    if (!State.PLAN_CLUSTER_AGENT_UPDATE.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          cluster.getClusterId(),
          info.getState(),
          State.PLAN_CLUSTER_AGENT_UPDATE,
          State.PLAN_CLUSTER_AGENT_UPDATE.getValidPreviousStates()
      );
    }

    // Sets the desired state to agent-updated and clears any proposed nodes version;
    // clearExistingUpdateState is the last builder step.
    Info.Builder infoBuilder = getDefaultInfoBuilder(cluster)
        .withState(State.PLAN_CLUSTER_AGENT_UPDATE)
        .withDesiredState(State.CLUSTER_AGENT_UPDATED)
        .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
        .withUpdateState(
            UpdateState.builder()
                       .currentState(State.PLAN_CLUSTER_AGENT_UPDATE)
                       .hosts(hosts)
                       .build()
        )
        .clearExistingUpdateState();

    // Only the state record is written; the cluster record stays as loaded.
    toolbox.getEntityStateDataManager().insert(cluster, infoBuilder.build());

    clearAllNotifications(cluster.key());

    addInfoNotification(cluster.key(), "Cluster agent update requested");
    // The builder is built a second time, so the notice carries a record built here rather than
    // one read back from storage.
    getToolbox().getNoticeManager().queueProcessNotice(infoBuilder.build());
    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    // Restricted to ONPREM only.
    return ImmutableList.of(Platform.ONPREM);
  }
}
