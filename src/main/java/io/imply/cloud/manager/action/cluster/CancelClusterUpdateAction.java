/*
 * Handles a request to cancel a cluster update that is under way. innerPerform loads the cluster
 * and its state Info and checks that a cancel is allowed. It then queues a
 * CancelClusterUpdateNotice and waits for it to complete before returning the cluster id in a map.
 * When the notice is handled, it checks the state again and writes a new Info whose state comes
 * from getCancelState. It also adds a notification, and it queues a process notice only when a
 * rollback is wanted.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.BooleanUtils;

public class CancelClusterUpdateAction extends ClusterAuthenticatedAction
{
  /**
   * A null from JSON becomes false through BooleanUtils.isTrue, so this field is never null and is
   * passed to the notice as a primitive.
   */
  private final Boolean skipAutoRollback;

  @JsonCreator
  public CancelClusterUpdateAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("skipAutoRollback") Boolean skipAutoRollback,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
    this.skipAutoRollback = BooleanUtils.isTrue(skipAutoRollback);
  }

  private final String clusterId;

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    handleMagicTags(cluster, getContext());
    final Info existingInfo = getToolbox().getEntityStateDataManager().get(cluster);

    // Rejects a bad state with an IAE before any notice is queued, so the caller gets the error
    // straight away.
    validateState(existingInfo);

    // The action does not return until this notice has been handled, so the state change is
    // already written when the caller gets the cluster id.
    getToolbox().getNoticeManager().queueNoticeAndAwaitCompletion(
        new CancelClusterUpdateNotice(
            getToolbox(),
            existingInfo,
            skipAutoRollback
        ),
        true,
        20000L
    );
    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("skipAutoRollback", skipAutoRollback)
        .append("context", getContext())
        .toString();
  }

  /**
   * Enforces two rules. The current state must be one that
   * CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED may follow. The desired state must not
   * already be CLUSTER_UPDATE_ROLLED_BACK, because the notice sets that desired state, so a second
   * cancel during a rollback is refused. Both checks use the rollback state even when
   * skipAutoRollback is set.
   */
  private static void validateState(Info info)
  {
    if (!State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED.getValidPreviousStates()
        .contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          info.getEntityId(),
          info.getState(),
          State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED,
          State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }
    if (State.CLUSTER_UPDATE_ROLLED_BACK.equals(info.getDesiredState())) {
      throw new IAE(
          "Cannot cancel update for cluster [%s] while rolling back",
          info.getEntityId()
      );
    }
  }

  /**
   * Branch order matters. With state CLUSTER_AGENT_UPDATE_IN_PROGRESS and skipAutoRollback true,
   * the result is CLUSTER_AGENT_CANCEL_UPDATE because the agent check runs first. A null
   * skipAutoRollback counts as false, which leads to the rollback state.
   */
  public static State getCancelState(Info info, Boolean skipAutoRollback)
  {
    if (State.CLUSTER_AGENT_UPDATE_IN_PROGRESS.equals(info.getState())) {
      // if the agent is updating, just cancel the request.
      return State.CLUSTER_AGENT_CANCEL_UPDATE;
    } else if (BooleanUtils.isTrue(skipAutoRollback)) {
      // no rollback requested: mark the update as failed and prompt the user
      return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
    } else {
      // all other states: cancel and roll back the update
      return State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED;
    }
  }

  /**
   * Uses the same branches in the same order as getCancelState, so the message matches the state
   * that is written; change the two together.
   */
  private static String generateNotificationString(Info info, Boolean skipAutoRollback)
  {
    if (State.CLUSTER_AGENT_UPDATE_IN_PROGRESS.equals(info.getState())) {
      // if the agent is updating, just cancel the request.
      return "Cancelling cluster update";
    } else if (BooleanUtils.isTrue(skipAutoRollback)) {
      return "Update cancelled";
    } else {
      return "Cancelling and rolling back cluster update";
    }
  }

  /**
   * Does the state change on the notice path, using the Info captured when the action ran.
   */
  public static class CancelClusterUpdateNotice extends OperationsNotice
  {
    @Getter
    private final boolean skipAutoRollback;

    public CancelClusterUpdateNotice(
        ManagerToolbox toolbox,
        Info info,
        boolean skipAutoRollback)
    {
      super(toolbox, info);
      this.skipAutoRollback = skipAutoRollback;
    }

    @Override
    protected void innerHandle()
    {
      // validate again when the notice is handled
      validateState(info);

      // Writes a new Info based on the old one and keeps its max surge count. The desired state is
      // CLUSTER_UPDATE_ROLLED_BACK only when a rollback is wanted, and null otherwise.
      toolbox.getEntityStateDataManager().insert(
          info,
          Info.builder()
              .withState(CancelClusterUpdateAction.getCancelState(info, skipAutoRollback))
              .withMaxSurgeCount(info.getMaxSurgeCount())
              .withDesiredState(skipAutoRollback ? null : State.CLUSTER_UPDATE_ROLLED_BACK)
              .build()
      );
      addInfoNotification(CancelClusterUpdateAction.generateNotificationString(info, skipAutoRollback));


      if (!skipAutoRollback) {
        // process notice as rollback is needed
        toolbox.getNoticeManager().queueProcessNotice(info);
      }
    }
  }
}
