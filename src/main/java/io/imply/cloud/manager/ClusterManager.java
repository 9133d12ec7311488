/*
 * Turns cluster requests (create, replace, delete, start, stop, pause, restart, retry, cancel,
 * rollback, skip a stage) into persisted state records, and also serves cluster reads. Most
 * mutating methods follow one pattern: load the cluster and its state info, run the assert
 * helpers, write a new Info whose state is a "request received" state and whose desired state is
 * the target. They then record an audit entry, replace the cluster's notifications with one INFO
 * message, and queue a process notice. That notice is queued only when this node is the manager
 * leader; cancel and skipToStage instead refuse to run at all unless it is. Read methods tag the
 * thread-local context with a describe action class before loading data.
 */
package io.imply.cloud.manager;

import com.github.wnameless.json.base.JacksonJsonCore;
import com.github.wnameless.json.flattener.JsonFlattener;
import com.github.wnameless.json.unflattener.JsonUnflattener;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.FeatureFlags;
import io.imply.cloud.exception.NotModifiedException;
import io.imply.cloud.exception.ObjectNotFoundException;
import io.imply.cloud.manager.action.Action;
import io.imply.cloud.manager.action.cluster.CancelClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.CreateClusterAction;
import io.imply.cloud.manager.action.cluster.DeleteClusterAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterAction;
import io.imply.cloud.manager.action.cluster.DescribeClustersAction;
import io.imply.cloud.manager.action.cluster.PauseClusterAction;
import io.imply.cloud.manager.action.cluster.RestartClusterAction;
import io.imply.cloud.manager.action.cluster.RetryClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.RollbackClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.SkipToClusterUpdateStageAction;
import io.imply.cloud.manager.action.cluster.StartClusterAction;
import io.imply.cloud.manager.action.cluster.StopClusterAction;
import io.imply.cloud.manager.action.cluster.UpdateClusterAction;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AuditEntry;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Region;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.AuditDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.DiffResultHelper;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.JSON;
import io.imply.cloud.util.SecurityUtil;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.AbstractMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;
import org.joda.time.DateTime;

@AllArgsConstructor(onConstructor = @__(@Inject))
public class ClusterManager
{
  /**
   * Top-level Cluster fields whose changes need no update workflow. When replace finds a diff
   * confined to these names, it saves the cluster and its info directly. No update state is built
   * and no process notice is queued.
   */
  private static final List<String> INFO_ONLY_FIELDS = ImmutableList.of(
      "version",
      "name",
      "accountId",
      "metadata",
      "comments",
      "deletionProtection",
      "stopProtection",
      "configMapResourceVersion",
      "internalConfigMapResourceVersion"
  );

  /**
   * Supplies the config, helpers, data managers and notice manager used throughout. Cluster reads
   * go both through the clusterDataManager field and through toolbox.getClusterDataManager().
   */
  private final ManagerToolbox toolbox;
  private final ClusterDataManager clusterDataManager;
  private final AccountDataManager accountDataManager;
  /**
   * Consulted by queueProcessNotice, cancel and skipToStage to decide whether this node may drive
   * processing.
   */
  private final ManagerLeader managerLeader;
  /**
   * Receives one AuditEntry per accepted request through auditAction.
   */
  private final AuditDataManager auditDataManager;

  /**
   * Builds a defaulted, validated Cluster without persisting anything. The first branch, taken
   * only when both flags are true, resolves the version through getImplyVersion (explicit or first
   * supported) and sets both the full object and the version string. With only setImplyVersionFull
   * true, the full version is attached only if the cluster's own implyVersion can be resolved, and
   * nothing is thrown when it can't. The account is loaded fresh so validation sees current
   * account limits.
   */
  public Cluster validate(
      @NotNull @Valid Cluster rawCluster,
      Boolean setCreationOnlyDefaults,
      Boolean setImplyVersionFull
  )
  {
    final Cluster.Builder clusterBuilder =
        rawCluster.cloner()
                  .withDefaultsForUnset(
                      toolbox.getApplicationConfig(),
                      setCreationOnlyDefaults,
                      toolbox.getInstanceTypeHelper()
                  );

    if (setImplyVersionFull && setCreationOnlyDefaults) {
      final ImplyVersion implyVersionFull = getImplyVersion(rawCluster);
      clusterBuilder.withImplyVersionFull(implyVersionFull).withImplyVersion(implyVersionFull.getVersion());
    } else if (setImplyVersionFull) {
      maybeGetClusterImplyVersion(rawCluster).ifPresent(clusterBuilder::withImplyVersionFull);
    }

    final Cluster cluster = clusterBuilder.build();
    cluster.validate(accountDataManager.get(cluster.getAccountId()), toolbox, true);
    return cluster;
  }

  /**
   * Delegates with no region and with the full imply version attached.
   */
  public Cluster create(@NotNull @Valid Cluster rawCluster)
  {
    return create(rawCluster, null);
  }

  public Cluster create(@NotNull @Valid Cluster rawCluster, Region region)
  {
    return create(rawCluster, region, true);
  }

  /**
   * Creation path. The version is resolved from the raw input before tier remapping, and it fails
   * with IAE if an explicit implyVersion is unknown or no supported version exists. Non-updatable
   * fields are stripped and then set by the data manager. The cluster is validated before the
   * account state and ICU checks, so an invalid cluster fails before the account is looked at.
   */
  public Cluster create(@NotNull @Valid Cluster rawCluster, Region region, boolean setImplyVersionFull)
  {
    final Account account = accountDataManager.get(rawCluster.getAccountId());

    // Resolved before remapping so the version chosen reflects exactly what the caller sent.
    final ImplyVersion implyVersionFull = getImplyVersion(rawCluster);
    // The raw cluster is passed as both original and new because there is no stored cluster yet;
    // ROLLING is the update type given for a fresh creation.
    rawCluster =
        toolbox.getClusterUpdateHelper()
               .maybeRemapDataInstanceTiersForBlueGreenDeployment(
                   rawCluster,
                   rawCluster,
                   UpdateType.ROLLING
               );

    final Cluster.Builder builder =
        rawCluster.cloner()
                  .withDefaultsForUnset(toolbox.getApplicationConfig(), true, toolbox.getInstanceTypeHelper())
                  .withoutNonUpdatableFields()
                  .withImplyVersion(implyVersionFull.getVersion());
    // When false, the cluster is stored with only the version string, not the full ImplyVersion
    // object.
    if (setImplyVersionFull) {
      builder.withImplyVersionFull(implyVersionFull);
    }
    final Cluster cluster = builder.build();
    cluster.validate(accountDataManager.get(cluster.getAccountId()), toolbox, true);

    // Both checks run after validation but before anything is written. A failure here leaves no
    // cluster, audit entry or notification behind.
    assertValidAccountState(account);
    assertICULimitNotExceeded(account, cluster);

    // A fresh config server secret is generated only here, at creation; the returned cluster is
    // the stored one, which is why the notifications below use its key.
    final ClusterWithExtendedInfo extendedCluster =
        toolbox.getClusterDataManager()
               .createWithInfo(
                   cluster.cloner().withConfigServerKey(SecurityUtil.generateSecret(32)).build(),
                   cluster.getInfoBuilder()
                          .withKey(cluster.key())
                          .withEntityId(cluster.getClusterId())
                          .withEntityType(EntityType.CLUSTER)
                          .withThreadLocalContext()
                          .withState(State.CLUSTER_INFO_RECEIVED)
                          .withDesiredState(State.CLUSTER_CREATED)
                          .withMockEntity(toolbox.getApplicationConfig().isUseMocks())
                          .build(),
                   ThreadLocalContext.getPrincipal().getDetailedUserId(),
                   toolbox.getApplicationConfig().isGroveBased(),
                   true,
                   true,
                   account.getClusterLimit(),
                   region
               );

    // Audit, notification reset, info message, then the notice, in that order. Clearing first
    // keeps the new "requested" message from being deleted, and the notice comes last so
    // processing sees the records already written.
    auditAction(cluster, new CreateClusterAction(toolbox, cluster, null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(extendedCluster.getCluster().key());
    addInfoNotification(extendedCluster.getCluster().key(), "Cluster creation requested");
    queueProcessNotice(extendedCluster.getExtendedInfo().getInfo());
    return extendedCluster.getCluster();
  }

  /**
   * Delegates with the full imply version attached when it can be resolved.
   */
  public Cluster replace(Cluster rawCluster, UpdateType updateType)
  {
    return replace(rawCluster, updateType, true);
  }

  /**
   * Applies a full replacement of an existing cluster. Non-updatable fields are copied from the
   * stored cluster, the result is diffed against it, and a diff touching only version or comments
   * is rejected as NotModifiedException. Diff entries that map to an UNSUPPORTED update type are
   * rejected as IAE. The method then takes one of two paths: a direct save for stopped, terminated
   * or failed clusters and for info-only edits, or an update workflow that records original and
   * modified parameters for the processor.
   */
  public Cluster replace(Cluster rawCluster, UpdateType updateType, boolean setImplyVersionFull)
  {
    final Cluster originalCluster = clusterDataManager.get(rawCluster.getClusterId());
    final Info info = toolbox.getEntityStateDataManager().get(originalCluster);

    final Account account = accountDataManager.get(rawCluster.getAccountId());
    // Remapping happens before non-updatable fields are restored, so the tier layout is decided
    // from the caller's input and the requested update type.
    rawCluster =
        toolbox.getClusterUpdateHelper()
               .maybeRemapDataInstanceTiersForBlueGreenDeployment(originalCluster, rawCluster, updateType);
    final Cluster.Builder clusterBuilder =
        rawCluster.cloner()
                  .withNonUpdatableFields(originalCluster)
                  .withDefaultsForUnset(toolbox.getApplicationConfig(), false, toolbox.getInstanceTypeHelper());
    // An unresolvable implyVersion is not an error here; validate below is left to judge it.
    if (setImplyVersionFull) {
      maybeGetClusterImplyVersion(rawCluster).ifPresent(clusterBuilder::withImplyVersionFull);
    }

    Cluster cluster = clusterBuilder.build();
    // Validation with creation-only defaults off, matching the false passed to
    // withDefaultsForUnset above.
    cluster.validate(account, toolbox, false);

    final DiffResult<Cluster> diffs = originalCluster.diff(cluster);
    // For example, a request that changes only comments, when the stored cluster differs from it
    // only in version, has no other diffs and ends here.
    if (DiffResultHelper.isEmpty(diffs, "version", "comments")) {
      throw new NotModifiedException();
    } else if (!DiffResultHelper.contains(diffs, "customDruidProperties")) {
      // Keep the original customDruidProperties when they are not part of the change
      cluster = cluster.cloner().withCustomDruidProperties(originalCluster.getCustomDruidProperties()).build();
    }
    // Computed on the final cluster diff; every entry is checked for UNSUPPORTED before either
    // save path runs.
    final List<UpdateDetails> updateDetails = toolbox.getClusterUpdateHelper().getUpdateDetailsForClusterDiff(diffs);
    assertUpdateSupported(updateDetails);

    // Direct save path. No update type, ICU limit or state transition is checked. Notifications
    // are left untouched and no process notice is queued, so nothing is rolled out to running
    // nodes.
    if (info.getState().isStoppedTerminatedOrFailed() || DiffResultHelper.isEmpty(diffs, INFO_ONLY_FIELDS)) {
      final Cluster toReturn =
          toolbox.getClusterDataManager()
                 .updateWithInfo(
                     cluster,
                     cluster.getInfoBuilder()
                            .withKey(cluster.key())
                            .withEntityId(cluster.getClusterId())
                            .withEntityType(EntityType.CLUSTER)
                            .withThreadLocalContext()
                            .build(),
                     ThreadLocalContext.getPrincipal().getDetailedUserId(),
                     true,
                     false,
                     true,
                     true,
                     false
                 )
                 .getCluster();
      auditAction(cluster, new UpdateClusterAction(toolbox, updateType, cluster, null, ThreadLocalContext.getPrincipal().getDetailedUserId(), null));
      return toReturn;
    } else {
      // Workflow path. These checks reject, in order: an update type the diff cannot use, a state
      // that cannot move to CLUSTER_UPDATE_REQUEST_RECEIVED, a total ICU above the account limit,
      // and a cluster the model says is not updatable.
      assertUpdateTypeSupported(updateDetails, updateType);
      assertValidClusterStateChange(originalCluster, State.CLUSTER_UPDATE_REQUEST_RECEIVED);
      assertICULimitNotExceeded(account, cluster);
      cluster.validateClusterInUpdatableState(toolbox);

      // Left holds the old values and right the new values of only the fields that changed, both
      // nested like the cluster JSON.
      final Pair<Map<String, Object>, Map<String, Object>> parameters = getParameters(originalCluster, cluster);

      // Any previous update state is cleared, and the proposed nodes version is set to the
      // clear-field marker, so the new update starts from the recorded parameters alone.
      final Info.Builder infoBuilder =
          cluster.getInfoBuilder()
                 .withKey(cluster.key())
                 .withEntityId(cluster.getClusterId())
                 .withEntityType(EntityType.CLUSTER)
                 .withThreadLocalContext()
                 .withState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                 .withDesiredState(State.CLUSTER_UPDATED)
                 .withUpdateType(updateType)
                 .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
                 .withUpdateState(
                     UpdateState.builder()
                                .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                                .modifiedParameters(parameters.getRight())
                                .originalParameters(parameters.getLeft())
                                .supportedTypes(getSupportedUpdateTypes(updateDetails, updateType))
                                .build()
                 )
                 .clearExistingUpdateState();

      final ClusterWithExtendedInfo extendedCluster =
          toolbox.getClusterDataManager()
                 .updateWithInfo(
                     cluster,
                     infoBuilder.build(),
                     ThreadLocalContext.getPrincipal().getDetailedUserId(),
                     true,
                     false,
                     false,
                     false,
                     true
                 );

      auditAction(cluster, new UpdateClusterAction(toolbox, updateType, cluster, null, ThreadLocalContext.getPrincipal().getDetailedUserId(), null));
      clearNotifications(cluster.key());
      addInfoNotification(cluster.key(), "Cluster update requested");
      queueProcessNotice(extendedCluster.getExtendedInfo().getInfo());
      return extendedCluster.getCluster();
    }
  }

  /**
   * Loads the cluster by id and deletes it through the overload below.
   */
  public void delete(@NotNull String clusterId)
  {
    delete(clusterDataManager.get(clusterId));
  }

  /**
   * A null deletionProtection counts as off, because BooleanUtils.isTrue treats null as false. No
   * state-transition check is made, so deletion can be requested from any state.
   */
  public void delete(@NotNull Cluster cluster)
  {
    if (BooleanUtils.isTrue(cluster.isDeletionProtection())) {
      throw new ISE("Deletion protection is enabled");
    }

    // The delete state is inserted inside the notice manager's clearing call, which receives the
    // insert as a supplier together with the cluster id. The notification cutoff is set to now.
    final Info info = toolbox.getNoticeManager().clearNoticesForEntityId(
        cluster.getClusterId(),
        () -> toolbox.getEntityStateDataManager().insert(
            cluster,
            cluster.getInfoBuilder()
                   .withKey(cluster.key())
                   .withEntityId(cluster.getClusterId())
                   .withEntityType(EntityType.CLUSTER)
                   .withThreadLocalContext()
                   .withState(State.CLUSTER_DELETE_REQUEST_RECEIVED)
                   .withDesiredState(State.CLUSTER_DELETED)
                   .withNotificationCutoff(DateTime.now())
                   .build()
        )
    );

    auditAction(cluster, new DeleteClusterAction(toolbox, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster deletion requested");
    queueProcessNotice(info);
  }

  /**
   * Start goes through the state-transition and ICU checks before validating the stored cluster.
   * The returned cluster is the one loaded before the state change, not a reloaded copy.
   */
  public Cluster start(String clusterId)
  {
    final Cluster cluster = clusterDataManager.get(clusterId);
    final Account account = accountDataManager.get(cluster.getAccountId());
    assertValidClusterStateChange(cluster, State.CLUSTER_START_REQUEST_RECEIVED);
    assertICULimitNotExceeded(account, cluster);

    cluster.validate(accountDataManager.get(cluster.getAccountId()), toolbox, false);

    final Info info = toolbox.getEntityStateDataManager().insert(
        cluster,
        cluster.getInfoBuilder()
               .withKey(cluster.key())
               .withEntityId(cluster.getClusterId())
               .withEntityType(EntityType.CLUSTER)
               .withThreadLocalContext()
               .withState(State.CLUSTER_START_REQUEST_RECEIVED)
               .withDesiredState(State.CLUSTER_STARTED)
               .build()
    );

    auditAction(cluster, new StartClusterAction(toolbox, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster start requested");
    queueProcessNotice(info);
    return cluster;
  }

  /**
   * Only stop protection is checked here; null stop protection counts as off. The state insert
   * runs inside the notice manager's clearing call, as in delete.
   */
  public Cluster stop(String clusterId)
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(clusterId);
    if (BooleanUtils.isTrue(cluster.isStopProtection())) {
      throw new ISE("Stop protection is enabled");
    }

    final Info info = toolbox.getNoticeManager().clearNoticesForEntityId(
        clusterId,
        () -> toolbox.getEntityStateDataManager().insert(
            cluster,
            cluster.getInfoBuilder()
                   .withKey(cluster.key())
                   .withEntityId(cluster.getClusterId())
                   .withEntityType(EntityType.CLUSTER)
                   .withThreadLocalContext()
                   .withState(State.CLUSTER_STOP_REQUEST_RECEIVED)
                   .withDesiredState(State.CLUSTER_STOPPED)
                   .build())
    );

    auditAction(cluster, new StopClusterAction(toolbox, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster stop requested");
    queueProcessNotice(info);
    return cluster;
  }

  /**
   * Pause shares the stop request state but targets CLUSTER_PAUSED. Stop protection is checked
   * first, so a protected cluster is rejected even when the feature flag below would turn the
   * pause into a stop.
   */
  public Cluster pause(String clusterId)
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(clusterId);
    if (BooleanUtils.isTrue(cluster.isStopProtection())) {
      throw new ISE("Stop protection is enabled");
    } else if (io.imply.cloud.model.FeatureFlag.enabledForCluster(cluster, FeatureFlags.USE_LOCAL_STORAGE, toolbox.getRefreshableConstants())) {
      return stop(clusterId);
    }

    final Info info = toolbox.getNoticeManager().clearNoticesForEntityId(
        clusterId,
        () -> toolbox.getEntityStateDataManager().insert(
            cluster,
            cluster.getInfoBuilder()
                   .withKey(cluster.key())
                   .withEntityId(cluster.getClusterId())
                   .withEntityType(EntityType.CLUSTER)
                   .withThreadLocalContext()
                   .withState(State.CLUSTER_STOP_REQUEST_RECEIVED)
                   .withDesiredState(State.CLUSTER_PAUSED)
                   .build()
        )
    );

    auditAction(cluster, new PauseClusterAction(toolbox, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster pause requested");
    queueProcessNotice(info);
    return cluster;
  }

  /**
   * Restart is stored as an update with no parameter changes. The info state is
   * CLUSTER_RESTART_REQUEST_RECEIVED, but the update state's current state is
   * CLUSTER_UPDATE_REQUEST_RECEIVED and the desired state is CLUSTER_UPDATED.
   */
  public Cluster restart(String clusterId, UpdateType updateType)
  {
    final Cluster cluster = clusterDataManager.get(clusterId);
    assertValidClusterStateChange(cluster, State.CLUSTER_RESTART_REQUEST_RECEIVED);

    // HARD is always offered. ROLLING is offered only when the update helper says the cluster can
    // roll, so a ROLLING restart of such a cluster fails with UpdateTypeNotSupportedException.
    final List<UpdateDetails> possibleUpdateTypes = new ArrayList<>();
    possibleUpdateTypes.add(UpdateDetails.hard(10));
    if (toolbox.getClusterUpdateHelper().canSupportRollingUpdates(cluster)) {
      possibleUpdateTypes.add(UpdateDetails.rolling(30));
    }
    assertUpdateTypeSupported(possibleUpdateTypes, updateType);

    final Info.Builder updateInfoBuilder = cluster.getInfoBuilder()
                                                  .withKey(cluster.key())
                                                  .withEntityId(cluster.getClusterId())
                                                  .withEntityType(EntityType.CLUSTER)
                                                  .withThreadLocalContext()
                                                  .withState(State.CLUSTER_RESTART_REQUEST_RECEIVED)
                                                  .withDesiredState(State.CLUSTER_UPDATED)
                                                  .withUpdateType(updateType)
                                                  .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
                                                  .withUpdateState(
                                                      UpdateState.builder()
                                                                 .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                                                                 .supportedTypes(
                                                                     getSupportedUpdateTypes(
                                                                         possibleUpdateTypes,
                                                                         updateType
                                                                     )
                                                                 )
                                                                 .build()
                                                  )
                                                  .clearExistingUpdateState();

    final ClusterWithExtendedInfo updatedClusterWithInfo =
        toolbox.getClusterDataManager()
               .updateWithInfo(
                   cluster,
                   updateInfoBuilder.build(),
                   ThreadLocalContext.getPrincipal().getDetailedUserId(),
                   true,
                   true,
                   false,
                   false,
                   true
               );

    auditAction(cluster, new RestartClusterAction(toolbox, cluster.getClusterId(), updateType, null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(updatedClusterWithInfo.getCluster().key());
    addInfoNotification(updatedClusterWithInfo.getCluster().key(), "Cluster restart requested");
    queueProcessNotice(updatedClusterWithInfo.getExtendedInfo().getInfo());
    return updatedClusterWithInfo.getCluster();
  }

  /**
   * Resumes a stalled update or rollback, optionally switching update type.
   * assertValidClusterStateChange lets a missing info through, but assertUpdateTypeChangeSupported
   * then rejects it. The desired state is left unset in the new info, and the notification cutoff
   * is moved to now.
   */
  public Cluster retry(String clusterId, UpdateType updateType)
  {
    final Cluster cluster = clusterDataManager.get(clusterId);
    final Info existingInfo = toolbox.getEntityStateDataManager().getOrNull(cluster);

    assertValidClusterStateChange(cluster, State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED);
    assertUpdateTypeChangeSupported(existingInfo, clusterId, updateType);

    final Info.Builder infoBuilder = cluster.getInfoBuilder()
                                            .withKey(cluster.key())
                                            .withEntityId(cluster.getClusterId())
                                            .withEntityType(EntityType.CLUSTER)
                                            .withThreadLocalContext()
                                            .withState(State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED)
                                            .withNotificationCutoff(DateTime.now())
                                            .withUpdateType(updateType);
    final Info info = toolbox.getEntityStateDataManager().insert(cluster, infoBuilder.build());
    // Read from the info returned by insert. A missing update state or a null performingRollback
    // flag both produce the "update" wording.
    final boolean performingRollback = info.getUpdateState() != null && BooleanUtils.isTrue(info.getUpdateState().getPerformingRollback());

    auditAction(cluster, new RetryClusterUpdateAction(toolbox, updateType, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), String.format("Continuing cluster %s", performingRollback ? "rollback" : "update"));
    queueProcessNotice(info);
    return cluster;
  }

  /**
   * Cancels through a notice that this call waits on, so it requires leadership up front rather
   * than relying on queueProcessNotice. Unlike the other requests, it writes no notifications.
   */
  public Cluster cancel(String clusterId, Boolean rollback)
  {
    if (!managerLeader.isLeader()) {
      throw new ISE("Cannot cancel cluster update while not the manager leader");
    }

    final Cluster cluster = clusterDataManager.get(clusterId);
    final Info existingInfo = toolbox.getEntityStateDataManager().getOrNull(cluster);
    // rollback null or true means an automatic rollback is allowed; only an explicit false sets
    // skipAutoRollback. For example, rollback=null gives skipAutoRollback=false.
    final Boolean skipAutoRollback = BooleanUtils.isFalse(rollback);
    // The target state depends on the existing info and the skip flag, and is then checked like
    // any other transition.
    final State cancelState = CancelClusterUpdateAction.getCancelState(existingInfo, skipAutoRollback);

    assertValidClusterStateChange(cluster, cancelState);
    // An in-progress rollback can't be cancelled. The check compares the desired state only, so a
    // cluster heading for CLUSTER_UPDATE_ROLLED_BACK is rejected whatever its current state.
    if (State.CLUSTER_UPDATE_ROLLED_BACK.equals(existingInfo.getDesiredState())) {
      throw new IAE("Cannot cancel update for cluster [%s] while rolling back", clusterId);
    }

    // Audit is written before the cancel notice is queued, so the attempt is recorded even if
    // waiting on the notice fails.
    auditAction(cluster, new CancelClusterUpdateAction(toolbox, cluster.getClusterId(), skipAutoRollback, null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    toolbox.getNoticeManager().queueNoticeAndAwaitCompletion(
        new CancelClusterUpdateAction.CancelClusterUpdateNotice(
            toolbox,
            existingInfo,
            skipAutoRollback
        ), true, 20000L
    );
    return cluster;
  }

  /**
   * Starts a rollback of the current update; a second rollback is refused while the desired state
   * is already CLUSTER_UPDATE_ROLLED_BACK.
   */
  public Cluster rollback(String clusterId, UpdateType updateType)
  {
    final Cluster cluster = clusterDataManager.get(clusterId);
    final Info existingInfo = toolbox.getEntityStateDataManager().getOrNull(cluster);

    assertValidClusterStateChange(cluster, State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED);

    if (State.CLUSTER_UPDATE_ROLLED_BACK.equals(existingInfo.getDesiredState())) {
      throw new IAE("Can't initiate a rollback while already performing a rollback for cluster [%s]", clusterId);
    }

    final Info.Builder infoBuilder = cluster.getInfoBuilder()
                                            .withKey(cluster.key())
                                            .withEntityId(cluster.getClusterId())
                                            .withEntityType(EntityType.CLUSTER)
                                            .withThreadLocalContext()
                                            .withState(State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED)
                                            .withDesiredState(State.CLUSTER_UPDATE_ROLLED_BACK);

    // A null updateType skips the type-change checks and leaves the update type out of the new
    // info.
    if (updateType != null) {
      assertUpdateTypeChangeSupported(existingInfo, clusterId, updateType);
      infoBuilder.withUpdateType(updateType);
    }

    final Info info = toolbox.getEntityStateDataManager().insert(cluster, infoBuilder.build());

    auditAction(cluster, new RollbackClusterUpdateAction(toolbox, updateType, cluster.getClusterId(), null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
    clearNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster rollback requested");
    queueProcessNotice(info);
    return cluster;
  }

  /**
   * Jumps a rolling update forward by marking earlier pending stages complete. Both rejections at
   * the top happen before any data is loaded.
   */
  public void skipToStage(String clusterId, Integer stageNumber)
  {
    if (stageNumber == null) {
      throw new IAE("stageNumber cannot be null");
    } else if (!managerLeader.isLeader()) {
      throw new ISE("Cannot skip update stage while not the manager leader");
    }

    final Cluster cluster = clusterDataManager.get(clusterId);
    final Info info = toolbox.getEntityStateDataManager().getOrNull(cluster);

    // The cluster must be creating, starting or updating and must have a non-empty pending stage
    // queue. The first pending stage is taken as the current one.
    if (!info.getState().isCreatingStartingOrUpdating()) {
      throw new IAE("Cluster [%s] is not in an updating state", info.getEntityId());
    } else if (info.getUpdateState() == null || info.getUpdateState().getPendingRollingStages() == null ||
               info.getUpdateState().getPendingRollingStages().isEmpty()) {
      throw new IAE("Cluster [%s] is not executing update stages", info.getEntityId());
    } else {
      final int currentStageNumber = info.getUpdateState().getPendingRollingStages().getFirst().getStageNumber();
      // Only forward jumps are allowed. With pending stages 3,4,5, a request for 3 or lower fails,
      // while 4 or 5 are accepted.
      if (stageNumber <= currentStageNumber) {
        throw new IAE( "stageNumber [%d] must be higher than current stage [%d]", stageNumber, currentStageNumber);
      }

      final Deque<Stage> pendingStages = info.getUpdateState().getPendingRollingStages();
      // A null completed-stage queue is replaced with an empty one so the moved stages have
      // somewhere to go.
      final Deque<Stage> completedStages = info.getUpdateState().getCompletedRollingStages() == null ? new ArrayDeque<>() : info.getUpdateState()
                                                                                                                               .getCompletedRollingStages();
      // Move every stage before the requested one to the completed stages
      Stage stage;
      // Pops from the head while stage numbers are below the target; e.g. pending 3,4,5,6 with
      // target 5 moves 3 and 4 to completed and leaves 5,6. A target above every stage empties the
      // pending queue.
      while ((stage = pendingStages.peek()) != null && stage.getStageNumber() < stageNumber) {
        // Only BaseStage instances get a completion time; other Stage types are moved without one.
        if (stage instanceof BaseStage baseStage) {
          baseStage.setCompletionTime(DateTime.now());
        }
        completedStages.add(stage);
        pendingStages.removeFirst();
      }

      // Writes a new update state built from the old one with the adjusted queues, and with timers
      // and counters cleared so the new current stage starts fresh. No process notice is queued
      // and existing notifications are kept.
      toolbox.getEntityStateDataManager()
             .insert(
                 info,
                 Info.builder()
                     .withUpdateState(
                         UpdateState.builder(info.getUpdateState())
                                    .pendingRollingStages(pendingStages)
                                    .completedRollingStages(completedStages)
                                    .clearTimerAndCounters()
                                    .build()
                     )
                     .build()
             );

      auditAction(cluster, new SkipToClusterUpdateStageAction(toolbox, cluster.getClusterId(), stageNumber, null, ThreadLocalContext.getPrincipal().getDetailedUserId()));
      addInfoNotification(cluster.key(), String.format("Skipped to update stage [%d]", stageNumber));
    }
  }

  /**
   * Tags the thread context as a describe action, then builds the cluster with its extended info
   * through DescribeClusterHelper.
   */
  public ClusterWithExtendedInfo getExtended(@NotNull String clusterId)
  {
    ThreadLocalContext.setNoticeOrActionClass(DescribeClusterAction.class);
    return DescribeClusterHelper.describeCluster(toolbox, clusterId, true);
  }

  public Cluster get(@NotNull String clusterId)
  {
    ThreadLocalContext.setNoticeOrActionClass(DescribeClusterAction.class);
    return clusterDataManager.get(clusterId);
  }

  /**
   * Each cluster from the account listing is described again by id through getExtended, so one
   * lookup is made per cluster. Clusters deleted recently are included, per SHOW_RECENT.
   */
  public List<ClusterWithExtendedInfo> listExtended(@NotNull String accountId)
  {
    ThreadLocalContext.setNoticeOrActionClass(DescribeClustersAction.class);
    return clusterDataManager.getAllWithAccountId(accountId, DeletedVisibility.SHOW_RECENT)
                             .stream()
                             .map(cluster -> getExtended(cluster.getClusterId()))
                             .collect(Collectors.toList());
  }

  /**
   * Same listing as listExtended without extended info. The result is a new mutable ArrayList.
   */
  public List<Cluster> list(@NotNull String accountId)
  {
    ThreadLocalContext.setNoticeOrActionClass(DescribeClustersAction.class);
    return new ArrayList<>(clusterDataManager.getAllWithAccountId(accountId, DeletedVisibility.SHOW_RECENT));
  }

  /**
   * Scans every stored version of the cluster and returns the first whose version equals
   * resourceVersion. Integer.equals compares values, so boxed numbers match correctly. If no
   * version matches, ObjectNotFoundException is thrown naming the id and version.
   */
  public Cluster getVersion(@NotNull String clusterId, @NotNull Integer resourceVersion)
  {
    return clusterDataManager.getAllVersions(clusterId, DeletedVisibility.SHOW_RECENT)
                             .stream()
                             .filter(cluster -> cluster.getVersion().equals(resourceVersion))
                             .findFirst()
                             .orElseThrow(() ->
                                              new ObjectNotFoundException(
                                                  "Cluster [%s] resource version [%s] was not found",
                                                  clusterId,
                                                  resourceVersion
                                              )
                             );
  }

  /**
   * An explicit implyVersion must be known, or IAE is thrown; without one, the first version the
   * helper lists as supported for the account is used.
   */
  private ImplyVersion getImplyVersion(Cluster cluster)
  {
    if (cluster.getImplyVersion() != null) {
      return getClusterImplyVersion(cluster);
    } else {
      return getCurrentImplyVersion(cluster);
    }
  }

  /**
   * Looks the cluster's implyVersion up among general and account-specific versions. Empty means
   * the lookup returned null.
   */
  private Optional<ImplyVersion> maybeGetClusterImplyVersion(Cluster cluster)
  {
    final ImplyVersion implyVersion = toolbox.getImplyVersionHelper().lookupImplyVersionIncludingAccountVersions(
        cluster.getImplyVersion(),
        cluster.getAccountId(),
        toolbox.getClusterDataManager()
    );

    return Optional.ofNullable(implyVersion);
  }

  private ImplyVersion getClusterImplyVersion(Cluster cluster)
  {
    return maybeGetClusterImplyVersion(cluster).orElseThrow(
        () -> new IAE("Unsupported implyVersion [%s]", cluster.getImplyVersion())
    );
  }

  /**
   * Takes the first element of the helper's supported list; which version that is depends on the
   * list's order. An empty list throws IAE.
   */
  private ImplyVersion getCurrentImplyVersion(Cluster cluster)
  {
    return toolbox.getImplyVersionHelper()
                  .getSupportedImplyVersionsIncludingAccountVersions(
                      cluster.getAccountId(),
                      toolbox.getClusterDataManager()
                  )
                  .stream()
                  .findFirst()
                  .orElseThrow(() -> new IAE("No valid implyVersion found"));
  }

  /**
   * For example, HARD with details [ROLLING, HARD] gives [HARD], while ROLLING with the same
   * details gives [ROLLING, HARD].
   */
  private List<UpdateType> getSupportedUpdateTypes(List<UpdateDetails> updateDetails, UpdateType updateType)
  {
    return UpdateType.HARD.equals(updateType)
           ? ImmutableList.of(UpdateType.HARD)
           : updateDetails.stream().map(UpdateDetails::getType).collect(Collectors.toList());
  }

  /**
   * The helper totals the account's usage with this cluster as proposed, and the account decides
   * whether that total exceeds its limit. The error reports the configured limit, not the computed
   * total.
   */
  private void assertICULimitNotExceeded(Account account, Cluster cluster)
  {
    final int proposedTotalMICU =
        toolbox.getClusterUpdateHelper().getTotalMICU(account.getAccountId(), cluster);
    if (account.isValueExceedingIcuLimit(proposedTotalMICU)) {
      throw new IAE("ICU limit of [%d] would be exceeded", account.getIcuLimit());
    }
  }

  /**
   * The account's state info must exist and map to the external CREATED state; otherwise ISE is
   * thrown.
   */
  private void assertValidAccountState(Account account)
  {
    final Info accountInfo = toolbox.getEntityStateDataManager().get(account);
    if (!State.CREATED.equals(accountInfo.getState().getExternalState(null))) {
      throw new ISE("Account [%s] is not created", account.getAccountId());
    }
  }

  /**
   * A cluster with no state info passes. Otherwise the current state must be listed among the
   * target state's valid previous states, and the error names both as external states.
   */
  private void assertValidClusterStateChange(Cluster cluster, State state)
  {
    final Info info = toolbox.getEntityStateDataManager().getOrNull(cluster);
    if (info != null && !state.getValidPreviousStates().contains(info.getState())) {
      throw new ISE(
          "Cluster [%s] cannot transition from [%s] to [%s]",
          cluster.getClusterId(),
          info.getState().getExternalState(null),
          state.getExternalState(null)
      );
    }
  }

  /**
   * Throws on the first UNSUPPORTED detail found, naming its display text; an empty list passes.
   */
  private void assertUpdateSupported(List<UpdateDetails> updateDetails)
  {
    updateDetails.stream()
                 .filter(detail -> UpdateType.UNSUPPORTED.equals(detail.getType()))
                 .findAny()
                 .ifPresent(detail -> {
                   throw new IAE("Unsupported update parameters [%s]", detail.getDisplayText());
                 });
  }

  /**
   * At least one detail must carry the requested type. An empty list therefore always throws
   * UpdateTypeNotSupportedException.
   */
  private void assertUpdateTypeSupported(List<UpdateDetails> updateDetails, UpdateType updateType)
  {
    updateDetails.stream()
                 .filter(detail -> updateType.equals(detail.getType()))
                 .findAny()
                 .orElseThrow(() -> new UpdateTypeNotSupportedException(updateType));
  }

  /**
   * Guards retry and rollback type changes. A missing info, update state, supported-type list or
   * current type throws ISE. The requested type must be among the stored supported types.
   * Switching from HARD to ROLLING is refused even when ROLLING is listed; for example, existing
   * HARD with a ROLLING request throws IAE.
   */
  private void assertUpdateTypeChangeSupported(Info existingInfo, String clusterId, UpdateType updateType)
  {
    if (existingInfo == null ||
        existingInfo.getUpdateState() == null ||
        existingInfo.getUpdateState().getSupportedTypes() == null ||
        existingInfo.getUpdateType() == null) {
      throw new ISE("Can't retrieve update state for cluster [%s]", clusterId);
    } else if (!existingInfo.getUpdateState().getSupportedTypes().contains(updateType)) {
      throw new IAE("[%s] is not a supported updateType for the current update", updateType);
    } else if (UpdateType.HARD.equals(existingInfo.getUpdateType()) && UpdateType.ROLLING.equals(updateType)) {
      throw new IAE("Can't transition from a HARD to a ROLLING updateType");
    }
  }

  /**
   * Removes every notification stored under this entity key.
   */
  private void clearNotifications(String entityKey)
  {
    toolbox.getNotificationDataManager().deleteNotificationsWithEntityKey(entityKey);
  }

  /**
   * Stores a MANAGER-sourced INFO notification with no second text field, keyed by entity key.
   */
  private void addInfoNotification(String entityKey, String message)
  {
    toolbox.getNotificationDataManager().insert(
        Notification.of(message, null, Notification.Level.INFO, Notification.Source.MANAGER, entityKey)
    );
  }

  /**
   * On non-leader nodes nothing is queued; the request exists only as the state already written.
   */
  private void queueProcessNotice(Info info)
  {
    if (managerLeader.isLeader()) {
      toolbox.getNoticeManager().queueProcessNotice(info);
    }
  }

  /**
   * Flattens both clusters to dotted-key maps, keeps only keys present in both with different
   * values, and nests the results again. Non-updatable fields, version and implyVersionFull are
   * removed first, so they never show up as changes. Keys present on only one side are dropped.
   * For example, a.b=1,a.c=2 against a.b=1,a.c=3 yields {a:{c:2}} and {a:{c:3}}.
   */
  private Pair<Map<String, Object>, Map<String, Object>> getParameters(Cluster originalCluster, Cluster updatedCluster)
  {
    JSON json = new JSON(toolbox.getObjectMapper());
    final JacksonJsonCore jacksonJsonCore = new JacksonJsonCore();
    Map<String, Object> originalFlat = new JsonFlattener(
        jacksonJsonCore,
        json.toJson(
            originalCluster.cloner()
                           .withoutNonUpdatableFields()
                           .withVersion(null)
                           .withImplyVersionFull(null)
                           .build()
        )
    )
        .flattenAsMap();
    Map<String, Object> updatedFlat = new JsonFlattener(
        jacksonJsonCore,
        json.toJson(updatedCluster.cloner()
                                  .withoutNonUpdatableFields()
                                  .withVersion(null)
                                  .withImplyVersionFull(null)
                                  .build())
    )
        .flattenAsMap();
    // entriesDiffering excludes keys found only in the original or only in the updated map.
    MapDifference<String, Object> flatDiff = Maps.difference(originalFlat, updatedFlat);
    Map<String, Object> originalParameters = flatDiff.entriesDiffering()
                                                     .entrySet()
                                                     .stream()
                                                     .map(e -> new AbstractMap.SimpleEntry<>(
                                                         e.getKey(),
                                                         e.getValue().leftValue()
                                                     ))
                                                     .collect(Collectors.toMap(
                                                         Map.Entry::getKey,
                                                         Map.Entry::getValue
                                                     ));
    Map<String, Object> modifiedParameters = flatDiff.entriesDiffering()
                                                     .entrySet()
                                                     .stream()
                                                     .map(e -> new AbstractMap.SimpleEntry<>(
                                                         e.getKey(),
                                                         e.getValue().rightValue()
                                                     ))
                                                     .collect(Collectors.toMap(
                                                         Map.Entry::getKey,
                                                         Map.Entry::getValue
                                                     ));

    originalParameters =
        new JsonUnflattener(jacksonJsonCore, json.toJson(originalParameters)).unflattenAsMap();
    modifiedParameters =
        new JsonUnflattener(jacksonJsonCore, json.toJson(modifiedParameters)).unflattenAsMap();

    // A top-level "type" key is removed from both results after unflattening.
    originalParameters.remove("type");
    modifiedParameters.remove("type");

    return new ImmutablePair<>(originalParameters, modifiedParameters);
  }

  /**
   * The user and request id come from the thread-local context, so this must run on the request
   * thread. The action is recorded by simple class name and toString text, timestamped now.
   */
  private void auditAction(Cluster cluster, Action action) {
    auditDataManager.insert(
        new AuditEntry(
          ThreadLocalContext.getPrincipal().getDetailedUserId(),
          cluster.getAccountId(),
          ThreadLocalContext.getRequestId(),
          action.getClass().getSimpleName(),
          action.toString(),
          DateTime.now()
        )
    );
  }

  /**
   * Raised when a requested update type is not among the types the change allows; restart and the
   * replace workflow throw it.
   */
  public static final class UpdateTypeNotSupportedException extends IAE
  {
    private static final String TEXT = "Invalid updateType [%s] for this changeset";

    public UpdateTypeNotSupportedException(UpdateType type)
    {
      super(TEXT, type);
    }
  }
}
