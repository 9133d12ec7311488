/*
 * Plans the ordered list of stages that moves an on-premises cluster from its starting host layout
 * to its ending one. It adds host-level scaling, rollback handling and per-role health checks to
 * the shared rolling-update planner. populateInitialClusterState must run first: it refuses to
 * plan while any target host is offline, and it fills the instance state (onlineNodes,
 * startingNodes, previouslyModifiedHosts) that the later planning methods read. addPreUpdateStages
 * sorts hosts into added, removed, modified and unchanged, then appends stages to the deque. A
 * non-rolling update starts them all together; a rolling one goes host by host so each role stays
 * served. The tier replacement methods share planState's already-updated host set, so a host
 * handled by one pass is skipped by later non-rolling passes and aborts later rolling ones.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.notice.cluster.PlanRollingUpdateNotice;
import io.imply.cloud.manager.stage.AwaitMiddleManagerIdleStage;
import io.imply.cloud.manager.stage.AwaitMiddleManagerTaskStatusStage;
import io.imply.cloud.manager.stage.AwaitSegmentsAvailableStage;
import io.imply.cloud.manager.stage.DisableMiddleManagerStage;
import io.imply.cloud.manager.stage.EnableMiddleManagerStage;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.DataTierInfo;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.PlanUpdateState;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.User;
import io.imply.cloud.onprem.stage.OnPremAwaitDataInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitMasterInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitQueryInstancesAvailableStage;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremCheckZooKeeperStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.stage.creation.OnPremStopServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.DiffResultHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class OnPremPlanRollingUpdateNotice
    extends PlanRollingUpdateNotice
    implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremPlanRollingUpdateNotice.class);

  /**
   * Same object as the inherited toolbox, kept with its on-prem type for the on-prem config flags,
   * the fetch and become stages and the data await stage.
   */
  private final OnPremManagerToolbox onPremManagerToolbox;

  /**
   * Hosts touched by an earlier attempt, read from its completed rolling stages during a rollback
   * and empty otherwise. When non-empty it narrows the rolling replacement passes to these hosts
   * and decides which unchanged hosts are restarted or skipped for re-enabling.
   */
  private Set<String> previouslyModifiedHosts = new HashSet<>();

  /**
   * Host-to-configuration map the plan treats as the current cluster. For a normal update it holds
   * the starting nodes; on rollback it holds the hosts from either layout that pass the health
   * checks. The added, removed and modified classification is computed against this map.
   */
  private Map<String, NodeConfiguration> startingNodes = new HashMap<>();

  /**
   * Addresses Grove reported online when the state was populated; used to pick which removed data
   * hosts can be drained before they are stopped.
   */
  private List<String> onlineNodes;

  @Inject
  public OnPremPlanRollingUpdateNotice(
      OnPremManagerToolbox toolbox
  )
  {
    super(toolbox);
    this.onPremManagerToolbox = toolbox;
  }

  /**
   * Returns false, with an info notification, when any host of the ending layout is missing from
   * Grove's online list, so no plan is built until all are up. Otherwise it stores the union of
   * old and new master hosts on planState and fills startingNodes and, on rollback,
   * previouslyModifiedHosts. It must run before addPreUpdateStages, which reads these fields.
   */
  protected boolean populateInitialClusterState(PlanUpdateState planState)
  {
    planState.setHosts(null);

    // collect the addresses of the currently online nodes
    onlineNodes = (List<String>) toolbox.getGroveClient()
                                        .getGroveNodes(planState.getAccount().getGroveServer(), true)
                                        .stream()
                                        .map(Node::getAddress)
                                        .collect(Collectors.toList());

    final Map<String, NodeConfiguration> endingClusterNodes = planState.getFilteredEndingClusterNodes();
    final Map<String, NodeConfiguration> startingClusterNodes = planState.getFilteredStartingClusterNodes();

    // check for offline nodes in new configuration
    final List<String> endingHosts = ClusterNodesHelper.getSortedHosts(endingClusterNodes);

    // Ending hosts minus online hosts. For example, ending [a, b, c] with only a and c online
    // leaves [b], which blocks the update.
    final List<String> offlineHosts = new ArrayList<>(endingHosts);
    offlineHosts.removeAll(onlineNodes);
    if (!offlineHosts.isEmpty()) {
      addInfoNotification("Waiting to update - the following nodes are offline: %s", offlineHosts);
      return false;
    }

    addInfoNotification("All nodes in proposed cluster are online");

    // The union of old and new master hosts is what the disable, drain and coordinator-config
    // stages built later receive.
    final Set<String> allMasterHosts = new HashSet<>(ClusterNodesHelper.getSortedMasterHosts(endingClusterNodes));
    allMasterHosts.addAll(ClusterNodesHelper.getSortedMasterHosts(startingClusterNodes));
    planState.setMasterHostAddresses(allMasterHosts);

    if (planState.isPerformingRollback() && info.getUpdateState() != null) {
      // Any host that had its config payload written, or its services stopped, in the earlier
      // attempt counts as previously modified.
      for (Stage stage : info.getUpdateState().getCompletedRollingStages()) {
        if (stage instanceof OnPremWriteConfigServerRequestPayloadStage) {
          previouslyModifiedHosts.add(
              ((OnPremWriteConfigServerRequestPayloadStage) stage).getHost()
          );
        }

        if (stage instanceof OnPremStopServicesStage) {
          previouslyModifiedHosts.addAll(((OnPremStopServicesStage) stage).getHosts());
        }
      }

      // Ending entries go in first and starting entries second, so for a host that is healthy in
      // both layouts the starting configuration wins. Unhealthy hosts are left out entirely. In
      // addPreUpdateStages this makes such a host look added if the ending layout keeps it, and
      // puts it in no group if the ending layout drops it.
      for (Map.Entry<String, NodeConfiguration> node : endingClusterNodes.entrySet()) {
        if (isHealthy(node.getKey(), node.getValue(), planState.getClusterId())) {
          startingNodes.put(node.getKey(), node.getValue());
        }
      }

      for (Map.Entry<String, NodeConfiguration> node : startingClusterNodes.entrySet()) {
        if (isHealthy(node.getKey(), node.getValue(), planState.getClusterId())) {
          startingNodes.put(node.getKey(), node.getValue());
        }
      }
    } else {
      startingNodes.putAll(startingClusterNodes);
    }

    return true;
  }

  /**
   * Extends the base decision: a metadataStorage change in the cluster diff forces full master and
   * query replacement.
   */
  @Override
  protected void determineAffectedNodeTypes(PlanUpdateState planState)
  {
    super.determineAffectedNodeTypes(planState);

    if (DiffResultHelper.contains(planState.getClusterDiffs(), "metadataStorage")) {
      planState.setFullMasterReplacement(true);
      planState.setFullQueryReplacement(true);
    }
  }

  /**
   * Queues the optional metadata-database and ZooKeeper checks first, ahead of any scaling stages.
   * With no per-host diff, the base stages are all that follows; otherwise the scaling stages come
   * first and the base stages are appended last on every path.
   */
  @Override
  protected void addPreUpdateStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    // CHECKSTYLE.OFF:Regexp
    if (!onPremManagerToolbox.getOnPremManagerConfig().isSkipClusterMetadataStoreCheck()) {
      updatePlan.add(new OnPremMaybeCreateMetadataDatabaseStage(toolbox, planState.getClusterId()));
    }

    if (!onPremManagerToolbox.getOnPremManagerConfig().isSkipClusterZkCheck()) {
      updatePlan.add(new OnPremCheckZooKeeperStage(toolbox, planState.getClusterId()));
    }
    // CHECKSTYLE.ON:Regexp

    // handle scaling
    if (planState.getDiffClusterNodes().isEmpty()) {
      super.addPreUpdateStages(planState, updatePlan);
      return;
    }

    // these are the nodesets operated on, which is a subset of the planState nodesets since nodesets which
    // aren't a part of the diff are already a part of the planState
    final List<String> addedNodes =
        planState.getFilteredEndingClusterNodes()
                 .keySet()
                 .stream()
                 .filter(x -> !startingNodes.containsKey(x) || startingNodes.get(x).getNodeTypes().isEmpty())
                 .collect(Collectors.toList());

    // Added hosts, computed above, are ending hosts that are missing from startingNodes or had no
    // node types there. Removed hosts are in startingNodes but not in the ending layout.
    final List<String> removedNodes =
        startingNodes.keySet()
                     .stream()
                     .filter(x -> !planState.getFilteredEndingClusterNodes().containsKey(x))
                     .collect(Collectors.toList());

    // Modified hosts exist in both layouts and have a non-empty starting type set that differs
    // from the ending one. A host going from no types to some types counts as added instead.
    final List<String> modifiedNodes =
        startingNodes.entrySet()
                     .stream()
                     .filter(x -> planState.getFilteredEndingClusterNodes().containsKey(x.getKey()))
                     .filter(x -> !x.getValue().getNodeTypes().isEmpty() && !planState.getFilteredEndingClusterNodes()
                                                                                      .get(x.getKey())
                                                                                      .getNodeTypes()
                                                                                      .equals(x.getValue()
                                                                                               .getNodeTypes()))
                     .map(Map.Entry::getKey)
                     .collect(Collectors.toList());

    // list of unchanged nodes
    final List<String> unchangedNodes = new ArrayList<>(startingNodes.keySet());
    // What remains are hosts with the same types in both layouts, which count as unchanged.
    unchangedNodes.removeAll(addedNodes);
    unchangedNodes.removeAll(removedNodes);
    unchangedNodes.removeAll(modifiedNodes);

    // handle rollback case
    if (planState.isPerformingRollback()) {
      // nodes needing to be stopped and not already a part of the starting nodes
      final List<String> removed =
          previouslyModifiedHosts.stream()
                                 .filter(h -> !startingNodes.containsKey(h))
                                 .filter(h -> !planState.getFilteredEndingClusterNodes().containsKey(h))
                                 .collect(Collectors.toList());

      // if necessary, stop any newly scaled hosts
      if (!removed.isEmpty()) {
        // Stops hosts the earlier attempt brought up that are neither in startingNodes nor in the
        // ending layout.
        addStopServiceStages(removed, planState, updatePlan);
      }

      // must re-enable disabled MiddleManagers; this only matters for rolling update; non-rolling is forced new and all MMs are restarted regardless
      reenableMiddleManagers(getDataNodesFilteredByHost(startingNodes, unchangedNodes), planState, updatePlan);
    }

    // handle non-rolling update case
    if (!isRollingUpdate()) {
      // Non-rolling: all added and modified hosts get their new config and start together, then
      // removed hosts are stopped, with no draining or availability waits.
      addBecomeServiceStages(
          ImmutableList
              .<String>builder()
              .addAll(addedNodes)
              .addAll(modifiedNodes)
              .build(),
          planState,
          updatePlan
      );

      addStopServiceStages(removedNodes, planState, updatePlan);

      super.addPreUpdateStages(planState, updatePlan);
      return;
    }

    // rolling update from here down
    final Map<String, NodeConfiguration> currentView = new HashMap<>(startingNodes);
    // Captured from the removed hosts' starting roles before currentView starts changing.
    final List<String> removedDataNodes = getDataNodesFilteredByHost(startingNodes, removedNodes);

    // bring up the added nodes first
    if (!addedNodes.isEmpty()) {
      // Added hosts start together, then the plan waits until the master, query and data counts
      // match currentView with these hosts included. For example, 2 data hosts plus one added data
      // host waits for 3.
      addBecomeServiceStages(ImmutableList.copyOf(addedNodes), planState, updatePlan);
      addedNodes.forEach(node -> currentView.put(node, planState.getFilteredEndingClusterNodes().get(node)));
      addAwaitInstancesAvailableStage(planState, updatePlan, currentView);
    }

    // On rollback, unchanged hosts that the earlier attempt touched are re-applied one at a time,
    // with a wait on the updated counts after each.
    unchangedNodes.stream()
                  .filter(previouslyModifiedHosts::contains)
                  .forEach(node -> {
                    addBecomeServiceStages(ImmutableList.of(node), planState, updatePlan);
                    currentView.put(node, planState.getFilteredEndingClusterNodes().get(node));
                    addAwaitInstancesAvailableStage(planState, updatePlan, currentView);
                  });

    // adjust coordinator dynamic configuration
    maybeUpdateCoordinatorDynamicConfiguration(planState, updatePlan, modifiedNodes, removedNodes);

    // Modified hosts restart in rounds that keep each of their old roles served by another host;
    // see recursivelyUpdateNodes.
    recursivelyUpdateNodes(planState, updatePlan, modifiedNodes, currentView);

    // drain and stop the removed data nodes that are online, then stop the remaining removed nodes
    final List<String> onlineRemovedDataNodes = new ArrayList<>(removedDataNodes);
    // Only removed data hosts that are still online can be drained. Each one is disabled, drained
    // and stopped before the next one begins.
    onlineRemovedDataNodes.retainAll(onlineNodes);

    addRollingStopDataNodesStages(onlineRemovedDataNodes, planState, updatePlan);

    // Leaves removedNodes holding the non-data and offline removed hosts, which are then stopped
    // in one stage.
    removedNodes.removeAll(onlineRemovedDataNodes);

    addStopServiceStages(removedNodes, planState, updatePlan);

    super.addPreUpdateStages(planState, updatePlan);
  }

  /**
   * Plans modified hosts in rounds. In a round, a host is taken only if getSortedHosts still finds
   * more than one host for its starting node types in currentView. A taken host is then removed
   * from currentView, which is the caller's map, so later hosts in the same round see the reduced
   * view. For example, if A and B are the only query hosts, A is taken (2 found) and B is not (1
   * found). B waits for the next round, where updatedView holds A with its ending config. Each
   * round takes at least one host or throws, so the recursion ends.
   */
  private void recursivelyUpdateNodes(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      final List<String> hosts,
      final Map<String, NodeConfiguration> currentView
  )
  {
    if (hosts.isEmpty()) {
      return;
    }

    final List<String> hostsLeft = new ArrayList<>(hosts);
    final List<String> toModify = new ArrayList<>();
    // snapshot keeps the view from before this round's removals and is the map the rolling stages
    // count against and update. updatedView adds the taken hosts' ending configs for the next
    // round.
    final Map<String, NodeConfiguration> snapshot = new HashMap<>(currentView);
    final Map<String, NodeConfiguration> updatedView = new HashMap<>(currentView);

    // only modify hosts whose node types are still served by another host in the current view
    for (String host : hosts) {
      NodeConfiguration originalConfig = startingNodes.get(host);
      NodeConfiguration updatedConfig = planState.getFilteredEndingClusterNodes().get(host);

      if (ClusterNodesHelper.getSortedHosts(currentView, originalConfig.getNodeTypes()).size() > 1) {
        toModify.add(host);
        currentView.remove(host);
        updatedView.put(host, updatedConfig);
        hostsLeft.remove(host);
      }
    }

    // Every remaining host is the last one serving one of its roles, so no order keeps every role
    // served and planning stops.
    if (toModify.isEmpty()) {
      throw new ISE("Rolling update could not be planned, aborting");
    }

    // plan against a snapshot of the view taken before this round's removals
    addRollingBecomeServiceStages(toModify, planState, updatePlan, startingNodes, snapshot);

    // recursively solve for all nodes
    recursivelyUpdateNodes(planState, updatePlan, hostsLeft, updatedView);
  }

  /**
   * Returns, in the order of hosts, those present in nodes that have at least one type matching p.
   * A null hosts collection gives an empty list, and hosts absent from nodes are dropped.
   */
  private List<String> getNodesFilteredByHostAndType(
    Map<String, NodeConfiguration> nodes,
    Collection<String> hosts,
    Predicate<ImplyNodeType> p
  )
  {
    if (hosts == null) {
      return new ArrayList<>();
    }

    return hosts.stream()
                .filter(nodes::containsKey)
                .filter(x -> nodes.get(x).getNodeTypes().stream().anyMatch(p))
                .collect(Collectors.toList());
  }

  private List<String> getDataNodesFilteredByHost(Map<String, NodeConfiguration> nodes, Collection<String> hosts)
  {
    return getNodesFilteredByHostAndType(nodes, hosts, ImplyNodeType::isDataType);
  }

  /**
   * Queues one stage that applies a coordinator dynamic config with maxSegmentsToMove 200 and
   * replicationThrottleLimit 2000. This happens only if a modified host is a data host before or
   * after the update, or a removed host was a data host. When the helper returns null, no stage is
   * added and the modified flag stays unset. The audit author comes from the thread's principal,
   * or null when there is none.
   */
  private void maybeUpdateCoordinatorDynamicConfiguration(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      Collection<String> modifiedNodes,
      List<String> removedNodes
  )
  {
    // modification only matters if data nodes are being affected
    if (getDataNodesFilteredByHost(startingNodes, modifiedNodes).isEmpty()
        && getDataNodesFilteredByHost(planState.getFilteredEndingClusterNodes(), modifiedNodes).isEmpty()
        && getDataNodesFilteredByHost(startingNodes, removedNodes).isEmpty()) {
      return;
    }

    final String config = toolbox.getClusterUpdateHelper()
                                 .generateModifiedCoordinatorDynamicConfiguration(
                                     planState.getCoordinatorDynamicConfiguration(),
                                     200,
                                     2000
                                 );

    if (config != null) {
      final User principal = ThreadLocalContext.getPrincipal();

      updatePlan.add(new ModifyCoordinatorDynamicConfigurationStage(
          toolbox,
          planState.getClusterId(),
          null,
          planState.getMasterHostAddresses(),
          config,
          false,
          DruidApiClient.generateAuditAuthor(principal == null ? null : principal.getDetailedUserId()),
          String.format(
              "Temporarily setting [maxSegmentsToMove=%d] and [replicationThrottleLimit=%d] for rolling update",
              200,
              2000
          )
      ));

      // Records on the plan state that this plan changed the coordinator config.
      planState.setCoordinatorDynamicConfigurationModified(true);
    }
  }

  /**
   * Restarts hosts one after another with their ending configuration. For each host it counts the
   * data, query and master hosts in currentView and drains the host first if it was a data host.
   * It then writes the config, starts services, and waits for each role the host ends with. The
   * awaited count stays the same if the host already had that role and grows by one if it gains
   * it. For example, 3 data hosts in view and a query host turning data waits for 4. The
   * startingNodes parameter hides the field.
   */
  private void addRollingBecomeServiceStages(
      List<String> hosts,
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      Map<String, NodeConfiguration> startingNodes,
      Map<String, NodeConfiguration> currentView
  )
  {
    // node roles before and after the update
    final List<String> wasData = getDataNodesFilteredByHost(startingNodes, hosts);
    final List<String> wasQuery =
        getNodesFilteredByHostAndType(startingNodes, hosts, ImplyNodeType.QUERY::equals);
    final List<String> wasMaster =
        getNodesFilteredByHostAndType(startingNodes, hosts, ImplyNodeType.MASTER::equals);

    final List<String> toData = getDataNodesFilteredByHost(planState.getFilteredEndingClusterNodes(), hosts);
    final List<String> toQuery =
        getNodesFilteredByHostAndType(planState.getFilteredEndingClusterNodes(), hosts, ImplyNodeType.QUERY::equals);
    final List<String> toMaster =
        getNodesFilteredByHostAndType(planState.getFilteredEndingClusterNodes(), hosts, ImplyNodeType.MASTER::equals);

    hosts.forEach(host -> {
      // Counts are taken fresh for every host because currentView is updated at the end of each
      // iteration; AtomicInteger only lets the lambda increment the value.
      final AtomicInteger dataCount = new AtomicInteger(ClusterNodesHelper.getSortedDataHosts(currentView).size());
      final AtomicInteger queryCount = new AtomicInteger(ClusterNodesHelper.getSortedQueryHosts(currentView).size());
      final AtomicInteger masterCount = new AtomicInteger(ClusterNodesHelper.getSortedMasterHosts(currentView).size());

      if (wasData.contains(host)) {
        addDisableAndDrain(Collections.singletonList(host), planState, updatePlan);
      }

      addBecomeServiceStages(
          Collections.singletonList(host),
          planState,
          updatePlan
      );

      if (toData.contains(host)) {
        updatePlan.add(new OnPremAwaitDataInstancesAvailableStage(
            onPremManagerToolbox,
            planState.getClusterId(),
            wasData.contains(host) ? dataCount.get() : dataCount.incrementAndGet()
        ));
      }

      if (toQuery.contains(host)) {
        updatePlan.add(new OnPremAwaitQueryInstancesAvailableStage(
            toolbox,
            planState.getClusterId(),
            wasQuery.contains(host) ? queryCount.get() : queryCount.incrementAndGet()
        ));
      }

      if (toMaster.contains(host)) {
        updatePlan.add(new OnPremAwaitMasterInstancesAvailableStage(
            toolbox,
            planState.getClusterId(),
            wasMaster.contains(host) ? masterCount.get() : masterCount.incrementAndGet()
        ));
      }

      currentView.put(host, planState.getFilteredEndingClusterNodes().get(host));
    });
  }

  /**
   * Queues an enable stage for each given host that is not in previouslyModifiedHosts.
   */
  protected void reenableMiddleManagers(List<String> hosts, PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    hosts.stream()
         .filter(h -> !previouslyModifiedHosts.contains(h))
         .forEach(h -> updatePlan.add(new EnableMiddleManagerStage(
             toolbox,
             planState.getClusterId(),
             h
         )));
  }

  private void addDisableAndDrain(List<String> hosts, PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    addDisableAndDrain(hosts, planState, updatePlan, host -> {});
  }

  /**
   * For each host in turn, queues: disable the MiddleManager, wait for it to go idle, wait on its
   * task status, wait for segments to be available, then whatever fn adds for that host. Because
   * fn runs inside the loop, its stages follow that host's drain and come before the next host's
   * drain starts. Null or empty hosts add nothing.
   */
  protected void addDisableAndDrain(List<String> hosts, PlanUpdateState planState, 
                                    Deque<Stage> updatePlan, Consumer<String> fn)
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }

    final String clusterId = planState.getClusterId();
    final Set<String> masterHosts = planState.getMasterHostAddresses();

    for (String host : hosts) {
      updatePlan.add(new DisableMiddleManagerStage(
          toolbox,
          clusterId,
          ImplyNodeType.DATA,
          host,
          masterHosts
      ));

      updatePlan.add(new AwaitMiddleManagerIdleStage(
          toolbox,
          clusterId,
          ImplyNodeType.DATA,
          host,
          masterHosts
      ));

      updatePlan.add(new AwaitMiddleManagerTaskStatusStage(
          toolbox,
          clusterId,
          ImplyNodeType.DATA,
          host
      ));

      updatePlan.add(new AwaitSegmentsAvailableStage(
          toolbox,
          clusterId,
          ImplyNodeType.DATA,
          masterHosts,
          null
      ));

      fn.accept(host);
    }
  }

  /**
   * Gives each data host its own stop stage right after its drain, so removed data hosts leave one
   * at a time.
   */
  private void addRollingStopDataNodesStages(List<String> hosts, PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    addDisableAndDrain(
        hosts,
        planState,
        updatePlan,
        host -> addStopServiceStages(Collections.singletonList(host), planState, updatePlan)
    );
  }

  /**
   * Outside Kubernetes mode, first writes a config-server request payload for each host with its
   * ending node types and the starting cluster's config server key; every host must exist in the
   * ending layout. Then, for each chunk of at most 10 hosts, it queues a config-bundle fetch
   * followed by a become-services stage. For example, 23 hosts give chunks of 10, 10 and 3, which
   * makes six stages.
   */
  private void addBecomeServiceStages(List<String> hosts, PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }

    if (!toolbox.getApplicationConfig().isKubernetesMode()) {
      final Map<String, NodeConfiguration> endingNodes = planState.getFilteredEndingClusterNodes();
      for (String host : hosts) {
        final Set<ImplyNodeType> nodeTypes = endingNodes.get(host).getNodeTypes();
        updatePlan.add(new OnPremWriteConfigServerRequestPayloadStage(
            toolbox,
            planState.getClusterId(),
            nodeTypes,
            planState.getAccount().getGroveServer(),
            host,
            planState.getStartingCluster().getConfigServerKey()
        ));
      }
    }

    List<List<String>> hostChunks = Lists.partition(hosts, 10);
    for (List<String> hostChunk : hostChunks) {
      updatePlan.add(new OnPremFetchConfigBundleStage(
          onPremManagerToolbox,
          planState.getClusterId(),
          planState.getAccount().getGroveServer(),
          hostChunk
      ));
      updatePlan.add(new OnPremBecomeServicesStage(
          onPremManagerToolbox,
          planState.getClusterId(),
          planState.getAccount().getGroveServer(),
          hostChunk
      ));
    }
  }

  /**
   * One stage stops all the given hosts together; null or empty adds nothing.
   */
  private void addStopServiceStages(List<String> hosts, PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }

    updatePlan.add(new OnPremStopServicesStage(
        toolbox,
        planState.getClusterId(),
        planState.getAccount().getGroveServer(),
        hosts
    ));
  }

  /**
   * Returns the given hosts not yet in planState's already-updated set and adds them to that set,
   * so later passes skip them. For example, set {a} and hosts [a, b] return [b] and leave {a, b}.
   * Null returns an empty list and changes nothing.
   */
  private List<String> addToHostsAlreadyUpdatedAndReturnUnprocessed(PlanUpdateState planState, List<String> hosts)
  {
    if (hosts == null) {
      return new ArrayList<>();
    }

    List<String> mutableHosts = new ArrayList<>(hosts);
    mutableHosts.removeAll(planState.getHostsAlreadyUpdated());
    planState.getHostsAlreadyUpdated().addAll(mutableHosts);
    return mutableHosts;
  }

  /**
   * For full master replacement, restarts the ending master hosts one by one with availability
   * waits. On rollback, only hosts the earlier attempt touched are included. If an earlier pass
   * already claimed any of these hosts, the returned list is shorter than hosts and planning
   * aborts. The ending layout is passed as the view the await counts come from.
   */
  protected void addRollingMasterReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (!planState.isFullMasterReplacement()) {
      return;
    }

    final List<String> hosts = ClusterNodesHelper.getSortedMasterHosts(planState.getFilteredEndingClusterNodes());
    if (!previouslyModifiedHosts.isEmpty()) {
      hosts.retainAll(previouslyModifiedHosts);
    }

    List<String> toUpdate = addToHostsAlreadyUpdatedAndReturnUnprocessed(planState, hosts);

    if (!hosts.equals(toUpdate)) {
      throw new ISE("Multi-tenancy node found for rolling update, aborting");
    }

    addRollingBecomeServiceStages(
        toUpdate,
        planState,
        updatePlan,
        planState.getFilteredStartingClusterNodes(),
        planState.getFilteredEndingClusterNodes()
    );
  }

  /**
   * Non-rolling counterpart: all unclaimed ending master hosts get their new config and start
   * together. If none remain, it logs and adds nothing.
   */
  protected void addNonRollingMasterReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (!planState.isFullMasterReplacement()) {
      return;
    }

    final List<String> masterHosts = addToHostsAlreadyUpdatedAndReturnUnprocessed(
        planState,
        ClusterNodesHelper.getSortedMasterHosts(planState.getFilteredEndingClusterNodes())
    );

    if (masterHosts == null || masterHosts.isEmpty()) {
      log.info("No nodes in [MASTER] were found that need replacing, nothing to do!");
      return;
    }

    addBecomeServiceStages(masterHosts, planState, updatePlan);
  }

  /**
   * Rolling replacement of one data tier, given as its node type; planState's tier map must have
   * an entry for that type. Filtering and the abort on already-claimed hosts work as in the master
   * pass. The coordinator config is throttled first because these hosts are passed in as modified
   * data hosts.
   */
  protected void addRollingDataReplacementStages(
      PlanUpdateState planState,
      ImplyNodeType nodeType,
      Deque<Stage> updatePlan
  )
  {
    if (!planState.getDataTierInfoMap().get(nodeType).isFullReplacement()) {
      return;
    }

    final List<String> hosts = ClusterNodesHelper.getSortedHosts(
        planState.getFilteredEndingClusterNodes(),
        Collections.singletonList(nodeType)
    );

    if (!previouslyModifiedHosts.isEmpty()) {
      hosts.retainAll(previouslyModifiedHosts);
    }

    List<String> toUpdate = addToHostsAlreadyUpdatedAndReturnUnprocessed(planState, hosts);

    if (!hosts.equals(toUpdate)) {
      throw new ISE("Multi-tenancy node found for rolling update, aborting");
    }

    maybeUpdateCoordinatorDynamicConfiguration(
        planState,
        updatePlan,
        toUpdate,
        ImmutableList.of()
    );

    addRollingBecomeServiceStages(
        toUpdate,
        planState,
        updatePlan,
        planState.getFilteredStartingClusterNodes(),
        planState.getFilteredEndingClusterNodes()
    );
  }

  /**
   * Non-rolling data tier replacement: unclaimed hosts of the tier start together with their new
   * config, or a log line is written if none remain.
   */
  protected void addNonRollingDataReplacementStages(
      PlanUpdateState planState,
      ImplyNodeType nodeType,
      Deque<Stage> updatePlan
  )
  {
    if (!planState.getDataTierInfoMap().get(nodeType).isFullReplacement()) {
      return;
    }

    final List<String> dataHosts = addToHostsAlreadyUpdatedAndReturnUnprocessed(
        planState,
        ClusterNodesHelper.getSortedHosts(
            planState.getFilteredEndingClusterNodes(),
            Collections.singletonList(nodeType)
        )
    );

    if (dataHosts == null || dataHosts.isEmpty()) {
      log.info("No nodes in [%s] were found that need replacing, nothing to do!", nodeType);
      return;
    }

    addBecomeServiceStages(dataHosts, planState, updatePlan);
  }

  /**
   * Applies the same rolling procedure as the master pass to the ending query hosts when full
   * query replacement is set.
   */
  protected void addRollingQueryReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (!planState.isFullQueryReplacement()) {
      return;
    }

    final List<String> hosts = ClusterNodesHelper.getSortedQueryHosts(planState.getFilteredEndingClusterNodes());

    if (!previouslyModifiedHosts.isEmpty()) {
      hosts.retainAll(previouslyModifiedHosts);
    }

    List<String> toUpdate = addToHostsAlreadyUpdatedAndReturnUnprocessed(planState, hosts);

    if (!hosts.equals(toUpdate)) {
      throw new ISE("Multi-tenancy node found for rolling update, aborting");
    }

    addRollingBecomeServiceStages(
        toUpdate,
        planState,
        updatePlan,
        planState.getFilteredStartingClusterNodes(),
        planState.getFilteredEndingClusterNodes()
    );
  }

  /**
   * Non-rolling query counterpart: all unclaimed ending query hosts restart together.
   */
  protected void addNonRollingQueryReplacementStages(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    if (!planState.isFullQueryReplacement()) {
      return;
    }

    final List<String> queryHosts = addToHostsAlreadyUpdatedAndReturnUnprocessed(
        planState,
        ClusterNodesHelper.getSortedQueryHosts(planState.getFilteredEndingClusterNodes())
    );

    if (queryHosts == null || queryHosts.isEmpty()) {
      log.info("No nodes in [QUERY] were found that need replacing, nothing to do!");
      return;
    }

    addBecomeServiceStages(queryHosts, planState, updatePlan);
  }

  /**
   * Queues a wait for master, query and data, each expecting the number of hosts with that role in
   * nodes; a role with no hosts gets no wait.
   */
  private void addAwaitInstancesAvailableStage(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      Map<String, NodeConfiguration> nodes
  )
  {
    addAwaitMasterInstancesAvailableStage(planState, updatePlan, ClusterNodesHelper.getSortedMasterHosts(nodes));
    addAwaitQueryInstancesAvailableStage(planState, updatePlan, ClusterNodesHelper.getSortedQueryHosts(nodes));
    addAwaitDataInstancesAvailableStage(planState, updatePlan, ClusterNodesHelper.getSortedDataHosts(nodes));
  }

  private void addAwaitMasterInstancesAvailableStage(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      List<String> hosts
  )
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }
    updatePlan.add(new OnPremAwaitMasterInstancesAvailableStage(
        toolbox,
        planState.getClusterId(),
        hosts.size()
    ));
  }

  /**
   * These protected overloads take the expected count from the ending layout.
   */
  protected void addAwaitMasterInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    addAwaitMasterInstancesAvailableStage(
        planState,
        updatePlan,
        ClusterNodesHelper.getSortedMasterHosts(planState.getFilteredEndingClusterNodes())
    );
  }

  private void addAwaitQueryInstancesAvailableStage(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      List<String> hosts
  )
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }
    updatePlan.add(new OnPremAwaitQueryInstancesAvailableStage(
        toolbox,
        planState.getClusterId(),
        hosts.size()
    ));
  }

  protected void addAwaitQueryInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    addAwaitQueryInstancesAvailableStage(
        planState,
        updatePlan,
        ClusterNodesHelper.getSortedQueryHosts(planState.getFilteredEndingClusterNodes())
    );
  }

  private void addAwaitDataInstancesAvailableStage(
      PlanUpdateState planState,
      Deque<Stage> updatePlan,
      List<String> hosts
  )
  {
    if (hosts == null || hosts.isEmpty()) {
      return;
    }
    updatePlan.add(new OnPremAwaitDataInstancesAvailableStage(
        onPremManagerToolbox,
        planState.getClusterId(),
        hosts.size()
    ));
  }

  protected void addAwaitDataInstancesAvailableStage(PlanUpdateState planState, Deque<Stage> updatePlan)
  {
    addAwaitDataInstancesAvailableStage(
        planState,
        updatePlan,
        ClusterNodesHelper.getSortedDataHosts(planState.getFilteredEndingClusterNodes())
    );
  }

  /**
   * A host passes only if every role it has reports healthy through the Druid API client. Roles
   * are checked in the order data, query, master, and checking stops at the first failure; a host
   * with no types passes.
   */
  private boolean isHealthy(String host, NodeConfiguration nodeConfiguration, String clusterId)
  {
    final Set<ImplyNodeType> types = nodeConfiguration.getNodeTypes();

    if (types.stream().anyMatch(ImplyNodeType::isDataType)) {
      if (!isDataHealthy(host, clusterId)) {
        return false;
      }
    }

    if (types.stream().anyMatch(ImplyNodeType.QUERY::equals)) {
      if (!isQueryHealthy(host, clusterId)) {
        return false;
      }
    }

    if (types.stream().anyMatch(ImplyNodeType.MASTER::equals)) {
      if (!isMasterHealthy(host, clusterId)) {
        return false;
      }
    }

    return true;
  }

  /**
   * A data host needs both its historical and its MiddleManager status OK.
   */
  private boolean isDataHealthy(String host, String clusterId)
  {
    return toolbox.getDruidApiClient().isHistoricalStatusOK(host, clusterId)
           && toolbox.getDruidApiClient().isMiddleManagerStatusOK(host, clusterId);
  }

  /**
   * A query host must pass all three query-side checks; evaluation stops at the first failure.
   */
  private boolean isQueryHealthy(String host, String clusterId)
  {
    return toolbox.getDruidApiClient().isBrokerStatusOK(host, clusterId)
           && toolbox.getDruidApiClient().isRouterStatusOK(host, clusterId)
           && toolbox.getDruidApiClient().isPivotHealthOK(host, clusterId);
  }

  private boolean isMasterHealthy(String host, String clusterId)
  {
    return toolbox.getDruidApiClient().isCoordinatorStatusOK(host, clusterId)
           && toolbox.getDruidApiClient().isOverlordStatusOK(host, clusterId);
  }

  /**
   * Builds one DataTierInfo per data tier named anywhere: the tier keys of either cluster's data
   * instance tiers and the tiers of the data node types in either node list, skipping null
   * sources. Tier numbers are deduplicated in a set, then each becomes its data node type. For
   * example, tiers {1} from the start and {1, 2} from the end give two entries.
   */
  protected Map<ImplyNodeType, DataTierInfo> constructDataTierInfoMap(
      Cluster startingCluster,
      Cluster endingCluster,
      ClusterNodes startingClusterNodes,
      ClusterNodes endingClusterNodes
  )
  {
    Set<Integer> allTiers = new HashSet<>();
    if (startingCluster.getDataInstanceTiers() != null) {
      allTiers.addAll(startingCluster.getDataInstanceTiers().keySet());
    }
    if (endingCluster.getDataInstanceTiers() != null) {
      allTiers.addAll(endingCluster.getDataInstanceTiers().keySet());
    }
    if (startingClusterNodes.getNodes() != null) {
      List<ImplyNodeType> dataTiers = ClusterNodesHelper.getAllDataTiers(startingClusterNodes.getNodes());
      allTiers.addAll(dataTiers.stream().map(ImplyNodeType::getTierNumber).collect(Collectors.toList()));
    }
    if (endingClusterNodes.getNodes() != null) {
      List<ImplyNodeType> dataTiers = ClusterNodesHelper.getAllDataTiers(endingClusterNodes.getNodes());
      allTiers.addAll(dataTiers.stream().map(ImplyNodeType::getTierNumber).collect(Collectors.toList()));
    }

    return allTiers.stream().map(ImplyNodeType::dataFromTierInteger).collect(Collectors.toMap(x -> x, DataTierInfo::new));
  }
}
