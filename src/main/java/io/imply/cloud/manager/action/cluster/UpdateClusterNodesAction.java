/*
 * Changes the node layout of an on-prem cluster. innerPerform loads the stored ClusterNodes,
 * strips non-updatable fields from the request and carries over every cattle node from the stored
 * spec. It then validates the result and diffs it against storage. Unsupported changes are
 * rejected. If the cluster is stopped, terminated or failed, the nodes are written directly.
 * Otherwise the requested updateType must be one of those offered for the diff, and the state
 * record moves to the update-requested state with the proposed nodes version.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class UpdateClusterNodesAction extends ClusterAuthenticatedAction
{
  private static final Logger log = new Logger(UpdateClusterNodesAction.class);

  private final UpdateType updateType;
  private final ClusterNodes clusterNodes;

  @JsonCreator
  public UpdateClusterNodesAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("updateType") UpdateType updateType,
      @JsonProperty("clusterNodes") ClusterNodes clusterNodes,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    // A null clusterNodes gives a null clusterId, so the required-field checks later report the
    // problem.
    super(toolbox, context, principal, clusterNodes == null ? null : clusterNodes.getClusterId());
    this.updateType = updateType;
    this.clusterNodes = clusterNodes;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(updateType != null, "[updateType] required and must be one of: [ROLLING, HARD]");
    Preconditions.checkArgument(clusterNodes != null, "[clusterNodes] required");
    Preconditions.checkArgument(clusterNodes.getClusterId() != null, "[clusterNodes.clusterId] required");
    Preconditions.checkArgument(clusterNodes.getVersion() != null, "[clusterNodes.version] required");

    // A cluster with no stored nodes is reported with a clear error instead of failing later.
    ClusterNodes originalClusterNodes
        = getToolbox().getClusterNodesDataManager().getOrNull(clusterNodes.getClusterId());
    if (originalClusterNodes == null) {
      throw new IAE("No stored clusterNodes found for cluster [%s]", clusterNodes.getClusterId());
    }

    // remove currently unsupported fields
    ClusterNodes clusterNodesToUpdate = clusterNodes.cloner().withoutNonUpdatableFields().build();

    // Validation runs twice: once on the submitted nodes alone and once after the cattle nodes are
    // merged in.
    clusterNodesToUpdate.validate(getToolbox(), true);

    // A new map is used so the submitted map is never changed; null becomes empty.
    Map<String, NodeConfiguration> mergedNodes = clusterNodes.getNodes() == null ? new HashMap<>()
                                                   : new HashMap<>(clusterNodes.getNodes());
    // Keep the cattle nodes of the original spec
    if (originalClusterNodes.getNodes() != null) {
      // Stored cattle nodes override submitted entries with the same key. For example, submitted
      // {a, b} and stored {b cattle, c cattle, d not cattle} give {a, b(stored), c}, so d is
      // dropped.
      for (Map.Entry<String, NodeConfiguration> entry : originalClusterNodes.getNodes().entrySet()) {
        // isCattle is a Boolean, so null is checked first to avoid unboxing; null counts as not
        // cattle.
        if (entry.getValue() != null
                && entry.getValue().isCattle() != null
                && entry.getValue().isCattle()) {
          mergedNodes.put(entry.getKey(), entry.getValue());
        }
      }
    }

    clusterNodesToUpdate = clusterNodesToUpdate.cloner()
                                               .withNodes(mergedNodes)
                                               .build();

    clusterNodesToUpdate.validate(getToolbox(), true);


    ClusterNodes diffClusterNodes = clusterNodesToUpdate.mergeDiff(originalClusterNodes);

    // if nothing has changed don't attempt to allow an update
    if (diffClusterNodes.isEmpty()) {
      throw new IAE(
          "Unable to apply clusterNodes update for cluster [%s] - nothing has changed",
          clusterNodes.getClusterId()
      );
    }

    // if an update is unsupported or is not requiring the use provided type, we want to fail (unless the type is HARD)
    List<UpdateDetails> possibleUpdateTypes =
        getToolbox().getClusterUpdateHelper().getUpdateDetailsForClusterNodesDiff(
            diffClusterNodes,
            originalClusterNodes
        );

    // Unsupported changes are rejected on every path, including the stopped-cluster write below.
    if (possibleUpdateTypes.stream().anyMatch(x -> UpdateType.UNSUPPORTED.equals(x.getType()))) {
      List<String> displayText = possibleUpdateTypes.stream().filter(x -> UpdateType.UNSUPPORTED.equals(x.getType())).findFirst().get().getDisplayText();
      throw new IAE("Changeset contains unsupported update parameters: %s", displayText);
    }

    // The cluster and its state are loaded only after the diff has passed its checks.
    Cluster cluster = getToolbox().getClusterDataManager().get(clusterNodesToUpdate.getClusterId());
    Info info = getToolbox().getEntityStateDataManager().get(cluster);


    // If stopped only update the spec
    final boolean onlyUpdateSpec = info.getState().isStoppedTerminatedOrFailed();
    if (onlyUpdateSpec) {
      log.info("Only updating list of nodes for cluster [%s]", clusterNodesToUpdate.getClusterId());

      // Writes the nodes with the default info record, with no state transition or notices.
      final ClusterNodes retVal = getToolbox().getClusterNodesDataManager().insertWithInfo(
          clusterNodesToUpdate,
          getDefaultInfoBuilder(cluster).build(),
          ThreadLocalContext.getPrincipal().getDetailedUserId(),
          false,
          true,
          true
      );
      return retVal;
    }

    if (!State.CLUSTER_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          clusterNodesToUpdate.getClusterId(),
          info.getState(),
          State.CLUSTER_UPDATE_REQUEST_RECEIVED,
          State.CLUSTER_UPDATE_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    // HARD gets no exemption here; it must be among the offered types, and the message lists them.
    if (possibleUpdateTypes.stream().noneMatch(x -> x.getType().equals(updateType))) {
      throw new IAE(
          "updateType [%s] is not valid for this changeset, possible types: %s",
          updateType,
          possibleUpdateTypes.stream().map(UpdateDetails::getType).collect(Collectors.toList())
      );
    }

    // The version is cleared from the modified set, and the original set takes the stored values
    // filtered by it.
    ClusterNodes modifiedParameters = diffClusterNodes.cloner().withoutNonUpdatableFields().withVersion(null).build();
    ClusterNodes originalParameters = originalClusterNodes.filterNonNullFields(modifiedParameters);


    // if we have some update types which compete frivolously, stick to the type they have chosen
    List<UpdateType> supportedTypes = UpdateType.HARD.equals(updateType) ? ImmutableList.of(UpdateType.HARD) : possibleUpdateTypes.stream().map(UpdateDetails::getType).collect(
        Collectors.toList());

    // This clears the proposed cluster version and sets the proposed nodes version to the
    // submitted version.
    Info.Builder updateInfoBuilder = getDefaultInfoBuilder(cluster)
        .withState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
        .withDesiredState(State.CLUSTER_UPDATED)
        .withUpdateType(updateType)
        .withProposedClusterVersion(Constants.CLEAR_FIELD_INT)
        .withProposedClusterNodesVersion(clusterNodesToUpdate.getVersion())
        .withUpdateState(
            UpdateState.builder()
                       .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                       .modifiedParameters(
                           getToolbox().getObjectMapper().convertValue(modifiedParameters, new TypeReference<Map<String, Object>>()
                           {
                           })
                       )
                       .originalParameters(
                           getToolbox().getObjectMapper().convertValue(originalParameters, new TypeReference<Map<String, Object>>()
                           {
                           })
                       )
                       .supportedTypes(supportedTypes)
                       .build()
        )
        .clearExistingUpdateState();

    // Writes the nodes together with the update-requested state record.
    ClusterNodes retVal = getToolbox().getClusterNodesDataManager().insertWithInfo(
        clusterNodesToUpdate,
        updateInfoBuilder.build(),
        ThreadLocalContext.getPrincipal().getDetailedUserId(),
        false,
        false,
        true
    );

    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster update requested");

    // The state record is read back from storage after the write for the notice.
    getToolbox().getNoticeManager()
                .queueProcessNotice(getToolbox().getEntityStateDataManager().get(cluster));
    return retVal;
  }

  /**
   * Repeats the null checks so that a missing clusterNodes or clusterId fails with
   * IllegalArgumentException before the superclass check runs.
   */
  @Override
  public boolean isAuthorized(User principal)
  {
    Preconditions.checkArgument(clusterNodes != null, "[clusterNodes] required");
    Preconditions.checkArgument(clusterNodes.getClusterId() != null, "[clusterNodes.clusterId] required");
    return super.isAuthorized(principal);
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.ONPREM);
  }

  /**
   * The principal is left out of the text.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("updateType", updateType)
        .append("clusterNodes", clusterNodes)
        .append("context", getContext())
        .toString();
  }
}
