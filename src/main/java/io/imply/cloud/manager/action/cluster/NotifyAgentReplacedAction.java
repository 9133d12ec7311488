/*
 * Records that an on-prem agent host has been replaced during a rolling agent update. The action
 * checks that an agent update is in progress, then queues a notice and waits for it to finish.
 * When the notice runs, it re-checks the state, confirms the first pending stage is an
 * AwaitAgentReplacementStage for the given original host, sets the replacement on it and stores a
 * new Info with the updated update state. Once the replacement is set,
 * DescribeClusterReplaceableAgentsAction no longer reports that host.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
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

public class NotifyAgentReplacedAction extends ClusterAuthenticatedAction
{
  private final String clusterId;
  private final String original;
  private final String replacement;

  @JsonCreator
  public NotifyAgentReplacedAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("original") String original,
      @JsonProperty("replacement") String replacement,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.original = original;
    this.replacement = replacement;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    Preconditions.checkArgument(original != null, "[original] required");
    Preconditions.checkArgument(replacement != null, "[replacement] required");

    Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    Info info = getToolbox().getEntityStateDataManager().get(cluster);
    // The state is checked here so a bad request fails before anything is queued; the notice
    // checks again when it runs.
    validateState(info);

    // The action blocks until the notice completes or the 20000L wait passed to the notice manager
    // runs out.
    getToolbox().getNoticeManager().queueNoticeAndAwaitCompletion(
        new NotifyAgentReplacedNotice(
            getToolbox(),
            info,
            original,
            replacement
        ),
        true,
        20000L
    );

    // Nothing is returned on success.
    return null;
  }

  /**
   * Shared by the action and its notice so both apply the same state rule.
   */
  private static void validateState(Info info)
  {
    if (!State.CLUSTER_AGENT_UPDATE_IN_PROGRESS.equals(info.getState())) {
      throw new IAE("Agent update is not in progress, [%s]", info.getState());
    }
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.ONPREM);
  }

  /**
   * Does the stage update within the notice manager rather than on the request thread.
   */
  public static class NotifyAgentReplacedNotice extends OperationsNotice
  {
    private final String original;
    private final String replacement;

    private NotifyAgentReplacedNotice(
        ManagerToolbox toolbox,
        Info info,
        String original,
        String replacement
    )
    {
      super(toolbox, info);
      this.original = original;
      this.replacement = replacement;
    }

    @Override
    protected void innerHandle()
    {
      // The cluster state may have moved on between queueing and handling, so it is validated
      // again.
      validateState(info);

      Deque<Stage> pendingStages = info.getUpdateState().getPendingRollingStages();
      if (pendingStages.isEmpty() || !(pendingStages.getFirst() instanceof AwaitAgentReplacementStage)) {
        throw new IAE("Agent is not ready to update.");
      }

      AwaitAgentReplacementStage stage = (AwaitAgentReplacementStage) pendingStages.getFirst();

      // The caller must name the host at the head stage. For example, original "a" while the stage
      // waits on "b" fails with both names in the message.
      if (!original.equals(stage.getHost())) {
        throw new IAE("Agent [%s] is not ready to update, [%s] is", original, stage.getHost());
      }

      // The stage object inside info's pending deque is changed in place, and that update state is
      // then persisted on the next line.
      stage.setReplacement(replacement);
      toolbox.getEntityStateDataManager().insert(info, Info.builder().withUpdateState(info.getUpdateState()).build());
    }
  }
}
