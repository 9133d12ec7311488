/*
 * Turns a proposed cluster change into the update choices offered for it, and also builds
 * coordinator dynamic configuration JSON and account-wide capacity totals used around those
 * updates. Each diff entry point first checks whether anything beyond bookkeeping fields changed.
 * If so, a getSupportedUpdatesFor... method walks the changed fields and appends one set of
 * candidate UpdateDetails per change to a shared list. getUpdateOptions then folds that list into
 * a rolling option, a hard option or both, or into a single UNSUPPORTED or NO_CHANGE entry.
 * Whether rolling is offered for most changes depends on the previous cluster having more than one
 * master node. Many of the later methods throw UnsupportedOperationException here and only do work
 * in a subclass that overrides them.
 */
package io.imply.cloud.manager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.Pivot;
import io.imply.cloud.model.PlanUpdateState;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.model.User;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.DiffResultHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import lombok.RequiredArgsConstructor;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;

@RequiredArgsConstructor(onConstructor_ = @Inject)
public class ClusterUpdateHelper
{
  private static final Logger log = new Logger(ClusterUpdateHelper.class);

  private final ClusterDataManager clusterDataManager;
  /**
   * Used to read a cluster's lifecycle state, both for MICU totals and for the data-volume
   * encryption check.
   */
  protected final EntityStateDataManager entityStateDataManager;
  /**
   * Read only to decide whether hard update times are reported as Integer.MAX_VALUE.
   */
  private final ApplicationConfig applicationConfig;
  /**
   * Parses and writes coordinator dynamic configuration as a generic Map<String, Object>, so keys
   * this class does not touch pass through unchanged.
   */
  private final ObjectMapper objectMapper;
  /**
   * Passed to feature-flag lookups and to Cluster.lookupComparableImplyVersion.
   */
  protected final RefreshableConstants refreshableConstants;
  /**
   * Resolves instance types, with their MICU values, per cluster and node type for getTotalMICU.
   */
  protected final InstanceTypeHelper instanceTypeHelper;

  /**
   * Builds a one-element immutable set so that an unsupported change fits the list-of-sets shape
   * the getSupportedUpdates methods fill. getUpdateOptions returns such an entry on its own,
   * dropping every other option.
   */
  public static Set<UpdateDetails> buildUnsupportedUpdate(String displayText)
  {
    return ImmutableSet.of(new UpdateDetails(UpdateType.UNSUPPORTED, null, displayText));
  }

  /**
   * Like an UNSUPPORTED entry, a NO_CHANGE entry ends getUpdateOptions at once and becomes the
   * only option returned.
   */
  public static Set<UpdateDetails> buildNoChangeUpdate()
  {
    return ImmutableSet.of(new UpdateDetails(UpdateType.NO_CHANGE, null));
  }

  public List<UpdateDetails> getUpdateDetailsForClusterDiff(
      Cluster diff,
      Cluster previousCluster
  )
  {
    log.info("Generating update details for cluster diff [%s] previousCluster [%s]", diff, previousCluster);

    List<Set<UpdateDetails>> updateDetailsList = new ArrayList<>();
    // The diff is cloned with version, timestamps, author fields and comments cleared. Only if
    // something else remains does a real update get evaluated, so a diff that only bumps
    // bookkeeping fields is reported as NO_CHANGE.
    if (diff != null &&
        !diff.cloner()
             .withVersion(null)
             .withCreated(null)
             .withLastModified(null)
             .withCreatedBy(null)
             .withModifiedBy(null)
             .withComments(null)
             .build()
             .isEmpty()) {

      getSupportedUpdatesForClusterDiff(diff, previousCluster, updateDetailsList);
    } else {
      updateDetailsList.add(buildNoChangeUpdate());
    }

    // A non-empty diff whose changed fields match none of the checks in
    // getSupportedUpdatesForClusterDiff adds nothing. It still gets a hard update of 30 minutes so
    // that a real change is never reported as needing nothing.
    if (updateDetailsList.isEmpty()) {
      log.warn("Unhandled cluster configuration changes [%s]", diff);
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }

    // Passes both clusters on so getUpdateOptions can add the Imply version note; clusterHasNodes
    // is always true on this path.
    return getUpdateOptions(updateDetailsList, diff, previousCluster, true);
  }

  public List<UpdateDetails> getUpdateDetailsForClusterDiff(DiffResult<Cluster> diffs)
  {
    log.info("Generating update details for cluster diffs: %s", diffs);

    List<Set<UpdateDetails>> updateDetailsList = new ArrayList<>();
    // The DiffResult variant hands only the version and comments field names to
    // DiffResultHelper.isEmpty. The Cluster overload also clears created, lastModified, createdBy
    // and modifiedBy before its own emptiness check.
    if (diffs == null || DiffResultHelper.isEmpty(diffs, "version", "comments")) {
      updateDetailsList.add(buildNoChangeUpdate());

      return getUpdateOptions(updateDetailsList, null, null, true);
    }

    // Field names are matched as strings, so the estimates here must be kept in step with the
    // Cluster overload of getSupportedUpdatesForClusterDiff by hand.
    getSupportedUpdatesForClusterDiff(diffs, updateDetailsList);

    if (updateDetailsList.isEmpty()) {
      log.warn("Unhandled cluster configuration changes: %s", diffs);
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }

    // The right side is the proposed cluster and the left side the previous one, matching the diff
    // and previousCluster parameters of getUpdateOptions.
    return getUpdateOptions(updateDetailsList, diffs.getRight(), diffs.getLeft(), true);
  }

  public List<UpdateDetails> getUpdateDetailsForClusterNodesDiff(
      ClusterNodes diff,
      ClusterNodes previousClusterNodes
  )
  {
    log.info(
        "Generating update details for clusterNodes diff [%s] previousClusterNodes [%s]",
        diff,
        previousClusterNodes
    );

    List<Set<UpdateDetails>> updateDetailsList = new ArrayList<>();
    // Only version, lastModified and modifiedBy are cleared before the emptiness test, a shorter
    // list than for a Cluster diff.
    if (diff != null &&
        !diff.cloner()
             .withVersion(null)
             .withLastModified(null)
             .withModifiedBy(null)
             .build()
             .isEmpty()) {

      // The owning cluster is loaded only when there is a real change, which requires
      // previousClusterNodes to be non-null on that path. In this class the call that follows
      // throws UnsupportedOperationException unless a subclass overrides it.
      final Cluster cluster = clusterDataManager.get(previousClusterNodes.getClusterId());
      getSupportedUpdatesForClusterNodesDiff(diff, previousClusterNodes, cluster, updateDetailsList);
    } else {
      updateDetailsList.add(ImmutableSet.of(new UpdateDetails(UpdateType.NO_CHANGE, null)));
    }

    // Null clusters are passed, so the Imply version upgrade note in getUpdateOptions never
    // appears for node-only changes.
    return getUpdateOptions(updateDetailsList, null, null, true);
  }

  public int getTotalMICU(String accountId, Cluster proposedCluster)
  {
    // Drops the stored copy of the proposed cluster by clusterId so it is not counted twice when
    // it is added explicitly below. A proposed cluster with no id excludes nothing.
    List<Cluster> existingClustersWithoutProposed = new ArrayList<>(
        clusterDataManager.getAllWithAccountId(accountId)
                          .stream()
                          .filter(
                              x -> proposedCluster == null ||
                                   proposedCluster.getClusterId() == null ||
                                   !proposedCluster.getClusterId().equals(x.getClusterId())
                          )
                          .collect(Collectors.toList())
        );

    List<Cluster> includedClusters = new ArrayList<>();
    for (Cluster cluster : existingClustersWithoutProposed) {
      // getOrNull is used so clusters with no recorded state are skipped rather than failing. Only
      // running or transitioning clusters count toward the total.
      Info info = entityStateDataManager.getOrNull(cluster);
      if (info != null &&
          info.getState() != null &&
          (info.getState().isRunning() || info.getState().isTransitionState())) {
        includedClusters.add(cluster);
      }
    }

    // The proposed cluster is counted in addition to the running or transitioning existing clusters
    if (proposedCluster != null) {
      includedClusters.add(proposedCluster);
    }

    int totalMICU = 0;
    for (Cluster cluster : includedClusters) {
      // Takes the first instance type whose name matches the cluster's master type; a missing type
      // or one without MICU aborts the whole total with an ISE.
      InstanceType masterInstanceType = instanceTypeHelper.lookupInstanceTypes(
          cluster,
          ImplyNodeType.MASTER,
          x -> x.getInstanceType().equals(cluster.getMasterInstanceType())
      ).stream().findFirst().orElse(null);
      InstanceType queryInstanceType = instanceTypeHelper.lookupInstanceTypes(
          cluster,
          ImplyNodeType.QUERY,
          x -> x.getInstanceType().equals(cluster.getQueryInstanceType())
      ).stream().findFirst().orElse(null);

      if (masterInstanceType == null || masterInstanceType.getMICU() == null) {
        throw new ISE(
            "Could not retrieve MICU data for master [%s]",
            cluster.getMasterInstanceType()
        );
      }

      if (queryInstanceType == null || queryInstanceType.getMICU() == null) {
        throw new ISE(
            "Could not retrieve MICU data for query [%s]",
            cluster.getQueryInstanceType()
        );
      }

      // Example: 3 masters at MICU 2 and 2 query nodes at MICU 4 give 6 + 8 = 14. A data tier of 5
      // nodes at MICU 3 then adds 15 in the loop below, for 29 for that cluster.
      totalMICU += cluster.getMasterInstanceCount()
                          .intValue() * masterInstanceType.getMICU()
                                                          .intValue() + cluster.getQueryInstanceCount()
                                                                               .intValue() * queryInstanceType.getMICU()
                                                                                                              .intValue();

      // Every data tier counts, including tiers with an instance count of zero, which contribute
      // nothing but still need a resolvable instance type.
      for (InstanceTier tier : cluster.getDataInstanceTiers().values()) {
        InstanceType dataInstanceType = instanceTypeHelper.lookupInstanceTypes(
            cluster,
            ImplyNodeType.DATA,
            x -> x.getInstanceType().equals(tier.getInstanceType())
        ).stream().findFirst().orElse(null);
        if (dataInstanceType == null || dataInstanceType.getMICU() == null) {
          throw new ISE(
              "Could not retrieve MICU data for data [%s]",
              tier.getInstanceType()
          );
        }
        totalMICU += tier.getInstanceCount().intValue() * dataInstanceType.getMICU().intValue();
      }
    }

    return totalMICU;
  }


  public String generateModifiedCoordinatorDynamicConfiguration(
      @Nullable String originalCoordinatorDynamicConfiguration,
      int maxSegmentsToMove,
      int replicationThrottleLimit
  )
  {
    // Returns null both here and when parsing fails below, so callers must treat null as leaving
    // the configuration unchanged.
    if (originalCoordinatorDynamicConfiguration == null) {
      return null;
    }
    try {
      Map<String, Object> configAsMap = objectMapper.readValue(
          originalCoordinatorDynamicConfiguration,
          new TypeReference<Map<String, Object>>(){}
      );

      // Allow for faster segment movement
      Object myMaxSegmentsToMove = configAsMap.get("maxSegmentsToMove");
      // Values are only raised, never lowered. With maxSegmentsToMove at 100 and an argument of
      // 500 the result is 500, while an existing 1000 stays 1000. A value stored as a non-number
      // is left untouched.
      if (myMaxSegmentsToMove == null ||
          (myMaxSegmentsToMove instanceof Number && ((Number) myMaxSegmentsToMove).longValue() < maxSegmentsToMove)) {
        configAsMap.put("maxSegmentsToMove", maxSegmentsToMove);
      }

      // Allow for faster segment replication
      Object myReplicationThrottleLimit = configAsMap.get("replicationThrottleLimit");
      // Same raise-only rule as above, applied to replicationThrottleLimit.
      if (myReplicationThrottleLimit == null ||
          (myReplicationThrottleLimit instanceof Number &&
           ((Number) myReplicationThrottleLimit).longValue() < replicationThrottleLimit)) {
        configAsMap.put("replicationThrottleLimit", replicationThrottleLimit);
      }

      // Cap maxSegmentsInNodeLoadingQueue for the duration of the update
      configAsMap.put("maxSegmentsInNodeLoadingQueue", 500);
      // Written from the full parsed map, so every other key in the original configuration is
      // preserved.
      return objectMapper.writeValueAsString(configAsMap);
    }
    catch (IOException e) {
      log.warn(
          e,
          "Failed to deserialize coordinator dynamic configuration; continuing without adjusting maxSegmentsToMove, replicationThrottleLimit, or maxSegmentsInNodeLoadingQueue"
      );
      return null;
    }
  }

  public String generateModifiedCoordinatorDynamicConfigurationForSurgeUpdates(
      @Nullable String originalCoordinatorDynamicConfiguration,
      Set<String> decommissioningNodes
  )
  {
    if (originalCoordinatorDynamicConfiguration == null) {
      // Unlike the rolling-update variant, a missing configuration is an error here, because a
      // surge update cannot proceed without setting decommissioningNodes.
      throw new ISE(
          "Failed to load coordinatorDynamicConfiguration to set decommissioningNodes " +
              "in a surge update, check the coordinator dynamic config or use a regular rolling update"
      );
    }
    try {
      // Any existing decommissioningNodes value in the map is replaced by the given set, copied
      // into a list for serialisation.
      Map<String, Object> configAsMap = objectMapper.readValue(
          originalCoordinatorDynamicConfiguration,
          new TypeReference<Map<String, Object>>()
          {
          }
      );
      // set the nodes that will be decomissioned
      configAsMap.put("decommissioningNodes", new ArrayList<>(decommissioningNodes));
      return objectMapper.writeValueAsString(configAsMap);
    }
    catch (IOException e) {
      throw new ISE(
          "Failed to set decommissioningNodes in a surge update, check the coordinator dynamic config " +
              "or use a regular rolling update"
      );
    }
  }

  public String generateModifiedCoordinatorDynamicConfigurationForCanaryUpdates(Map<String, String> clones)
  {
    try {
      // Starts from an empty map rather than an existing configuration, so the JSON holds only
      // cloneServers and turboLoadingNodes. turboLoadingNodes is the key set of clones, which
      // Jackson writes as a JSON array.
      Map<String, Object> configAsMap = new HashMap<>();
      configAsMap.put("cloneServers", clones);
      configAsMap.put("turboLoadingNodes", clones.keySet());
      return objectMapper.writeValueAsString(configAsMap);
    }
    catch (IOException e) {
      throw new ISE("Failed to set cloneServers in a canary update, check the coordinator dynamic config " +
          "or use a regular rolling update");
    }
  }

  public boolean canSupportRollingUpdates(Cluster cluster)
  {
    // Rolling updates need more than one master: a count of 1 or null gives false, and 3 gives
    // true.
    return cluster != null &&
           cluster.getMasterInstanceCount() != null &&
           cluster.getMasterInstanceCount().intValue() > 1;
  }

  /**
   * Helper method that adds only a hard update option if the given {@code value} is false. Otherwise, the update
   * added will contain both hard and rolling options
   *
   * @param value                        whether rolling updates are possible in addition to hard updates
   * @param updateDetailsList            update options will be populated within this list
   * @param hardEstimatedTimeInMinutes   estimated time in minutes for hard updates
   * @param rollingEstimatedTimeInMinutes estimated time in minutes for rolling updates
   */
  protected void addHardOnlyIfFalseElseBoth(
      boolean value,
      List<Set<UpdateDetails>> updateDetailsList,
      int hardEstimatedTimeInMinutes,
      int rollingEstimatedTimeInMinutes
  )
  {
    if (value) {
      // Rolling can be done if value is true, so both update options should be added
      updateDetailsList.add(
          ImmutableSet.of(
              UpdateDetails.hard(hardEstimatedTimeInMinutes),
              UpdateDetails.rolling(rollingEstimatedTimeInMinutes)
          )
      );
    } else {
      // With a single master only the hard option is offered, carrying text that explains rolling
      // needs multiple masters.
      updateDetailsList.add(
          ImmutableSet.of(
              UpdateDetails.hard(
                  hardEstimatedTimeInMinutes,
                  "This change is only supported as a rolling update for highly "
                  + "available clusters (multiple master nodes)."
              )
          )
      );
    }
  }

  protected void getSupportedUpdatesForClusterDiff(
      Cluster diff,
      Cluster previousCluster,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    // Computed once from the previous cluster, since the master count in the diff may be absent or
    // describe the new state.
    boolean canSupportRollingUpdates = canSupportRollingUpdates(previousCluster);

    // Each immutable identifier that appears in the diff adds its own UNSUPPORTED set.
    // getUpdateOptions returns the first UNSUPPORTED entry it meets, whatever else changed.
    if (diff.getAccountId() != null) {
      updateDetailsList.add(buildUnsupportedUpdate("Account ID cannot be updated."));
    }
    if (diff.getClusterId() != null) {
      updateDetailsList.add(buildUnsupportedUpdate("Cluster ID cannot be updated."));
    }
    if (diff.getClusterNumber() != null) {
      updateDetailsList.add(buildUnsupportedUpdate("Cluster number cannot be updated."));
    }

    if (diff.getConfigServerKey() != null) {
      updateDetailsList.add(buildUnsupportedUpdate("Config server key cannot be updated."));
    }

    // A rolling-only set with 0 minutes never blocks rolling and adds no hard time, so a rename
    // alone yields just a rolling option.
    if (diff.getName() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (diff.getImplyVersionFull() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (diff.getMasterInstanceType() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // Offered as both options whatever the master count, unlike the image, master type and
    // configuration changes nearby.
    if (diff.getQueryInstanceType() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999)));
    }
    // Rolling-only sets do not block a hard update. Alongside a hard-only set such as a TLS
    // change, canDoRolling becomes false and only the hard option is offered.
    if (diff.getQueryInstanceCount() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(15)));
    }
    // Pure instance-count growth in unchanged tiers is rolling-only. Any other tier change offers
    // hard or rolling, regardless of master count.
    if (diff.getDataInstanceTiers() != null) {
      updateDetailsList.add(
          isOnlyInstanceIncrease(diff, previousCluster) ?
              ImmutableSet.of(UpdateDetails.rolling(999)) :
              ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999))
      );
    }
    if (diff.getLogRetentionDays() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (diff.isDeletionProtection() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (diff.isStopProtection() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (diff.getCustomDruidProperties() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (diff.getUserExtensions() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (diff.getExtensionLoadList() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (diff.getCustomFiles() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // An empty deep storage object in the diff skips this hard-or-both set, but a non-null one is
    // still asked for its own options below.
    if (diff.getDeepStorage() != null && !diff.getDeepStorage().isEmpty()) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // Adds an UNSUPPORTED entry unless the cluster is stopped, so a running cluster cannot change
    // encryption at all.
    if (diff.isEncryptDataVolumes() != null) {
      getSupportedUpdatesForEncryptDataVolumes(previousCluster, updateDetailsList);
    }
    if (diff.getFeatureFlags() != null) {
      // Compares the previous flags with the flags in the diff to see whether the change crosses a
      // hard-update requirement.
      getSupportedUpdatesForFeatureFlags(previousCluster.getFeatureFlags(), diff.getFeatureFlags(), updateDetailsList, canSupportRollingUpdates);
    }

    if (diff.getSecurityConfiguration() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // Metadata storage, deep storage and ZooKeeper each compute their own list of option sets,
    // which are appended whole.
    if (diff.getMetadataStorage() != null) {
      updateDetailsList.addAll(
          diff.getMetadataStorage()
              .getSupportedUpdatesForDiff(previousCluster, canSupportRollingUpdates)
      );
    }
    if (diff.getDeepStorage() != null) {
      updateDetailsList.addAll(
          diff.getDeepStorage().getSupportedUpdatesForDiff(canSupportRollingUpdates));
    }
    if (diff.getZooKeeper() != null) {
      updateDetailsList.addAll(diff.getZooKeeper().getSupportedUpdatesForDiff(previousCluster));
    }
    // Cluster metadata changes alone are applied as an instant rolling update.
    if (diff.getMetadata() != null) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (diff.getUserTags() != null) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (diff.isUseTls() != null) {
      // TLS changes cannot be done while services are running
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }
    if (diff.isUseAuthentication() != null) {
      // Auth changes cannot be done while services are running
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }
    // Pivot changes contribute whatever option sets the Pivot model returns for the rolling
    // capability.
    if (diff.getPivot() != null) {
      updateDetailsList.addAll(diff.getPivot().getSupportedUpdatesForDiff(canSupportRollingUpdates));
    }
  }

  protected void getSupportedUpdatesForClusterDiff(
      DiffResult<Cluster> diffs,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    // The left side of the DiffResult is the previous cluster, so the master-count check uses the
    // state before the change.
    boolean canSupportRollingUpdates = canSupportRollingUpdates(diffs.getLeft());

    if (DiffResultHelper.contains(diffs, "accountId")) {
      updateDetailsList.add(buildUnsupportedUpdate("Account ID cannot be updated."));
    }
    if (DiffResultHelper.contains(diffs, "clusterId")) {
      updateDetailsList.add(buildUnsupportedUpdate("Cluster ID cannot be updated."));
    }
    if (DiffResultHelper.contains(diffs, "clusterNumber")) {
      updateDetailsList.add(buildUnsupportedUpdate("Cluster number cannot be updated."));
    }

    if (DiffResultHelper.contains(diffs, "configServerKey")) {
      updateDetailsList.add(buildUnsupportedUpdate("Config server key cannot be updated."));
    }

    if (DiffResultHelper.contains(diffs, "name")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (DiffResultHelper.contains(diffs, "implyVersionFull")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "masterInstanceType")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "queryInstanceType")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999)));
    }
    if (DiffResultHelper.contains(diffs, "queryInstanceCount")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(15)));
    }
    // Passes the proposed cluster first and the previous cluster second, in the order
    // isOnlyInstanceIncrease expects.
    if (DiffResultHelper.contains(diffs, "dataInstanceTiers")) {
      updateDetailsList.add(
          isOnlyInstanceIncrease(diffs.getRight(), diffs.getLeft()) ?
              ImmutableSet.of(UpdateDetails.rolling(999)) :
              ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999))
      );
    }
    if (DiffResultHelper.contains(diffs, "logRetentionDays")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (DiffResultHelper.contains(diffs, "deletionProtection")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (DiffResultHelper.contains(diffs, "stopProtection")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (DiffResultHelper.contains(diffs, "customDruidProperties")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "userExtensions")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "extensionLoadList")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "customFiles")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // A deep storage change triggers both this hard-or-both set and the per-field sets from the
    // deep storage diff further down.
    if (DiffResultHelper.contains(diffs, "deepStorage")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "encryptDataVolumes")) {
      getSupportedUpdatesForEncryptDataVolumes(diffs.getLeft(), updateDetailsList);
    }
    // The featureFlags Diff is read once and its left and right lists give the previous and
    // proposed flags.
    Diff<List<String>> featureFlagsDiff = DiffResultHelper.get(diffs, "featureFlags");
    if (DiffResultHelper.contains(diffs, "featureFlags")) {
      getSupportedUpdatesForFeatureFlags(featureFlagsDiff.getLeft(), featureFlagsDiff.getRight(), updateDetailsList, canSupportRollingUpdates);
    }

    if (DiffResultHelper.contains(diffs, "securityConfiguration")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    // Each nested model receives the whole Diff, and its proposed (right) value decides which
    // options it returns.
    Diff<MetadataStorage> metadataStorageDiff = DiffResultHelper.get(diffs, "metadataStorage");
    if (metadataStorageDiff != null) {
      updateDetailsList.addAll(
          metadataStorageDiff.getRight()
                             .getSupportedUpdatesForDiff(metadataStorageDiff, canSupportRollingUpdates)
      );
    }
    Diff<DeepStorage> deepStorageDiff = DiffResultHelper.get(diffs, "deepStorage");
    if (deepStorageDiff != null) {
      updateDetailsList.addAll(
          deepStorageDiff.getRight()
                         .getSupportedUpdatesForDiff(deepStorageDiff, canSupportRollingUpdates)
      );
    }
    // Looked up under the field name "zookeeper".
    Diff<ZooKeeper> zooKeeperDiff = DiffResultHelper.get(diffs, "zookeeper");
    if (zooKeeperDiff != null) {
      updateDetailsList.addAll(zooKeeperDiff.getRight().getSupportedUpdatesForDiff(zooKeeperDiff));
    }
    if (DiffResultHelper.contains(diffs, "metadata")) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(0)));
    }
    if (DiffResultHelper.contains(diffs, "userTags")) {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
    if (DiffResultHelper.contains(diffs, "useTls")) {
      // TLS changes cannot be done while services are running
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }
    if (DiffResultHelper.contains(diffs, "useAuthentication")) {
      // Auth changes cannot be done while services are running
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    }
    // Pivot changes delegate to the proposed Pivot value with the full Diff and rolling
    // capability.
    Diff<Pivot> pivotDiff = DiffResultHelper.get(diffs, "pivot");
    if (pivotDiff != null) {
      updateDetailsList.addAll(pivotDiff.getRight().getSupportedUpdatesForDiff(pivotDiff, canSupportRollingUpdates));
    }
  }

  private void getSupportedUpdatesForEncryptDataVolumes(Cluster prev, List<Set<UpdateDetails>> updateDetailsList)
  {
    // Uses get rather than getOrNull, so the cluster must have a recorded state. The check uses
    // the external state derived from the current and desired states.
    Info info = entityStateDataManager.get(prev);
    if (!State.STOPPED.equals(info.getState().getExternalState(info.getDesiredState()))) {
      updateDetailsList.add(buildUnsupportedUpdate("Data volume encryption cannot be modified unless the cluster is stopped"));
    }
    // This set is added even when the UNSUPPORTED entry above was added, but getUpdateOptions
    // returns the UNSUPPORTED entry first in that case.
    updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999)));
  }

  private void getSupportedUpdatesForFeatureFlags(List<String> prev, List<String> next, List<Set<UpdateDetails>> updateDetailsList, boolean canSupportRollingUpdates)
  {
    // A flag list requires a hard update when any of its flags declares HARD as its required
    // update type.
    boolean hardUpdateRequiredDiff = FeatureFlag.getForIds(next, refreshableConstants).stream().anyMatch(featureFlag -> UpdateType.HARD.equals(featureFlag.getRequiredUpdateType()));
    boolean hardUpdateRequiredPrev = FeatureFlag.getForIds(prev, refreshableConstants).stream().anyMatch(featureFlag -> UpdateType.HARD.equals(featureFlag.getRequiredUpdateType()));
    // Example: previous flags include one requiring HARD and the new flags drop it, giving true
    // XOR false, so only a hard update is offered. If neither or both lists need HARD, the usual
    // master-count rule applies.
    if (hardUpdateRequiredDiff ^ hardUpdateRequiredPrev) { //one or the other requires hard, but both don't, only one option available
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30)));
    } else {
      addHardOnlyIfFalseElseBoth(canSupportRollingUpdates, updateDetailsList, 30, 999);
    }
  }

  protected void getSupportedUpdatesForClusterNodesDiff(
      ClusterNodes diff,
      ClusterNodes previousClusterNodes,
      Cluster cluster,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    // This base class throws UnsupportedOperationException, so getUpdateDetailsForClusterNodesDiff
    // fails here for any real change unless a subclass overrides this method.
    throw new UnsupportedOperationException();
  }

  protected List<UpdateDetails> getUpdateOptions(
      final List<Set<UpdateDetails>> updateDetailsList,
      @Nullable
      final Cluster diff,
      @Nullable
      final Cluster previousCluster,
      final boolean clusterHasNodes
  )
  {
    // canDoHard starts true so that a cluster without nodes gets a single hard option with the
    // immediate-apply text and 0 minutes.
    boolean canDoRolling = false;
    boolean canDoHard = true;

    List<String> hardDisplayText = new ArrayList<>();
    List<String> rollingDisplayText = new ArrayList<>();

    int longestRollingTime = 0;
    int longestHardTime = 0;

    if (!clusterHasNodes) {
      hardDisplayText.add("These changes will be immediately applied to the cluster definition.");
    } else {
      // If any change cannot be applied via rolling update, then the entire change can only be applied via hard update
      // so we start by designating the change as a rolling update and set the flag to false if any of the changes
      // requires a hard update. See the algorithm in getSupportedUpdatesForClusterDiff() for contents of updateDetailList
      canDoRolling = true;
      // Each set lists the alternative ways one change can be applied. Rolling is possible overall
      // only if every set offers rolling, while the reported times are the maxima across all sets.
      for (Set<UpdateDetails> updateDetailsSet : updateDetailsList) {
        boolean setContainsRolling = false;

        for (UpdateDetails updateDetails : updateDetailsSet) {
          if (UpdateType.ROLLING.equals(updateDetails.getType())) {
            setContainsRolling = true;
            // Example: sets {hard 30, rolling 999} and {rolling 0} give rolling 999 and hard 30,
            // so both options are returned.
            longestRollingTime = Math.max(longestRollingTime, updateDetails.getEstimatedTimeInMinutes());
            if (updateDetails.getDisplayText() != null) {
              rollingDisplayText.addAll(updateDetails.getDisplayText());
            }
          } else if (UpdateType.HARD.equals(updateDetails.getType())) {
            longestHardTime = Math.max(longestHardTime, updateDetails.getEstimatedTimeInMinutes());
            if (updateDetails.getDisplayText() != null) {
              hardDisplayText.addAll(updateDetails.getDisplayText());
            }
          } else if (ImmutableSet.of(UpdateType.UNSUPPORTED, UpdateType.NO_CHANGE).contains(updateDetails.getType())) {
            // If either UNSUPPORTED or NO_CHANGE update requested, then return immediately
            return ImmutableList.of(updateDetails);
          } else {
            // Any other UpdateType value reaching this point raises an ISE rather than being
            // silently ignored.
            throw new ISE("Unhandled UpdateType [%s]", updateDetails.getType());
          }
        }

        // Need to keep track of all UpdateTypes needed and if the whole set doesn't contain any rolling changes,
        // then we can't do a rolling update
        canDoRolling &= setContainsRolling;
      }

      // Cluster can only be modified via hard update if there is some positive estimated time. Otherwise, the only
      // possibility will be through a rolling update
      canDoHard = longestHardTime != 0;

      // Grove-based deployments report the hard update time as unbounded
      if (applicationConfig.isGroveBased()) {
        // canDoHard is fixed before this override, so a grove-based cluster still gets no hard
        // option when no set contained one. When a hard option does appear, its time is reported
        // as Integer.MAX_VALUE.
        longestHardTime = Integer.MAX_VALUE;
      }

      // Set when the Pivot version note replaces the generic rolling message.
      boolean displayedUpdateText2_9_17To3_0_0 = false;

      // logic to add display text special case for 2.9.17 or earlier -> 3.0.0+ and 3.0.0+ -> 2.9.17 or earlier
      if(canDoRolling && diff != null && previousCluster != null && diff.getImplyVersionFull() != null && previousCluster.getImplyVersionFull() != null) {
        ComparableVersion previousImplyVersion = previousCluster.lookupComparableImplyVersion(refreshableConstants);
        ComparableVersion nextImplyVersion = diff.lookupComparableImplyVersion(refreshableConstants);

        ComparableVersion twoNineSeventeenVersion = new ComparableVersion("2.9.17");
        ComparableVersion threeOhOhVersion = new ComparableVersion("3.0.0");

        if(previousImplyVersion != null && nextImplyVersion != null) {
          // Triggers when crossing between 2.9.17 or earlier and 3.0.0 or later in either
          // direction. Example: 2.9.10 to 3.0.2 triggers, while 2.9.18 to 3.0.0 does not, because
          // 2.9.18 is above the lower bound.
          if ((previousImplyVersion.compareTo(twoNineSeventeenVersion) <= 0 && nextImplyVersion.compareTo(threeOhOhVersion) >= 0) ||
              (previousImplyVersion.compareTo(threeOhOhVersion) >= 0 && nextImplyVersion.compareTo(twoNineSeventeenVersion) <= 0)) {
            rollingDisplayText.add("NOTE: Although this update can be performed without any disruption to Druid, " +
                "due to changes in Pivot's update mechanism, Pivot may become unavailable " +
                "while upgrading from a version earlier than 2.9.18 to 3.0.0+. " +
                "To perform a rolling update without interruption to Pivot, please upgrade to 2.9.18 first.");
            displayedUpdateText2_9_17To3_0_0 = true;
          }
        }
      }

      // Only shows rolling message if we actually allow rolling updates. Otherwise, show the restart message for hard updates
      if (canDoRolling) {
        // The generic no-interruption text is skipped so that it does not contradict the Pivot
        // unavailability note.
        if(!displayedUpdateText2_9_17To3_0_0) //the rolling text was specific for 2.9.17 -> 3.0.0
          rollingDisplayText.add("These changes can be applied without any service interruption.");

        // The abrupt-restart alternative is only offered when some set contained a hard option
        // with a positive time.
        if (canDoHard) {
          hardDisplayText.add(
              "Alternatively these changes can be applied faster if you choose an abrupt restart. This will " +
              "interrupt the service for a few minutes."
          );
        }
      } else {
        // When rolling is not possible and no hard time was collected, neither option is added, so
        // the returned list can be empty.
        if (canDoHard) {
          hardDisplayText.add(
              "In order to apply these changes you will need to restart the cluster. This will interrupt " +
              "the service for a few minutes."
          );
        }
      }
    }

    ImmutableList.Builder<UpdateDetails> updateOptions = ImmutableList.builder();
    // The rolling option always comes before the hard option. Display texts drop nulls and
    // duplicates, which arise when several sets carry the same message.
    if (canDoRolling) {
      updateOptions.add(
          new UpdateDetails(
              UpdateType.ROLLING,
              longestRollingTime,
              rollingDisplayText.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList())
          )
      );
    }
    if (canDoHard) {
      updateOptions.add(
          new UpdateDetails(
              UpdateType.HARD,
              longestHardTime,
              hardDisplayText.stream().filter(Objects::nonNull).distinct().collect(Collectors.toList())
          )
      );
    }
    return updateOptions.build();
  }

  protected boolean isOnlyInstanceIncrease(Cluster diff, Cluster previousCluster)
  {
    // Tier maps of different sizes mean tiers were added or removed, which is never treated as a
    // pure increase.
    if (diff == null ||
        previousCluster == null ||
        diff.getDataInstanceTiers() == null ||
        previousCluster.getDataInstanceTiers() == null ||
        diff.getDataInstanceTiers().size() != previousCluster.getDataInstanceTiers().size()) {

      // Missing tiers or a different number of tiers can't be a pure instance count increase
      return false;
    }

    Set<Integer> affectedTiers = Sets.union(diff.getDataInstanceTiers().keySet(), previousCluster.getDataInstanceTiers().keySet());
    for (int tier : affectedTiers) {
      InstanceTier diffTier = diff.getDataInstanceTiers().get(tier);
      InstanceTier previousTier = previousCluster.getDataInstanceTiers().get(tier);
      if (diffTier == null && previousTier == null) {
        continue;
      }

      if (diffTier == null || previousTier == null) {
        return false;
      }

      // Name, instance type and priority must be unchanged and the count must not drop. Example:
      // previous tier 1 with 2 nodes and proposed tier 1 with 4 nodes, otherwise identical,
      // passes.
      if (!diffTier.getName().equals(previousTier.getName())
          || !diffTier.getInstanceType().equals(previousTier.getInstanceType())
          || !diffTier.getPriority().equals(previousTier.getPriority())
          || diffTier.getInstanceCount() < previousTier.getInstanceCount()) {
        return false;
      }
    }

    // Reached only when every tier is unchanged or has grown; equal counts throughout also return
    // true.
    return true;
  }

  public Cluster maybeRemapDataInstanceTiersForBlueGreenDeployment(
      Cluster originalCluster,
      Cluster desiredCluster,
      UpdateType updateType
  )
  {
    // The default implementation does not remap data instance tiers
    return desiredCluster;
  }

  /**
   * This and the tier, disk and statefulset helpers below throw UnsupportedOperationException in
   * this class, so calling them requires a subclass that overrides them.
   */
  public String generateLoadRulesForBlueGreenDeployment(
      Collection<InstanceTier> oldTiers,
      Collection<InstanceTier> newTiers
  )
  {
    throw new UnsupportedOperationException();
  }

  public String getStatefulsetNameFromTier(Integer tier, Cluster cluster)
  {
    throw new UnsupportedOperationException();
  }

  public Pair<Integer, Integer> getDiskBaseEBSSizePair(
      Cluster cluster,
      Map.Entry<Integer, InstanceTier> tierEntry
  )
  {
    throw new UnsupportedOperationException();
  }

  public boolean tierDiskSizeReduced(
      Cluster proposedCluster,
      Map.Entry<Integer, InstanceTier> proposedTierEntry,
      Cluster deployedCluster,
      Map.Entry<Integer, InstanceTier> deployedTierEntry
  )
  {
    throw new UnsupportedOperationException();
  }

  public boolean tierVolumeCountChanged(
      Cluster proposedCluster,
      Map.Entry<Integer, InstanceTier> proposedTierEntry,
      Cluster deployedCluster,
      Map.Entry<Integer, InstanceTier> deployedTierEntry
  )
  {
    throw new UnsupportedOperationException();
  }

  public Set<ImplyNodeType> getRunningTiers(Cluster cluster)
  {
    throw new UnsupportedOperationException();
  }

  public Pair<String, Integer> getStatefulsetNameOrdinalIndexPair(String podName)
  {
    throw new UnsupportedOperationException();
  }

  public Integer getTierFromStatefulsetName(String stsName)
  {
    throw new UnsupportedOperationException();
  }

  public String getTierName(Integer tierNumber)
  {
    throw new UnsupportedOperationException();
  }

  public Set<String> getDeployedTierNames(
      Map<Integer,InstanceTier> tiers
  )
  {
    throw new UnsupportedOperationException();
  }

  public Map<String, Set<String>> generateAliasMap(
      Map<Integer,InstanceTier> currentTiers,
      Map<Integer,InstanceTier> desiredTiers
  )
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Example: full set tiers {1: 3 nodes, 2: 0 nodes, 3: 2 nodes} and removed set {1: 3 nodes} give
   * only the data node type for tier 3. Tier 2 is empty and tier 1 still has nodes in the removed
   * set.
   */
  public List<ImplyNodeType> getTiersSetDiff(Cluster fullSet, Cluster removedSet)
  {
    // Non-empty tiers of the full set that are missing or empty in the removed set
    return fullSet.getDataInstanceTiers()
                  .entrySet()
                  .stream()
                  .filter(e -> {
                    // Tiers with zero instances in the full set are never reported, even if they
                    // are absent from the removed set.
                    if (e.getValue().getInstanceCount() == 0) {
                      return false;
                    } else {
                      Map<Integer, InstanceTier> originalTiers = removedSet.getDataInstanceTiers();
                      return !originalTiers.containsKey(e.getKey()) ||
                          originalTiers.get(e.getKey()).getInstanceCount() == 0;
                    }
                  })
                  .map((Map.Entry<Integer, InstanceTier> e) -> {
                    // Tier numbers are mapped to data node types and then sorted by tier number,
                    // so the result order does not depend on map iteration order.
                    return ImplyNodeType.dataFromTierInteger(e.getKey());
                  })
                  .sorted(Comparator.comparingInt(ImplyNodeType::getTierNumber))
                  .collect(Collectors.toList());
  }

  public String generateModifiedCoordinatorDynamicConfigurationForSaasAutoKill()
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Like the helpers above it, this method throws UnsupportedOperationException here, so an update
   * plan that reaches it needs an overriding subclass.
   */
  public void maybeUpdateCoordinatorDynamicConfiguration(
      ManagerToolbox toolbox,
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      User principal
  )
  {
    throw new UnsupportedOperationException();
  }

  public boolean shouldModifyVolumes(final Cluster cluster, final ManagerToolbox toolbox)
  {
    throw new UnsupportedOperationException();
  }

  @Deprecated
  public String readSupervisorSpecFromPath(String supervisorSpecPath)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Throws UnsupportedOperationException in this class, as does the volume check above it.
   */
  public String getTaskExecutionConfig(Cluster cluster)
  {
    throw new UnsupportedOperationException();
  }
}
