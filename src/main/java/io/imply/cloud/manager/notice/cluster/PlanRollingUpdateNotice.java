/*
 * Builds the stage plan for a cluster update and hands it off for execution. innerHandle loads the
 * deployed and proposed cluster spec or node-list versions into a PlanUpdateState and stops early
 * when nothing differs. Otherwise it asks the subclass to fill in live cluster state, captures the
 * coordinator dynamic configuration and works out which node types need full replacement. It then
 * assembles a deque of Stages in service-type order, numbers them and persists them in an
 * UpdateState before queueing the next notice. Subclasses supply the per-node-type stages through
 * the abstract hooks, all of which share the same PlanUpdateState and append to the same deque.
 */
package io.imply.cloud.manager.notice.cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import io.imply.cloud.FeatureFlags;
import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.manager.stage.EnableMiddleManagerStage;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationStage;
import io.imply.cloud.manager.stage.SetConfigServerClusterVersionStage;
import io.imply.cloud.manager.stage.TryAwaitSegmentsAvailableStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.DataTierInfo;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.Host;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ImplyNodeType.ImplyNodeServiceType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.PlanUpdateState;
import io.imply.cloud.model.ServiceTier;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateSubtype;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.model.User;
import io.imply.cloud.model.zookeeper.ManagedZooKeeper;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.DiffResultHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;

/**
 * Class that handles the logic for creating an update plan that can be executed via notices.
 * <p>
 * This class takes as input the target Info object that contains the update type.
 * Based off of this update type, child classes determine which stages to execute and append these stages to the
 * corresponding UpdateState. This UpdateState is set in the Info object, and the next notice is queued.
 * <p>
 * The follow attributes are required to exist:
 *
 * - startingCluster Version
 * - endingCluster Version
 * - updateType
 *
 * Optionally, if this notice is used when updating ONLY cluster nodes, the following will be required:
 *
 * - startingClusterNodes version
 * - endingClusterNodes version
 */
public abstract class PlanRollingUpdateNotice extends ExceptionHandlingNotice
{
  private static final Logger log = new Logger(PlanRollingUpdateNotice.class);

  /**
   * Loads versioned Cluster specs by entity id and version number; used for both the deployed and
   * the proposed spec.
   */
  private final ClusterDataManager clusterDataManager;

  public PlanRollingUpdateNotice(final ManagerToolbox toolbox)
  {
    // Registers the notice against a CLUSTER entity, so info.getEntityId() is the cluster id in
    // every method below.
    super(toolbox, EntityType.CLUSTER);
    this.clusterDataManager = toolbox.getClusterDataManager();
  }

  @Override
  public void innerHandle()
  {
    // Throws ISE for an unsupported update type, missing version pairs or unloadable versions;
    // such exceptions abort before any state is written here.
    final PlanUpdateState planState = buildInitialPlanUpdateState();

    // Change detection depends on the subtype: a spec update counts field diffs between the
    // starting and ending Cluster, and a node-list update checks whether the node diff is
    // non-empty.
    boolean hasChanges;
    if (planState.isSpecUpdate()) {
      log.info(
          "Cluster diff (performing rollback [%s]): %s",
          planState.isPerformingRollback(),
          planState.getClusterDiffs()
      );

      hasChanges = planState.getClusterDiffs().getNumberOfDiffs() != 0;
    } else if (planState.isNodeListUpdate()) {
      log.info(
          "Cluster node list diff (performing rollback [%s]): %s",
          planState.isPerformingRollback(),
          planState.getDiffClusterNodes()
      );

      hasChanges = !planState.getDiffClusterNodes().isEmpty();
    } else {
      // Reached only if the PlanUpdateState reports neither subtype; buildInitialPlanUpdateState
      // itself only creates CLUSTER_SPEC or CLUSTER_NODE_LIST states.
      throw new ISE("Unhandled update sub-type [%s], cannot continue", planState.getUpdateSubtype());
    }

    // With no diffs the entity goes straight to CLUSTER_ROLLING_UPDATE_COMPLETE and the method
    // returns without building a plan or queueing a next notice.
    if (!hasChanges) {
      log.error(
          "No changes to apply while updating cluster [%s] - I shouldn't have been called!",
          info.getEntityId()
      );
      entityStateDataManager.insert(
          this.info,
          Info.builder()
              .withState(State.CLUSTER_ROLLING_UPDATE_COMPLETE)
              .build()
      );
      addInfoNotification("No changes to apply, cluster update complete");
      return;
    }

    addInfoNotification("Fetching initial cluster state");

    // The subclass hook must run before anything that reads hosts or master addresses from
    // planState; a false return ends handling with no plan persisted and no next notice queued.
    if (!populateInitialClusterState(planState)) {
      // Exception populating initial cluster state, drop out here
      return;
    }

    // if the previous coordinator dynamic config for a roll-back was captured, restore that.  Otherwise, if this is a rolling update
    // then fetch the existing coordinator dynamic config from the cluster.
    if (planState.isPerformingRollback() && this.info.getUpdateState() != null) {
      // A rollback reuses the configuration saved in the UpdateState when the forward plan was
      // built, so values are restored to their pre-update state rather than to whatever the
      // cluster holds mid-update.
      planState.setCoordinatorDynamicConfiguration(this.info.getUpdateState().getCoordinatorDynamicConfiguration());
    } else if (isRollingUpdate() &&
               planState.getMasterHostAddresses() != null &&
               !planState.getMasterHostAddresses().isEmpty()) {
      try {
        // Only ROLLING updates with known master addresses fetch the live configuration; HARD
        // forward updates never reach this call and leave it unset.
        String coordinatorDynamicConfiguration = Retryable.of(
            () -> toolbox.getDruidApiClient().getCoordinatorDynamicConfiguration(
                planState.getMasterHostAddresses(),
                planState.getClusterId()
            ),
            3,
            2,
            null,
            true
        );

        planState.setCoordinatorDynamicConfiguration(coordinatorDynamicConfiguration);
      }
      catch (Exception e) {
        // A failed fetch is logged and swallowed, leaving the coordinator configuration null, so
        // planning continues without it.
        log.info(e, "Failed to fetch coordinator dynamic configuration for cluster [%s], continuing without adjusting maxSegmentsToMove", planState.getClusterId());
      }
    }

    if (planState.isSpecUpdate()) {
      // Only spec updates derive replacement flags, because the logic reads the Cluster field
      // diffs; node-list updates go by the node diff alone.
      determineAffectedNodeTypes(planState);
    }

    if (planState.isPerformingRollback() && planState.getHosts() != null) {
      // On rollback, hosts that existed before the update are split out: data hosts among them are
      // queued for re-enabling, and every pre-update host is dropped from the host lists the plan
      // acts on.
      log.info("Rollback host list pre-filter: %s", planState.getHosts());

      // A missing UpdateState or preUpdateHosts gives an empty id list, so no host is filtered out
      // and no middle manager is re-enabled. Membership is tested by host id only.
      final List<String> instanceIds = info.getUpdateState() == null || info.getUpdateState().getPreUpdateHosts() == null ?
                                                ImmutableList.of() :
                                                info.getUpdateState().getPreUpdateHosts().stream().map(Host::getId).collect(Collectors.toList());

      // Collect the middle managers to re-enable via EnableMiddleManagerStage
      // Do this before modifying the host lists
      final List<Host> middleManagersToEnable = new ArrayList<>();
      // Tiers 1 to 3 match the three DataTierInfo entries built by constructDataTierInfoMap; a
      // tier with no host list yields null and is skipped.
      for (int i = 1; i <= 3; i++) {
        final List<Host> dataInstances = planState.getHosts().get(ImplyNodeType.dataFromTierInteger(i));
        if (dataInstances != null) {
          // Example: pre-update ids {a, b} and tier-1 hosts [a, c] add host a here, and the filter
          // below then leaves tier 1 as [c].
          middleManagersToEnable.addAll(
              dataInstances.stream().filter(x -> instanceIds.contains(x.getId())).collect(Collectors.toList())
          );
        }
      }

      planState.setMiddleManagersToEnable(middleManagersToEnable);

      // This must follow the middle-manager collection above, which reads the unfiltered lists.
      // Keys are kept even when their list becomes empty.
      planState.setHosts(planState.getHosts()
                        .entrySet()
                        .stream()
                        .collect(Collectors.toMap(
                            Map.Entry::getKey,
                            v -> v.getValue()
                                  .stream()
                                  .filter(x -> !instanceIds.contains(x.getId()))
                                  .collect(Collectors.toList())
                        )));

      log.info("Rollback host list post-filter: %s", planState.getHosts());
    }

    addInfoNotification("Generating update plan%s", planState.isPerformingRollback() ? " (rollback)" : "");

    generateUpdatePlan(planState);  // populates the planState.pendingRollingStages attribute

    // at this point, the planState must be complete or something is wrong...
    planState.validateComplete();

    // The builder starts from the existing UpdateState, so fields not set here carry over. Stages
    // are numbered from 1, completed stages start empty, and timers and counters are reset for the
    // new run.
    UpdateState.Builder updateStateBuilder = UpdateState.builder(this.info.getUpdateState())
                                                        .type(this.info.getUpdateType())
                                                        .pendingRollingStages(
                                                            toolbox.getStageHelper().tagWithStageNumbers(
                                                                planState.getPendingRollingStages(),
                                                                1
                                                            )
                                                        )
                                                        .completedRollingStages(new ArrayDeque<>())
                                                        .currentState(State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS)
                                                        .clearTimerAndCounters();
    // Only forward updates record the pre-update host list (all node types flattened) and the
    // coordinator configuration. A rollback keeps the values captured by the forward plan, which
    // are the ones read earlier in this method.
    if (!planState.isPerformingRollback() && planState.getHosts() != null) {
      updateStateBuilder = updateStateBuilder
          .preUpdateHosts(
              planState.getHosts()
                       .values()
                       .stream()
                       .flatMap(Collection::stream)
                       .collect(Collectors.toList())
          ).coordinatorDynamicConfiguration(
              planState.getCoordinatorDynamicConfiguration()
          );
    }
    final UpdateState updateState = updateStateBuilder.build();

    // The recorded config-server version is still the starting cluster's, because the first
    // planned stage is what moves the config server to the ending version.
    entityStateDataManager.insert(
        this.info,
        Info.builder()
            .withState(State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS)
            .withUpdateState(updateState)
            .withConfigServerClusterVersion(
                planState.getStartingCluster().getVersion()
            )
            .build()
    );

    log.info("Update plan: [%s]", updateState);

    addInfoNotification("Submitting plan for execution%s", planState.isPerformingRollback() ? " (rollback)" : "");

    // Reached only on the success path; every early return above leaves the next notice unqueued.
    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    // Timeouts end in the same state as exceptions, CLUSTER_UPDATE_FAILED_PROMPT_USER.
    return getExceptionState();
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }

  protected List<UpdateType> getSupportedUpdateTypes()
  {
    // Subclasses may override this to narrow the accepted types; buildInitialPlanUpdateState
    // rejects anything outside the returned list.
    return ImmutableList.of(UpdateType.ROLLING, UpdateType.HARD);
  }

  /**
   * Builds the initial plan update state, either for a cluster spec update or for a cluster node list update.
   */
  private PlanUpdateState buildInitialPlanUpdateState()
  {
    // The type is checked before any data is loaded, so an unsupported type fails without touching
    // storage.
    if (!getSupportedUpdateTypes().contains(info.getUpdateType())) {
      throw new ISE("Only update types [ROLLING] and [HARD] are supported, cannot continue.");
    }

    // At least one complete pair is required. For example, deployed and proposed cluster versions
    // with no node versions pass, while a proposed cluster version without a deployed one and no
    // node pair fails.
    if ((info.getDeployedClusterVersion() == null || info.getProposedClusterVersion() == null) &&
        (info.getDeployedClusterNodesVersion() == null || info.getProposedClusterNodesVersion() == null)) {
      throw new ISE("Could not get either set of (deployedClusterVersion, proposedClusterVersion) or " +
                    "(deployedClusterNodesVersion, proposedClusterNodesVersion); cannot continue.");
    }

    // The deployed spec is needed by both subtypes: a node-list update uses it as both its
    // starting and ending cluster.
    final Cluster deployedCluster = clusterDataManager.getVersionOrNull(
        info.getEntityId(),
        info.getDeployedClusterVersion()
    );
    if (deployedCluster == null) {
      throw new ISE(
          "Could not get deployedCluster [%s] for cluster [%s], cannot continue.",
          info.getDeployedClusterVersion(),
          info.getEntityId()
      );
    }
    final Account account = toolbox.getAccountDataManager().get(deployedCluster.getAccountId());

    // Rollback is signalled only by the desired state; all starting and ending pairs below are
    // swapped when it is set.
    final boolean performingRollback = State.CLUSTER_UPDATE_ROLLED_BACK.equals(info.getDesiredState());

    // Node lists are loaded only in grove-based mode. Elsewhere this is null, which makes the spec
    // branch use an empty ClusterNodes and the node-list branch throw.
    final ClusterNodes deployedClusterNodes = toolbox.getApplicationConfig().isGroveBased() ?
                                              toolbox.getClusterNodesDataManager().getVersionOrNull(
                                                  deployedCluster.getClusterId(),
                                                  info.getDeployedClusterNodesVersion()
                                              ) :
                                              null;

    // The spec branch is taken when a proposed spec version exists and either no proposed nodes
    // version is given or Kubernetes mode is on, in which case the nodes version is ignored. Both
    // versions present outside Kubernetes mode fall to the final else.
    if (info.getProposedClusterVersion() != null && (info.getProposedClusterNodesVersion() == null || toolbox.getApplicationConfig()
                                                                                                              .isKubernetesMode())) {
      // spec update only
      final Cluster proposedCluster = clusterDataManager.getVersionOrNull(
          info.getEntityId(),
          info.getProposedClusterVersion()
      );

      if (proposedCluster == null) {
        throw new ISE(
            "Could not get proposedCluster [%s] for cluster [%s], cannot continue.",
            info.getProposedClusterVersion(),
            info.getEntityId()
        );
      }

      // When performing a rollback, the starting and ending clusters are reversed.
      final Cluster startingCluster = performingRollback ? proposedCluster : deployedCluster;
      final Cluster endingCluster = performingRollback ? deployedCluster : proposedCluster;
      // A spec-only update changes no node list, so the same ClusterNodes serves as both start and
      // end.
      final ClusterNodes clusterNodes = deployedClusterNodes == null ? ClusterNodes.empty() : deployedClusterNodes;
      return new PlanUpdateState(
          UpdateSubtype.CLUSTER_SPEC,
          startingCluster,
          endingCluster,
          clusterNodes,
          clusterNodes,
          constructDataTierInfoMap(
              startingCluster,
              endingCluster,
              clusterNodes,
              clusterNodes
          ),
          account,
          performingRollback
      );
    } else if (info.getProposedClusterVersion() == null && info.getProposedClusterNodesVersion() != null) {
      // cluster nodes update only
      final ClusterNodes proposedClusterNodes = toolbox.getClusterNodesDataManager().getVersionOrNull(
          deployedCluster.getClusterId(),
          info.getProposedClusterNodesVersion()
      );

      // Both node-list versions must resolve; otherwise the ISE below names both requested
      // versions.
      if (deployedClusterNodes != null && proposedClusterNodes != null) {
        final ClusterNodes startingClusterNodes = performingRollback ? proposedClusterNodes : deployedClusterNodes;
        final ClusterNodes endingClusterNodes = performingRollback ? deployedClusterNodes : proposedClusterNodes;
        // The cluster spec is unchanged in a node-list update, so the deployed Cluster is both
        // start and end and only the ClusterNodes are swapped on rollback.
        return new PlanUpdateState(
            UpdateSubtype.CLUSTER_NODE_LIST,
            deployedCluster,
            deployedCluster,
            startingClusterNodes,
            endingClusterNodes,
            constructDataTierInfoMap(
                deployedCluster,
                deployedCluster,
                startingClusterNodes,
                endingClusterNodes
            ),
            account,
            performingRollback
        );
      } else {
        throw new ISE("Could not get deployedClusterNodes [%s] or proposedClusterNodes [%s] for cluster [%s], cannot continue.",
                      info.getDeployedClusterNodesVersion(),
                      info.getProposedClusterNodesVersion(),
                      info.getEntityId()
        );
      }
    } else {
      // Reached when neither branch applies, such as when both proposed versions are set outside
      // Kubernetes mode, or when only a proposed nodes version is set and it is missing.
      throw new ISE("Only one of [proposedClusterVersion] or [proposedClusterNodesVersion] is expected to be provided");
    }
  }

  /**
   * Builds the ordered stage deque. In a ROLLING update each service type gets its pre-stages,
   * then node replacement, then post-stages before the next service type starts. In a HARD update
   * every service type's pre-stages come first, then all replacements, then every post-stage.
   * Global pre- and post-update stages wrap the whole plan.
   */
  private void generateUpdatePlan(final PlanUpdateState planState)
  {
    final Deque<Stage> updatePlan = new ArrayDeque<>();
    addPreUpdateStages(planState, updatePlan);

    // The returned map iterates in update order, and that order decides the sequence of
    // replacement stages.
    final Map<ImplyNodeServiceType, List<ImplyNodeType>> updateOrder = getUpdateOrder(planState);

    if (UpdateType.HARD.equals(info.getUpdateType())) {
      // Only DATA has a pre-update hook, so in practice this adds addPreDataUpdateStages once,
      // ahead of all replacements.
      updateOrder.keySet().stream().forEach(x -> addServiceTypePreUpdateStages(x, planState, updatePlan));
    }

    for (Map.Entry<ImplyNodeServiceType, List<ImplyNodeType>> entry : updateOrder.entrySet()) {
      final ImplyNodeServiceType serviceType = entry.getKey();

      if (isRollingUpdate()) {
        addServiceTypePreUpdateStages(serviceType, planState, updatePlan);
      }

      // DATA entries hold one node type per tier, so the data builders run once per tier with that
      // tier's node type; every other service type holds a single node type.
      for (ImplyNodeType nodeType : entry.getValue()) {
        if (isRollingUpdate()) {
          switch (nodeType.getNodeServiceType()) {
            case MASTER:
              addRollingMasterReplacementStages(planState, updatePlan);
              break;
            case DATA:
              addRollingDataReplacementStages(planState, nodeType, updatePlan);
              break;
            case QUERY:
              addRollingQueryReplacementStages(planState, updatePlan);
              break;
            case PEON:
              addRollingPeonReplacementStages(planState, updatePlan);
              break;
            case COLD_TIER_DATA:
              // Cold-tier types use the non-rolling builders in ROLLING updates as well; the base
              // versions add nothing.
              addNonRollingColdTierDataReplacementStages(planState, updatePlan);
              break;
            case COLD_TIER_QUERY:
              addNonRollingColdTierQueryReplacementStages(planState, updatePlan);
              break;
            default:
              break;
          }
        } else if (UpdateType.HARD.equals(info.getUpdateType())) {
          switch (nodeType.getNodeServiceType()) {
            case MASTER:
              addNonRollingMasterReplacementStages(planState, updatePlan);
              break;
            case DATA:
              addNonRollingDataReplacementStages(planState, nodeType, updatePlan);
              break;
            case QUERY:
              addNonRollingQueryReplacementStages(planState, updatePlan);
              break;
            case PEON:
              addNonRollingPeonReplacementStages(planState, updatePlan);
              break;
            case COLD_TIER_DATA:
              addNonRollingColdTierDataReplacementStages(planState, updatePlan);
              break;
            case COLD_TIER_QUERY:
              addNonRollingColdTierQueryReplacementStages(planState, updatePlan);
              break;

            default:
              break;
          }
        }
      }

      if (isRollingUpdate()) {
        addServiceTypePostUpdateStages(serviceType, planState, updatePlan);
      }
    }

    if (UpdateType.HARD.equals(info.getUpdateType())) {
      // Mirrors the HARD pre-stage pass: post-data stages are added once, after every node type
      // has been replaced.
      updateOrder.keySet().stream().forEach(x -> addServiceTypePostUpdateStages(x, planState, updatePlan));
    }

    // Readiness checks and the coordinator configuration restore must come after all replacement
    // stages, so this is appended last.
    addPostUpdateStages(planState, updatePlan);

    planState.setPendingRollingStages(updatePlan);
  }

  /**
   * Returns an insertion-ordered map from service type to node types. Forward order is DATA, PEON,
   * COLD_TIER_DATA, QUERY, COLD_TIER_QUERY, MASTER, with data tiers in ascending tier number. A
   * version downgrade drops PEON and reverses both lists, giving MASTER, COLD_TIER_QUERY, QUERY,
   * COLD_TIER_DATA, DATA and tiers 3, 2, 1.
   */
  protected Map<ImplyNodeServiceType, List<ImplyNodeType>> getUpdateOrder(final PlanUpdateState planUpdateState)
  {
    // sort the list of data tiers  in accordance with the updated order (or the reversed order, if downgrading)
    List<ImplyNodeServiceType> serviceTypeUpdateOrder = new ArrayList<>();
    // Data tiers come from the DataTierInfo map keys, so only tiers present in that map are
    // updated.
    List<ImplyNodeType> dataNodeTypeOrder = planUpdateState.getDataTierInfoMap()
                                                      .keySet()
                                                      .stream()
                                                      .sorted(Comparator.comparingInt(ImplyNodeType::getTierNumber))
                                                      .collect(Collectors.toList());

    // Data nodes are updated before query nodes
    serviceTypeUpdateOrder.addAll(ImmutableList.of(
        ImplyNodeServiceType.DATA,
        ImplyNodeServiceType.PEON,
        ImplyNodeServiceType.COLD_TIER_DATA,
        ImplyNodeServiceType.QUERY,
        ImplyNodeServiceType.COLD_TIER_QUERY,
        ImplyNodeServiceType.MASTER
    ));

    if (planUpdateState.isSpecUpdate()) {
      // If there was a spec update, see if there was a druid version update
      // if desired druid version is older than current druid version, reverse service update order
      // and data node update order
      if (DiffResultHelper.contains(planUpdateState.getClusterDiffs(), "implyVersionFull") || DiffResultHelper.contains(
          planUpdateState.getClusterDiffs(),
          "customDruidBundleIds"
      )) {
        // Both versions must resolve through the refreshable constants, because an unknown version
        // can't be compared; either missing aborts planning.
        if (planUpdateState.getStartingCluster()
                           .lookupComparableImplyVersion(toolbox.getRefreshableConstants()) == null || planUpdateState.getEndingCluster()
                                                                                                                      .lookupComparableImplyVersion(
                                                                                                                          toolbox.getRefreshableConstants()
                                                                                                                      ) == null) {
          throw new ISE("Could not get starting and ending Imply versions for comparison, cannot continue.");
        }

        // A negative comparison means the ending version is older than the starting one, i.e. a
        // downgrade; equal versions keep the forward order.
        if (planUpdateState.getEndingCluster()
                           .lookupComparableImplyVersion(toolbox.getRefreshableConstants())
                           .compareTo(planUpdateState.getStartingCluster()
                                                     .lookupComparableImplyVersion(toolbox.getRefreshableConstants())) < 0) {
          // PEON is removed before reversing, so a downgrade plan contains no peon stages at all.
          serviceTypeUpdateOrder.remove(ImplyNodeServiceType.PEON);

          serviceTypeUpdateOrder = Lists.reverse(serviceTypeUpdateOrder);
          dataNodeTypeOrder = Lists.reverse(dataNodeTypeOrder);
        }
      }
    }

    log.info("Service type update order: %s", serviceTypeUpdateOrder);

    // A LinkedHashMap keeps the computed order when generateUpdatePlan iterates it.
    LinkedHashMap<ImplyNodeServiceType, List<ImplyNodeType>> updateOrder = new LinkedHashMap<>();

    for (ImplyNodeServiceType serviceType : serviceTypeUpdateOrder) {
      List<ImplyNodeType> nodeTypes = ImplyNodeServiceType.DATA.equals(serviceType) ? dataNodeTypeOrder : ImmutableList.of(
          new ImplyNodeType(serviceType)
      );
      updateOrder.put(serviceType, nodeTypes);
    }

    return updateOrder;
  }

  /**
   * Adds the stages that must precede every replacement. Pointing the config server at the ending
   * spec version comes first, so the target configuration is in place before any host is touched.
   */
  protected void addPreUpdateStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    // populate the config server with the target configuration version
    updatePlan.add(new SetConfigServerClusterVersionStage(
        toolbox,
        info.getEntityId(),
        planState.getEndingCluster().getVersion()
    ));

    // Re-enable the collected middle managers via EnableMiddleManagerStage at the beginning of the plan
    if (planState.getMiddleManagersToEnable() != null) {
      // The list is set only in the rollback path of innerHandle; on a forward update it is left
      // unset and no enable stages are added.
      planState.getMiddleManagersToEnable()
               .forEach(x -> updatePlan.add(new EnableMiddleManagerStage(
                   toolbox,
                   info.getEntityId(),
                   x.getAddress()
               )));
    }
  }

  /**
   * Appends the closing stages: readiness checks, then restoring the coordinator dynamic
   * configuration.
   */
  protected void addPostUpdateStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    final String clusterId = info.getEntityId();

    // HARD updates wait for master, query and data instances in that order. ROLLING updates skip
    // these here, and the config flag turns every check off.
    if (UpdateType.HARD.equals(info.getUpdateType()) && !toolbox.getManagerConfig().isSkipClusterReadyValidation()) {
      addAwaitMasterInstancesAvailableStage(planState, updatePlan);
      addAwaitQueryInstancesAvailableStage(planState, updatePlan);
      addAwaitDataInstancesAvailableStage(planState, updatePlan);
    }

    if (!toolbox.getManagerConfig().isSkipClusterReadyValidation()) {
      // These cold-tier waits run for every update type unless validation is skipped; the base
      // hooks add nothing.
      addAwaitColdTierQueryInstancesAvailableStage(planState, updatePlan);
      addAwaitColdTierDataInstancesAvailableStage(planState, updatePlan);
    }

    // Restore is planned when the configuration was marked modified during planning, or on a HARD
    // rollback that has a saved configuration to reapply.
    if (planState.isCoordinatorDynamicConfigurationModified() || (UpdateType.HARD.equals(info.getUpdateType()) &&
                                                                  planState.isPerformingRollback() &&
                                                                  planState.getCoordinatorDynamicConfiguration() !=
                                                                  null)) {
      // ensure the segments are available before bringing back the maxSegmentsToMove and replicationThrottleLimit
      // to the original state
      updatePlan.add(new TryAwaitSegmentsAvailableStage(
          toolbox,
          clusterId,
          ImplyNodeType.DATA,
          planState.getMasterHostAddresses(),
          null
      ));
      // The audit author comes from the thread-local principal; with no principal a null user id
      // is passed to generateAuditAuthor.
      final User principal = ThreadLocalContext.getPrincipal();

      updatePlan.add(new ModifyCoordinatorDynamicConfigurationStage(toolbox,
                                                                    clusterId,
                                                                    ImplyNodeType.MASTER,
                                                                    planState.getMasterHostAddresses(),
                                                                    planState.getCoordinatorDynamicConfiguration(),
                                                                    true,
                                                                    DruidApiClient.generateAuditAuthor(principal == null ?
                                                                                                       null :
                                                                                                       principal.getDetailedUserId()),
                                                                    "Restoring [maxSegmentsToMove] and " +
                                                                    "[replicationThrottleLimit] " +
                                                                    "to original values after rolling update"
      )
      );
    }
  }

  /**
   * Helper method to calculate which hosts should be modified, given a sorted list of existing hosts, whether a full
   * replacement should take place, and how many instances the final cluster should be composed of overall.
   *
   * If a full replacement should take place, return a list containing all the afforementioned hosts.
   * If a partial replacement should take place, return a sublist of the overall hosts.
   *
   * @param allHosts sorted list of the hosts comprising a node type
   * @param fullReplacement whether or not a full replacement should take place
   * @param finalNumInstances number of instances the final cluster should have
   * @return the sublist of hosts that should be modified in some way
   */
  protected List<Host> getHostsToModify(List<Host> allHosts, boolean fullReplacement, int finalNumInstances)
  {
    // Full replacement returns every host; otherwise the first size minus finalNumInstances hosts,
    // floored at zero. Example: 5 hosts with a final count of 3 gives hosts 0 and 1, while a final
    // count of 5 or more gives an empty list. The partial result is a subList view backed by
    // allHosts.
    return fullReplacement ? allHosts : allHosts.subList(0, Math.max(0, allHosts.size() - finalNumInstances));
  }

  /**
   * Sets replacement flags on planState from the spec diffs; flags are only ever set to true here,
   * so each rule below adds to the ones before it. A restart request anywhere in the transition
   * chain marks every node type except peons.
   */
  protected void determineAffectedNodeTypes(final PlanUpdateState planState)
  {
    if (ListUtils.emptyIfNull(info.getTransitionStateChain()).contains(State.CLUSTER_RESTART_REQUEST_RECEIVED)) {
      planState.setAllNonPeonNodeTypesReplacement(true);
    }

    final DiffResult<Cluster> diffs = planState.getClusterDiffs();

    // A change to any of these spec fields sets replacement of every node type.
    if (DiffResultHelper.contains(diffs, "implyVersionFull") ||
        DiffResultHelper.contains(diffs, "deepStorage") ||
        DiffResultHelper.contains(diffs, "configServerKey") ||
        DiffResultHelper.contains(diffs, "userExtensions") ||
        DiffResultHelper.contains(diffs, "extensionLoadList") ||
        DiffResultHelper.contains(diffs, "customFiles") ||
        DiffResultHelper.contains(diffs, "encryptDataVolumes") ||
        DiffResultHelper.contains(diffs, "securityConfiguration") ||
        DiffResultHelper.contains(diffs, "userTags") ||
        DiffResultHelper.contains(diffs, "useTls") ||
        DiffResultHelper.contains(diffs, "useAuthentication") ||
        DiffResultHelper.contains(diffs, "otelCollector")) {

      planState.setAllNodeTypesReplacement(true);
    }

    // If we are switching between managed zk and arbitrary zk, or if the number of masters is changing with managed zk,
    // then all the node types must be upgraded in order to propagate updated zk nodes.
    if (
        (planState.getStartingCluster().getZooKeeper() instanceof ManagedZooKeeper || planState.getEndingCluster()
                                                                                               .getZooKeeper() instanceof ManagedZooKeeper) &&
        DiffResultHelper.contains(diffs, "masterInstanceCount")
    ) {
      // Example: a change in master count fires this only when either side uses managed ZooKeeper;
      // with external ZooKeeper on both sides a master count change alone does not.
      planState.setAllNodeTypesReplacement(true);
    }

    // Trigger on metadata storage type change.
    if (!planState.getStartingCluster().getMetadataStorage().getClass().equals(planState.getEndingCluster().getMetadataStorage().getClass())) {
      planState.setFullMasterReplacement(true);
      planState.setFullQueryReplacement(true);
      planState.setFullColdTierQueryReplacement(true);
    }

    // Trigger on deep storage type change.
    if (!planState.getStartingCluster().getDeepStorage().getClass().equals(planState.getEndingCluster().getDeepStorage().getClass())) {
      planState.setFullMasterReplacement(true);
      planState.setFullQueryReplacement(true);
      planState.setFullColdTierQueryReplacement(true);
    }

    // Force a full replacement of all node types if zookeeper is added, removed, modified, etc.
    // This applies to external zookeeper implementations.
    final ZooKeeper startingZk = planState.getStartingCluster().getZooKeeper();
    final ZooKeeper endingZk = planState.getEndingCluster().getZooKeeper();

    // Matches going from no ZooKeeper to an external one, from an external one to none, a change
    // of ZooKeeper class, or any reported ZooKeeper field diff. Appearance or removal of a managed
    // ZooKeeper is caught only by the last clause.
    if ((startingZk == null && endingZk != null && !(endingZk instanceof ManagedZooKeeper))
        || (endingZk == null && startingZk != null && !(startingZk instanceof ManagedZooKeeper))
        || (startingZk != null && endingZk != null && !startingZk.getClass().equals(endingZk.getClass()))
        || DiffResultHelper.contains(diffs, "zooKeeper")) {
      planState.setAllNodeTypesReplacement(true);
    }

    // An instance type change forces full replacement of that tier's hosts; the same applies to
    // query instance types below.
    if (DiffResultHelper.contains(diffs, "masterInstanceType")) {

      planState.setFullMasterReplacement(true);
    }

    if (DiffResultHelper.contains(diffs, "queryInstanceType")) {
      planState.setFullQueryReplacement(true);
    }

    // Collects the custom-property keys, one per service or tier config file, whose settings
    // changed. Later checks test this set against DruidConfigFile keys to pick node types.
    Set<String> touchedServiceTypes = new HashSet<>();
    // Collect the service type keys touched by custom druid property changes
    final Diff<Map<String, String>> customDruidPropertiesDiff = DiffResultHelper.get(diffs, "customDruidProperties");
    if (customDruidPropertiesDiff != null) {

      // Keys added, removed or changed in value all count; see
      // determineAffectedNodeTypesFromCustomProperties.
      touchedServiceTypes.addAll(determineAffectedNodeTypesFromCustomProperties(customDruidPropertiesDiff));
    }

    if (DiffResultHelper.contains(diffs, "featureFlags")) {
      // If there are any changed feature flags we need to figure out which service types they correspond to so we can
      // mark those as changed here. So, we will pull out the changed feature flags, take the intersection of the
      // previous and next lists to get identical feature flags, then subtract them out of the list of all feature flags.
      final Set<String> unmodifiedFeatureFlagIds =
          planState.getStartingCluster().getFeatureFlags() == null ? new HashSet<>() : new HashSet<>(
              planState.getStartingCluster().getFeatureFlags()
          );
      // Example: starting flags {a, b} and ending flags {b, c} leave {b} unmodified, so the
      // touched set built below is {a, c}. A null flag list counts as empty.
      unmodifiedFeatureFlagIds.retainAll(
          planState.getEndingCluster().getFeatureFlags() == null ? ImmutableList.of() : planState.getEndingCluster()
                                                                                                 .getFeatureFlags()
      );
      final Set<String> touchedFeatureFlagIds = new HashSet<>();
      if (planState.getStartingCluster().getFeatureFlags() != null) {
        touchedFeatureFlagIds.addAll(planState.getStartingCluster().getFeatureFlags());
      }
      if (planState.getEndingCluster().getFeatureFlags() != null) {
        touchedFeatureFlagIds.addAll(planState.getEndingCluster().getFeatureFlags());
      }
      touchedFeatureFlagIds.removeAll(unmodifiedFeatureFlagIds);
      // Each touched flag that defines Druid properties adds its property file keys; flags with
      // none add nothing here.
      touchedServiceTypes.addAll(FeatureFlag.getForIds(
              touchedFeatureFlagIds,
              toolbox.getRefreshableConstants()
          )
          .stream()
          .filter(x -> x.getDruidProperties() != null)
          .flatMap(x -> x.getDruidProperties().keySet().stream())
          .collect(Collectors.toSet())
      );

      // Special case for s3v2 flag because we enable it in multiple service types.
      if (touchedFeatureFlagIds.contains(FeatureFlags.S3_SIGNATURE_V2.toString())) {
        // This flag adds historical, middle-manager and cold-historical keys directly, regardless
        // of the keys it defines.
        touchedServiceTypes.addAll(
            ImmutableSet.of(
                DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL),
                DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER),
                DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COLD_HISTORICAL)
            )
        );
      }
      // Also special case for use_indexers
      if (touchedFeatureFlagIds.contains(FeatureFlags.USE_INDEXERS.toString())) {
        touchedServiceTypes.addAll(
            ImmutableSet.of(
                DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER)
            )
        );
      }
      // Special case for single_az flag since we replace nodes in all tiers
      if (touchedFeatureFlagIds.contains(FeatureFlags.SINGLE_AZ.toString())) {
        planState.setFullQueryReplacement(true);
        planState.setFullColdTierQueryReplacement(true);
        // Every data tier is marked, together with query, cold-tier query and cold-tier data
        // nodes; masters are left to the other rules.
        planState.getDataTierInfoMap().values().forEach(dataTier -> dataTier.setFullReplacement(true));
        planState.setFullColdTierDataReplacement(true);
      }
      // Special case for keycloak_auth
      if (touchedFeatureFlagIds.contains(FeatureFlags.KEYCLOAK_AUTH.toString())) {
        planState.setAllNodeTypesReplacement(true);
      }
      // Special case for switching java 17 usage
      if (touchedFeatureFlagIds.contains(FeatureFlags.USE_JAVA17.toString())) {
        planState.setAllNodeTypesReplacement(true);
      }
      // Special case for switching java 21 usage
      if (touchedFeatureFlagIds.contains(FeatureFlags.USE_JAVA21.toString())) {
        planState.setAllNodeTypesReplacement(true);
      }
      // Special case for continuous profiling
      if (touchedFeatureFlagIds.contains(FeatureFlags.CONTINUOUS_PROFILING.toString())) {
        planState.setAllNodeTypesReplacement(true);
      }
      // Special case for immutable containers, which replaces all non-peons
      if (touchedFeatureFlagIds.contains(FeatureFlags.IMMUTABLE_CONTAINERS.toString())) {
        planState.setAllNonPeonNodeTypesReplacement(true);
      }
      // Special case for reserving threads for non-query requests, which replaces the query hosts
      if (touchedFeatureFlagIds.contains(FeatureFlags.RESERVE_THREADS_FOR_NON_QUERY_REQUESTS.toString())) {
        planState.setFullQueryReplacement(true);
      }
      // Special case to handle force update for external elb service type
      if (touchedFeatureFlagIds.contains(FeatureFlags.DISABLE_EXTERNAL_ELB.toString())) {
        planState.setFullQueryReplacement(true);
      }
    }

    // The common properties key reaches every service, so all node types are replaced.
    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COMMON))) {
      planState.setAllNodeTypesReplacement(true);
    }

    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL)) ||
        touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER))) {
      // Untiered historical or middle-manager keys apply to all data tiers, so every tier is
      // marked.
      planState.getDataTierInfoMap().values().forEach(dataTier -> dataTier.setFullReplacement(true));
    }

    // Each tier is checked for tier-specific property keys and a change of name, instance type or
    // priority, and gets its instance counts. Example: tier 2 going from 4 to 6 instances gives
    // delta +2, desired 6 and original 4; a tier missing from the ending spec gets desired 0 and a
    // delta equal to minus its starting count.
    planState.getDataTierInfoMap().forEach((nodeType, dataTier) -> {
      final int dataTierNumber = nodeType.getTierNumber();
      // set up full data node replacement for each tierId with changed druid config
      if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(
          ServiceType.HISTORICAL,
          ServiceTier.fromInteger(dataTierNumber)
      )) ||
          touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(
              ServiceType.MIDDLE_MANAGER,
              ServiceTier.fromInteger(dataTierNumber)
          )
          )
      ) {
        dataTier.setFullReplacement(true);
      }

      // set up full data node replacement if a tier's name, instanceType or priority is updated
      final InstanceTier endingDataTier = planState.getEndingCluster()
                                                   .getDataInstanceTiers() == null ?
                                          null :
                                          planState.getEndingCluster()
                                                   .getDataInstanceTiers()
                                                   .get(dataTierNumber);
      final InstanceTier startingDataTier = planState.getStartingCluster()
                                                     .getDataInstanceTiers() == null ?
                                            null :
                                            planState.getStartingCluster()
                                                     .getDataInstanceTiers()
                                                     .get(dataTierNumber);
      // Attribute changes are compared only when the tier exists on both sides; adding or removing
      // a tier changes counts alone.
      if (endingDataTier != null && startingDataTier != null &&
          (!endingDataTier.getName().equals(startingDataTier.getName()) ||
           !endingDataTier.getInstanceType().equals(startingDataTier.getInstanceType()) ||
           !endingDataTier.getPriority().equals(startingDataTier.getPriority()))) {
        dataTier.setFullReplacement(true);
      }

      dataTier.setInstanceCountDelta((endingDataTier == null ? 0 : endingDataTier.getInstanceCount()) - (startingDataTier == null ?
                                                                                                         0 :
                                                                                                         startingDataTier.getInstanceCount()));
      dataTier.setDesiredInstanceCount(endingDataTier == null ? 0 : endingDataTier.getInstanceCount());
      dataTier.setOriginalInstanceCount(startingDataTier == null ? 0 : startingDataTier.getInstanceCount());
      // The ending tier name wins, falling back to the starting name so a removed tier keeps its
      // label, and to null when neither exists.
      dataTier.setTierName(
          endingDataTier == null ? (startingDataTier == null ? null : startingDataTier.getName()) : endingDataTier.getName());
    });

    // Broker, router and pivot keys all map to the query node type.
    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.BROKER)) ||
        touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.ROUTER)) ||
        touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.PIVOT))) {
      planState.setFullQueryReplacement(true);
    }

    // Coordinator and overlord keys both map to the master node type.
    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COORDINATOR)) ||
        touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.OVERLORD))) {
      planState.setFullMasterReplacement(true);
    }

    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COLD_BROKER))) {
      planState.setFullColdTierQueryReplacement(true);
    }

    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.COLD_HISTORICAL))) {
      planState.setFullColdTierDataReplacement(true);
    }

    // This is the only rule in this method that targets peons alone.
    if (touchedServiceTypes.contains(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.PEON))) {
      planState.setFullPeonReplacement(true);
    }

    // A change to the pivot or mapbox settings replaces query nodes and nothing else.
    if (DiffResultHelper.contains(diffs, "pivot")) {
      // Pivot or mapbox settings changes require a replacement of all query node types.
      planState.setFullQueryReplacement(true);
    }

    if (DiffResultHelper.contains(diffs, "mapbox")) {
      planState.setFullQueryReplacement(true);
    }
  }

  protected boolean isRollingUpdate()
  {
    // Only ROLLING counts; HARD and any other type return false.
    return UpdateType.ROLLING.equals(info.getUpdateType());
  }

  /**
   * Returns the keys whose entries differ between the two sides. Example: prev {a=1, b=2} and next
   * {b=3, c=4} differ in the entries a=1, b=2, b=3 and c=4, giving keys {a, b, c}. A null side is
   * treated as an empty map.
   */
  private Set<String> determineAffectedNodeTypesFromCustomProperties(
      final Diff<Map<String, String>> customPropertiesDiff
  )
  {
    final Map<String, String> prev = MapUtils.emptyIfNull(customPropertiesDiff.getLeft());
    final Map<String, String> next = MapUtils.emptyIfNull(customPropertiesDiff.getRight());

    final Set<Map.Entry<String, String>> symDiff = Sets.symmetricDifference(prev.entrySet(), next.entrySet());
    return symDiff.stream().map(Map.Entry::getKey).collect(Collectors.toSet());
  }

  /**
   * The base version ignores its arguments and always returns the same three tiers, each with a
   * new DataTierInfo. The map itself can't be changed, but determineAffectedNodeTypes sets fields
   * on the DataTierInfo values.
   */
  protected Map<ImplyNodeType, DataTierInfo> constructDataTierInfoMap(
      final Cluster startingCluster,
      final Cluster endingCluster,
      final ClusterNodes startingClusterNodes,
      final ClusterNodes endingClusterNodes
  )
  {
    return ImmutableMap.of(
        ImplyNodeType.DATA_TIER_1, new DataTierInfo(ImplyNodeType.DATA_TIER_1),
        ImplyNodeType.DATA_TIER_2, new DataTierInfo(ImplyNodeType.DATA_TIER_2),
        ImplyNodeType.DATA_TIER_3, new DataTierInfo(ImplyNodeType.DATA_TIER_3)
    );
  }

  /**
   * Fills planState with live cluster state such as hosts and master addresses before planning;
   * returning false stops innerHandle.
   */
  protected abstract boolean populateInitialClusterState(PlanUpdateState planState);

  protected abstract void addRollingMasterReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan);

  protected abstract void addNonRollingMasterReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan);

  /**
   * No-op default; called once for a ROLLING DATA pass or once up front in a HARD plan.
   */
  protected void addPreDataUpdateStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  /**
   * No-op default; called after the data tiers in a ROLLING plan or once after all replacements in
   * a HARD plan.
   */
  protected void addPostDataUpdateStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  protected abstract void addRollingDataReplacementStages(
      PlanUpdateState planState,
      ImplyNodeType nodeType,
      Deque<Stage> updatePlan
  );

  protected abstract void addNonRollingDataReplacementStages(
      PlanUpdateState planState,
      ImplyNodeType nodeType,
      Deque<Stage> updatePlan
  );

  protected abstract void addRollingQueryReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan);

  protected abstract void addNonRollingQueryReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan);

  /**
   * No-op defaults: without an override, peon entries in the update order add no stages.
   */
  protected void addRollingPeonReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  protected void addNonRollingPeonReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  protected abstract void addAwaitMasterInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan);

  protected abstract void addAwaitQueryInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan);

  protected abstract void addAwaitDataInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan);

  /**
   * No-op defaults for cold-tier readiness waits; addPostUpdateStages calls them for every update
   * type unless validation is skipped.
   */
  protected void addAwaitColdTierQueryInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  protected void addAwaitColdTierDataInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  /**
   * No-op defaults; generateUpdatePlan uses these cold-tier builders for both ROLLING and HARD
   * updates.
   */
  protected void addNonRollingColdTierDataReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  protected void addNonRollingColdTierQueryReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    return;
  }

  private void addServiceTypePreUpdateStages(
      ImplyNodeServiceType serviceType,
      PlanUpdateState planState,
      Deque<Stage> updatePlan
  )
  {
    // Only DATA has a pre-update hook; every other service type adds nothing.
    switch (serviceType) {
      case DATA:
        addPreDataUpdateStages(planState, updatePlan);
        break;
      default:
        break;

    }
  }

  private void addServiceTypePostUpdateStages(
      ImplyNodeServiceType serviceType,
      PlanUpdateState planState,
      Deque<Stage> updatePlan
  )
  {
    // Mirrors the pre-update dispatch: only DATA adds post-update stages.
    switch (serviceType) {
      case DATA:
        addPostDataUpdateStages(planState, updatePlan);
        break;
      default:
        break;

    }
  }
}
