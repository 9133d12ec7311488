/*
 * Handles a request to change a stored cluster's settings. innerPerform loads the stored cluster
 * and its state record, layers the updatable fields of the submitted cluster over the stored one,
 * resolves the full version, and diffs the request against storage to decide what kind of change
 * it is. If the stored state is stopped, terminated or failed, or only informational fields
 * changed, the merged cluster is written as it is. Otherwise the state record moves to the
 * update-requested state, carrying the update type and the modified and original parameters, and
 * then notifications are reset and a processing notice is queued. Each check throws before any
 * write happens.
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
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.ObjectUtils;

public class UpdateClusterAction extends ClusterAuthenticatedAction
{
  private static final Logger log = new Logger(UpdateClusterAction.class);

  @JsonProperty
  private final UpdateType updateType;

  @JsonProperty
  private final Cluster cluster;

  /**
   * Set to false by the JSON creator; only the second constructor lets a caller choose it. It is
   * passed unchanged to both updateWithInfo calls.
   */
  @JsonProperty
  private final boolean autoIncrementVersion;

  /**
   * May be null; when the update workflow is entered, null becomes a surge count of 1 in the state
   * record.
   */
  @JsonProperty
  private final Integer maxSurgeCount;

  /**
   * Jackson entry point. It always passes false for autoIncrementVersion. Note that the delegated
   * constructor takes context and principal before cluster, so the argument order differs between
   * the two.
   */
  @JsonCreator
  public UpdateClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("updateType") UpdateType updateType,
      @JsonProperty("cluster") Cluster cluster,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal,
      @JsonProperty("maxSurgeCount") Integer maxSurgeCount
  )
  {
    this(
        toolbox,
        updateType,
        context,
        principal,
        cluster,
        false,
        maxSurgeCount
    );
  }

  public UpdateClusterAction(
      ManagerToolbox toolbox,
      UpdateType updateType,
      Map<String, String> context,
      String principal,
      Cluster cluster,
      boolean autoIncrementVersion,
      Integer maxSurgeCount
  )
  {
    // A null cluster gives a null clusterId here instead of throwing, so the required-field checks
    // in innerPerform and isAuthorized report the problem.
    super(toolbox, context, principal, cluster != null ? cluster.getClusterId() : null);
    this.updateType = updateType;
    // Only a copy with sensitive-field placeholders removed is kept; this copy is what
    // innerPerform diffs and merges.
    this.cluster = cluster != null ? cluster.cloner().withSensitiveFieldPlaceholdersRemoved().build() : null;
    this.autoIncrementVersion = autoIncrementVersion;
    this.maxSurgeCount = maxSurgeCount;
  }

  @Override
  public Object innerPerform()
  {

    // These checks throw IllegalArgumentException before any store is read.
    Preconditions.checkArgument(updateType != null, "[updateType] required");
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    Preconditions.checkArgument(cluster.getClusterId() != null, "[cluster.clusterId] required");
    Preconditions.checkArgument(cluster.getVersion() != null, "[cluster.version] required");

    final Cluster originalCluster = getToolbox().getClusterDataManager().get(cluster.getClusterId());
    final Info info = getToolbox().getEntityStateDataManager().get(cluster);

    // Omitting accountId is allowed. Only a value that differs from the stored cluster's accountId
    // is rejected.
    if (cluster.getAccountId() != null) {
      if (!cluster.getAccountId().equals(originalCluster.getAccountId())) {
        throw new IAE("Update failed for cluster [%s]: accountId cannot be modified",
            cluster.getClusterId()
        );
      }
    }

    // The account comes from the stored cluster, so later validation and ICU limits always use the
    // owning account.
    final Account account = getToolbox().getAccountDataManager().get(originalCluster.getAccountId());

    final Cluster clusterWithUpdatableFields = cluster.cloner().withoutNonUpdatableFields().build();
    // The submitted updatable fields are layered over a copy of the stored cluster, and any fields
    // still unset are then filled with defaults from the application config and instance type
    // helper.
    Cluster mergedCluster = originalCluster.cloner()
                                           .withCluster(clusterWithUpdatableFields, true)
                                           .withDefaultsForUnset(
                                               getToolbox().getApplicationConfig(),
                                               false,
                                               getToolbox().getInstanceTypeHelper()
                                           )
                                           .build();

    // A full version given in the request wins. Otherwise the merged version string is looked up,
    // including versions specific to the account; a null result is rejected just below.
    ImplyVersion implyVersion = cluster.getImplyVersionFull() != null ?
        cluster.getImplyVersionFull() :
        getToolbox().getImplyVersionHelper().lookupImplyVersionIncludingAccountVersions(
            mergedCluster.getImplyVersion(),
            account.getAccountId(),
            getToolbox().getClusterDataManager()
        );

    if (implyVersion == null) {
      throw new IAE("Failed to update cluster: implyVersion [%s] is not supported", mergedCluster.getImplyVersion());
    }

    // The version string and bundle id are rewritten from the resolved version so that they agree
    // with the full version stored on the cluster.
    mergedCluster = mergedCluster.cloner()
                                 .withImplyVersionFull(implyVersion)
                                 .withImplyVersion(implyVersion.getVersion())
                                 .withImplyBundleId(implyVersion.getBundleId())
                                 .build();

    // if nothing has changed don't attempt to allow an update
    Cluster diffCluster = clusterWithUpdatableFields.mergeDiff(originalCluster);
    // If the diff touches either version field, both are replaced with the resolved values so that
    // the diff records what will actually be stored.
    if (diffCluster.getImplyVersion() != null || diffCluster.getImplyVersionFull() != null) {
      diffCluster = diffCluster.cloner()
                               .withImplyVersionFull(implyVersion)
                               .withImplyVersion(implyVersion.getVersion())
                               .build();
    }
    // For example, resubmitting the stored cluster unchanged gives an empty diff and is rejected
    // here.
    if (diffCluster.isEmpty()) {
      throw new IAE(
          "Unable to apply update for cluster [%s] - nothing has changed",
          cluster.getClusterId()
      );
    }

    // True when nothing is left in the diff after the info-only fields are removed. Such changes
    // skip full validation here and take the spec-only path below.
    final boolean onlyInformationalFieldsChanged = diffCluster.cloner()
                                                              .withInfoOnlyFieldsRemoved()
                                                              .build()
                                                              .isEmpty();
    if (!onlyInformationalFieldsChanged) {
      mergedCluster.validate(account, getToolbox(), false);
    }

    // validate in accord with magic tags and account choices
    handleMagicTags(mergedCluster, getContext());

    // The merged cluster is counted only when the stored state is running; in any other state null
    // is passed in its place.
    int proposedTotalMICU = getToolbox().getClusterUpdateHelper().getTotalMICU(
        account.getAccountId(),
        (info.getState() != null && info.getState().isRunning() ? mergedCluster : null)
    );

    // validate against the ICU limit
    if (account.isValueExceedingIcuLimit(proposedTotalMICU)) {
      throw new IAE("Failed to update cluster: ICU limit of [%d] would be exceeded", account.getIcuLimit());
    }

    // if an update is unsupported or is not requiring the use provided type, we want to fail (unless the type is HARD)
    List<UpdateDetails> possibleUpdateTypes =
        getToolbox().getClusterUpdateHelper().getUpdateDetailsForClusterDiff(
            diffCluster,
            originalCluster
        );

    // Unsupported changes are rejected on every path, including HARD updates and spec-only writes;
    // the message shows the display text of the first unsupported entry.
    if (possibleUpdateTypes.stream().anyMatch(x -> UpdateType.UNSUPPORTED.equals(x.getType()))) {
      List<String> displayText = possibleUpdateTypes.stream().filter(x -> UpdateType.UNSUPPORTED.equals(x.getType())).findFirst().get().getDisplayText();
      throw new IAE("Changeset contains unsupported update parameters: %s", displayText);
    }

    // If stopped only update the spec
    // If only versions/informationals values have changed update the spec
    boolean onlyUpdateSpec = info.getState().isStoppedTerminatedOrFailed() || onlyInformationalFieldsChanged;
    // The spec-only path writes the merged cluster with the default info record. It skips the
    // state-transition and update-type checks, notifications and the notice queue, and it returns
    // only the clusterId.
    if (onlyUpdateSpec) {
      log.info("Only updating spec for cluster [%s]", mergedCluster.getClusterId());

      final ClusterWithExtendedInfo updatedClusterWithInfo = getToolbox().getClusterDataManager().updateWithInfo(
          mergedCluster,
          getDefaultInfoBuilder(mergedCluster).build(),
          ThreadLocalContext.getPrincipal().getDetailedUserId(),
          autoIncrementVersion,
          true,
          true,
          true,
          false
      );
      return ImmutableMap.of("clusterId", updatedClusterWithInfo.getCluster().getClusterId());
    }

    // Only reached when a real update is needed. The current state must be one the
    // update-requested state may follow.
    if (!State.CLUSTER_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          mergedCluster.getClusterId(),
          info.getState(),
          State.CLUSTER_UPDATE_REQUEST_RECEIVED,
          State.CLUSTER_UPDATE_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    // HARD is always allowed. Any other type must be among the types offered for this diff.
    if (!UpdateType.HARD.equals(updateType)
        && possibleUpdateTypes.stream().noneMatch(x -> x.getType().equals(updateType))) {
      throw new IAE("updateType [%s] is not valid for this changeset", updateType);
    }

    // ensure that we are in an updatable state
    mergedCluster.validateClusterInUpdatableState(getToolbox());

    // Both versions are cleared from the modified set. The original set takes its values from the
    // stored cluster, filtered by the modified set, so the two maps describe the same change.
    Cluster modifiedParameters = diffCluster.cloner().withoutNonUpdatableFields().withVersion(null).withImplyVersionFull(null).build();
    Cluster originalParameters = originalCluster.filterNonNullFields(modifiedParameters);

    // if we have some update types which compete frivolously, stick to the type they have chosen
    List<UpdateType> supportedTypes = UpdateType.HARD.equals(updateType) ? ImmutableList.of(UpdateType.HARD) : possibleUpdateTypes.stream().map(UpdateDetails::getType).collect(
        Collectors.toList());

    // Moves the state toward updated, and clears any proposed nodes version with CLEAR_FIELD_INT.
    // clearExistingUpdateState is called last on the builder.
    Info.Builder updateInfoBuilder = getDefaultInfoBuilder(mergedCluster)
        .withState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
        .withDesiredState(State.CLUSTER_UPDATED)
        .withUpdateType(updateType)
        .withMaxSurgeCount(ObjectUtils.defaultIfNull(maxSurgeCount, 1))
        .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
        .withUpdateState(
            UpdateState.builder()
                          .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                          .modifiedParameters(
                              Cluster.clusterToMapWithoutType(getToolbox().getObjectMapper(), modifiedParameters)
                          )
                          .originalParameters(
                              Cluster.clusterToMapWithoutType(getToolbox().getObjectMapper(), originalParameters)
                          )
                          .supportedTypes(supportedTypes)
                          .build()
        )
        .clearExistingUpdateState();

    // Writes the cluster and the new state record together. The boolean flags differ from the
    // spec-only call above.
    final ClusterWithExtendedInfo updatedClusterWithInfo = getToolbox().getClusterDataManager().updateWithInfo(
        mergedCluster,
        updateInfoBuilder.build(),
        ThreadLocalContext.getPrincipal().getDetailedUserId(),
        autoIncrementVersion,
        true,
        false,
        false,
        true
    );

    // Old notifications are cleared before the new one is added, so the request notice is not
    // mixed with earlier ones.
    clearAllNotifications(updatedClusterWithInfo.getCluster().key());

    addInfoNotification(updatedClusterWithInfo.getCluster().key(), "Cluster update requested");

    // The notice uses the info returned by the write, not the builder's copy.
    getToolbox().getNoticeManager().queueProcessNotice(updatedClusterWithInfo.getExtendedInfo().getInfo());

    // Sensitive fields are masked in the response.
    return ClusterWithExtendedInfo.build(
        updatedClusterWithInfo.getCluster()
                              .cloner()
                              .withSensitiveFieldsMasked()
                              .build(),
        updatedClusterWithInfo.getExtendedInfo(),
        true
    );
  }

  /**
   * Repeats the null checks so that a missing cluster or clusterId fails with
   * IllegalArgumentException before the superclass check runs.
   */
  @Override
  public boolean isAuthorized(User principal)
  {
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    Preconditions.checkArgument(cluster.getClusterId() != null, "[cluster.clusterId] required");
    return super.isAuthorized(principal);
  }

  /**
   * Principal, autoIncrementVersion and maxSurgeCount are left out of the text.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("updateType", updateType)
        .append("cluster", cluster)
        .append("context", getContext())
        .toString();
  }
}
