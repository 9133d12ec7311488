package io.imply.cloud.onprem.notice.operations;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.inject.Singleton;

import io.imply.cloud.FeatureFlags;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.cluster.CreateClusterAction;
import io.imply.cloud.manager.notice.cluster.ReloadNodeNotice;
import io.imply.cloud.manager.notice.operations.CheckGroveAgentsNotice;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.apache.commons.collections4.ListUtils;

/**
 * Responsible for checking state of agents connected to the Grove server. The following checks are done:
 *
 * <ul>
 * <li>All agents assigned to a starting or running Cluster are online</li>
 * <li>All agents tagged to belong to a cluster are online, and are assigned to this cluster</li>
 * <li>All launched agents are assigned to a cluster and should still be online</li>
 * </ul>
 */
@Singleton
public class OnPremCheckGroveAgentsNotice extends CheckGroveAgentsNotice implements OnPremHelpers
{
  /**
   * Reasons for invalid agent state.
   */
  public static enum StateMismatch
  {
    /**
     * Grove server cannot find an agent for a node in the cluster's cluster-nodes list.
     */
    MISSING_AGENT_IN_RUNNING_CLUSTER,
    /**
     * Grove server reports that an agent for a node in the cluster's cluster-nodes list is not online.
     */
    OFFLINE_AGENT_IN_RUNNING_CLUSTER,
    /**
     * Grove server reports that an agent for a node in the cluster's cluster-nodes list is online but not running an
     * Imply service.
     */
    ONLINE_AGENT_NOT_RUNNING_IMPLY_IN_RUNNING_CLUSTER,
    /**
     * Grove server reports that an agent for a node in the cluster's cluster-nodes list is online but running an
     * Imply service of a different type than expected for that node.
     */
    ONLINE_AGENT_RUNNING_UNEXPECTED_NODETYPE_IN_RUNNING_CLUSTER,
    /**
     * Grove server reports that an agent for a node in the cluster's cluster-nodes list is online but running an
     * Imply service, but the cluster should not be running.
     */
    ONLINE_AGENT_RUNNING_IMPLY_IN_STOPPED_CLUSTER,
    /**
     * Grove server reports that a tagged agent is assigned to a cluster other than the one it was tagged for.
     */
    ONLINE_TAGGED_AGENT_ASSIGNED_TO_UNEXPECTED_CLUSTER,
    /**
     * Grove server reports that a tagged agent is assigned to the expected cluster, but the node is tagged for a
     * different implyNodeType than its assigned nodeType.
     */
    ONLINE_TAGGED_AGENT_ASSIGNED_TO_UNEXPECTED_NODETYPE
  }

  private static final Logger log = new Logger(OnPremCheckGroveAgentsNotice.class);

  /**
   * Maps hostnames with agent mismatch state to pairs of cluster IDs and {@link StateMismatch} reasons.
   */
  private Map<String, Pair<String, StateMismatch>> stateMismatches = new HashMap<>();

  private static final int AUTO_START_AGENT_VERSION = 10;
  /**
   * The whole version string must match, for example "v10" or "v12-rc1", with group 1 giving 10 or
   * 12. "10" or "version10" do not match.
   */
  private static final Pattern AGENT_VERSION_PATTERN = Pattern.compile("^v(\\d+)(?:-.+)?");

  @Inject
  public OnPremCheckGroveAgentsNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // Cleared so the map holds only this run's results. Entries recorded for an account before its
    // check throws stay in the map.
    stateMismatches.clear();
    List<Account> accounts = toolbox.getAccountDataManager().getAll(DeletedVisibility.HIDE);
    for (Account account : accounts) {
      Info info = toolbox.getEntityStateDataManager().get(account.getAccountId());

      // Only accounts whose external state is CREATED are checked; all others are skipped without
      // recording anything.
      if (!State.CREATED.equals(info.getState().getExternalState(null))) {
        log.debug("Skipping check for account not in created state [%s]", account.getAccountId());
        continue;
      }
      // Each account is checked separately, so a failure, for example an unreachable Grove server,
      // skips only that account.
      try {
        checkAccountGroveAgents(account);
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug(e, "Skipping availability check");
        } else {
          log.warn("Skipping availability check: [%s]", e.getMessage());
        }
      }
    }
  }

  /**
   * Checks the host availability for a particular account.
   *
   * @param account Account to check hosts for
   */
  public void checkAccountGroveAgents(Account account)
  {
    // A null feature-flag list counts as empty, so the check runs unless "disableGroveServer" is
    // present.
    if (ListUtils.emptyIfNull(account.getFeatureFlags()).contains("disableGroveServer")) {
      log.debug("Skipping check for account [%s], grove server is disabled", account.getAccountId());
      return;
    }

    Map<String, Node> groveNodes = new HashMap<>();
    // Collectors.toMap throws on two agents with the same address. That exception, like any client
    // failure, becomes the ISE below and skips the account.
    try {
      groveNodes.putAll(
          toolbox.getGroveClient()
                 .getGroveNodes(account.getGroveServer(), false)
                 .stream()
                 .collect(Collectors.toMap(Node::getAddress, x -> x))
      );
    } catch (Exception e) {
      throw new ISE(
          "Failed to get list of nodes from Grove server for account [%s]: %s",
          account.getAccountId(),
          e.getMessage()
      );
    }
    // Maps hostname to (clusterId, config). A host listed by two clusters keeps the entry from the
    // cluster read last.
    Map<String, Pair<String, NodeConfiguration>> assignedNodes = clusterNodesListAsMap(account.getAccountId());
    Map<String, List<Pair<String, Set<ImplyNodeType>>>> clustersToProcess = new HashMap<>();
    Map<String, String> nodesToReload = new HashMap<>();
    Set<String> nodesToReap = new HashSet<>();

    // The add pass only takes online agents, and the remove pass skips them, so the two never
    // queue edits for the same host.
    findTaggedNodesToAdd(groveNodes, assignedNodes, clustersToProcess, nodesToReload);
    findTaggedNodesToRemove(groveNodes, assignedNodes, clustersToProcess, nodesToReap);
    findTaggedNodesToReap(groveNodes, assignedNodes, nodesToReap);

    // Cluster node lists are written here, before the online check. That write may also start
    // creating missing tagged clusters.
    checkTaggedNodesAreAssignedToClusters(clustersToProcess);
    checkNodesAreOnlineForStartingOrRunningClusters(account.getAccountId(), groveNodes, nodesToReload);

    // This runs after both reload sources have filled nodesToReload, so it drops auto-start nodes
    // from tagged reassignments and not-running nodes alike.
    if (toolbox.getApplicationConfig().isKubernetesMode()) {
      // Remove any nodes that were started by auto-start.
      removeAutoStartNodes(groveNodes, nodesToReload);
    }

    // Reap nodes that are offline or unassigned.
    if (nodesToReap.size() > 0) {
      // A reap failure is only logged; reload notices are still queued below.
      try {
        toolbox.getGroveClient().reap(account.getGroveServer(), Lists.newArrayList(nodesToReap));
      } catch (Exception e) {
        if (log.isDebugEnabled()) {
          log.debug(e, "Failed to reap offline nodes from Grove server; skipping reaping");
        } else {
          log.warn("Failed to reap offline nodes from Grove server; skipping reaping: %s", e.getMessage());
        }
      }
    }
    queueReloadNotices(nodesToReload);
  }

  /**
   * Returns the {@link #stateMismatches} map.
   *
   * @return the {@link #stateMismatches} map
   */
  public Map<String, Pair<String, StateMismatch>> getStateMismatches()
  {
    // Returns the live map, not a copy. The class is a singleton and each innerHandle run clears
    // and refills it.
    return stateMismatches;
  }

  /**
   * Removes from the {@code nodesToReload} map any node whose agent reports a version matching
   * {@link #AGENT_VERSION_PATTERN} with a major version of {@link #AUTO_START_AGENT_VERSION} or later,
   * as such nodes are treated as started by auto-start.
   *
   * @param groveNodes the {@code groveNodes} map
   * @param nodesToReload the {@code nodesToReload} map
   */
  @VisibleForTesting
  void removeAutoStartNodes(Map<String, Node> groveNodes, Map<String, String> nodesToReload)
  {
    // Examples: "v9" stays queued for reload and "v10-beta" is removed. Null, empty or
    // non-matching versions always stay.
    groveNodes.entrySet().stream().forEach(e -> {
      if (Strings.isNullOrEmpty(e.getValue().getAgentVersion())) {
        return;
      }

      final Matcher agentVersionMatcher = AGENT_VERSION_PATTERN.matcher(e.getValue().getAgentVersion());
      if (!agentVersionMatcher.matches()) {
        return;
      }

      // A digit run too long for int makes parseInt throw NumberFormatException, which ends the
      // account's check before reaping and reload queuing.
      final int agentVersion = Integer.parseInt(agentVersionMatcher.group(1));
      if (agentVersion >= AUTO_START_AGENT_VERSION) {
        nodesToReload.remove(e.getKey());
      }
    });
  }

  /**
   * Constructs a map of node hostname to a pair mapping the cluster ID to the {@link NodeConfiguration}
   * for nodes assigned to the given account's clusters.
   *
   * @param accountId the account ID
   * @return a map containing any node assigned to the given account ID
   */
  private Map<String, Pair<String, NodeConfiguration>> clusterNodesListAsMap(String accountId)
  {
    Map<String, Pair<String, NodeConfiguration>> assignedNodes = new HashMap<>();

    final List<Cluster> clusters = toolbox.getClusterDataManager().getAllWithAccountId(accountId);
    // Clusters without a ClusterNodes record are skipped, as are null node maps. A null config
    // becomes NodeConfiguration.empty(), so rhs is never null in the result.
    final List<ClusterNodes> clusterNodess = clusters.stream()
                                                     .map(cluster -> toolbox.getClusterNodesDataManager()
                                                                            .getOrNull(cluster.getClusterId()))
                                                     .filter(Objects::nonNull)
                                                     .collect(Collectors.toList());

    for (ClusterNodes clusterNodes : clusterNodess) {
      if (clusterNodes.getNodes() != null) {
        for (Map.Entry<String, NodeConfiguration> node : clusterNodes.getNodes().entrySet()) {
          assignedNodes.put(
              node.getKey(),
              Pair.of(
                  clusterNodes.getClusterId(),
                  // fall back to empty node config if not explicitly defined by user
                  node.getValue() == null ? NodeConfiguration.empty() : node.getValue()
              )
          );
        }
      }
    }

    return assignedNodes;
  }

  /**
   * For each given cluster, ensure that the tagged nodes are in its cluster-nodes list.
   *
   * @param clustersToProcess map of lists of node hostnames and their corresponding node types indexed
   *                          by cluster ID that have been tagged for that cluster ID
   */
  private void checkTaggedNodesAreAssignedToClusters(final Map<String, List<Pair<String, Set<ImplyNodeType>>>>
                                                         clustersToProcess)
  {
    for (Map.Entry<String, List<Pair<String, Set<ImplyNodeType>>>> entry : clustersToProcess.entrySet()) {
      final String clusterId = entry.getKey();
      ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getOrNull(clusterId);
      // Deleted clusters never get nodes. Otherwise creation of a default cluster is attempted. If
      // it does not start, the cluster is skipped this run, and the still-tagged agent queues it
      // again next run.
      if (clusterNodes == null) {
        if (toolbox.getClusterDataManager().isDeleted(clusterId)) {
          log.warn("Nodes cannot be added to deleted clusterId [%s]", clusterId);
          continue;
        }

        log.info("Tagged clusterId [%s] does not exist; creating new default cluster", clusterId);
        if (createNewDefaultCluster(clusterId)) {
          clusterNodes = toolbox.getClusterNodesDataManager().getOrNull(clusterId);
        } else {
          continue;
        }

      }
      // Edits go to a copy and are applied in list order, so for a repeated host the last pair
      // wins. A null or empty type set removes the host.
      Map<String, NodeConfiguration> nodes =
          clusterNodes.getNodes() != null ? new HashMap<>(clusterNodes.getNodes()) : new HashMap<>();
      log.debug("Node list for cluster [%s] pre-changes: %s", clusterId, nodes);
      for (Pair<String, Set<ImplyNodeType>> pair : entry.getValue()) {
        if (pair.rhs != null && !pair.rhs.isEmpty()) {
          nodes.put(pair.lhs, new NodeConfiguration(pair.rhs, true));
        } else {
          nodes.remove(pair.lhs);
        }
      }
      log.debug("Node list for cluster [%s] post-changes: %s", clusterId, nodes);
      toolbox.getClusterNodesDataManager().insertWithInfo(
          clusterNodes.cloner().withNodes(nodes).build(),
          toolbox.getEntityStateDataManager().getOrNull(clusterNodes.getClusterId()),
          "SYSTEM",
          true,
          true,
          true
      );
    }
  }

  /**
   * Finds agents tagged for specified clusters that are not assigned to the given cluster's list.
   *
   * @param groveNodes map of node hostnames to their agent status
   * @param assignedNodes map of node hostnames to their configurations assigned to clusters
   * @param clustersToProcess map of lists of {@link Pair}s of node hostnames to node types to be
   *                          assigned indexed by cluster ID
   * @param nodesToReload map of node hostnames to cluster IDs to be reloaded by the Grove server
   */
  private void findTaggedNodesToAdd(Map<String, Node> groveNodes,
                                    Map<String, Pair<String, NodeConfiguration>> assignedNodes,
                                    Map<String, List<Pair<String, Set<ImplyNodeType>>>> clustersToProcess,
                                    Map<String, String> nodesToReload)
  {
    // Offline agents are never added. An agent needs an address, a tagged cluster and at least one
    // tagged type.
    for (Node node : groveNodes.values()) {
      if (!node.isOnline()) {
        continue;
      }

      String address = node.getAddress();
      String taggedClusterId = node.getTaggedClusterId();
      Set<ImplyNodeType> taggedNodeTypes = node.getTaggedImplyNodeTypes();

      if (address != null && taggedClusterId != null && !taggedNodeTypes.isEmpty()) {
        // Only already-assigned agents get reloaded; an unassigned tagged agent is just added. A
        // matching cluster and type set is left alone. Different types: re-added with the tagged
        // types. Different cluster: removed from the old list and added to the tagged one.
        if (assignedNodes.containsKey(address)) {
          if (taggedClusterId.equals(assignedNodes.get(address).lhs)) {
            if (taggedNodeTypes.equals(assignedNodes.get(address).rhs.getNodeTypes())) {
              // Agent is tagged for matching cluster and node types, move on
              continue;
            } else {
              // Agent is assigned to the correct cluster but has the wrong tagged node types - reassign it
              stateMismatches.put(
                  address,
                  Pair.of(
                      taggedClusterId,
                      StateMismatch.ONLINE_TAGGED_AGENT_ASSIGNED_TO_UNEXPECTED_NODETYPE
                  )
              );
              log.warn(
                  "Node [%s] is in correct cluster [%s] but has different nodeTypes %s (expecting: %s), reassigning",
                  address,
                  taggedClusterId,
                  assignedNodes.get(address).rhs.getNodeTypes(),
                  taggedNodeTypes
              );
            }
          } else {
            // Agent is assigned to a different cluster; remove from current cluster and add to tagged cluster.
            stateMismatches.put(
                address,
                Pair.of(
                    taggedClusterId,
                    StateMismatch.ONLINE_TAGGED_AGENT_ASSIGNED_TO_UNEXPECTED_CLUSTER
                )
            );
            log.warn(
                "Node [%s] is tagged for cluster [%s] but is assigned to cluster [%s], reassigning",
                address,
                taggedClusterId,
                assignedNodes.get(address).lhs
            );
            clustersToProcess.computeIfAbsent(assignedNodes.get(address).lhs, (x) -> new ArrayList<>());
            clustersToProcess.get(assignedNodes.get(address).lhs).add(
                Pair.of(address, ImmutableSet.of())
            );
          }
          // Keyed by host, so a later put for the same host, such as from the online check,
          // replaces this target cluster.
          nodesToReload.put(address, taggedClusterId);
        }

        // Add agent to tagged cluster's node list
        log.info("Assigning node [%s] to cluster [%s] as nodeTypes %s", address, taggedClusterId, taggedNodeTypes);
        clustersToProcess.computeIfAbsent(taggedClusterId, (x) -> new ArrayList<>());
        clustersToProcess.get(taggedClusterId).add(Pair.of(address, taggedNodeTypes));
      }
    }
  }

  /**
   * Finds agents assigned to clusters with nodeType cattle and are not online.
   *
   * @param groveNodes map of node hostnames to their agent status
   * @param assignedNodes map of node hostnames to their configurations assigned to clusters
   * @param clustersToProcess map of lists of {@link Pair}s of node hostnames to node types to be
   *                          assigned indexed by cluster ID
   * @param nodesToReap set of node hostnames to be reaped by the Grove server
   */
  private void findTaggedNodesToRemove(Map<String, Node> groveNodes,
                                       Map<String, Pair<String, NodeConfiguration>> assignedNodes,
                                       Map<String, List<Pair<String, Set<ImplyNodeType>>>> clustersToProcess,
                                       Set<String> nodesToReap)
  {
    for (Map.Entry<String, Pair<String, NodeConfiguration>> entry : assignedNodes.entrySet()) {
      final Node groveNode = groveNodes.get(entry.getKey());
      // Grace window: an agent that is online or had a heartbeat within 60 seconds is kept. One
      // absent from Grove, or offline with no heartbeat, counts as gone. Example: last heartbeat
      // 45 s ago kept, 90 s ago removed if cattle.
      if (groveNode != null && (groveNode.isOnline() ||
          groveNode.getLastHeartbeat() != null && groveNode.getLastHeartbeat().plusSeconds(60).isAfterNow())) {
        continue;
      }

      final NodeConfiguration nc = entry.getValue().rhs;
      // Only cattle nodes are dropped from cluster lists. Others stay listed and are reported by
      // the online check when their cluster should be running.
      if (nc == null || nc.isCattle() == null || !nc.isCattle()) {
        // NodeConfiguration does not exist to be safe
        // or the `cattle` flag is not set or set to false
        continue;
      }

      // The node isn't online anymore. Remove it from the cluster's list of nodes.
      log.info(
          "Node [%s] in cluster [%s] is no longer online; removing from cluster's node list",
          entry.getKey(),
          entry.getValue().lhs
      );
      clustersToProcess.computeIfAbsent(entry.getValue().lhs, (x) -> new ArrayList<>());
      clustersToProcess.get(entry.getValue().lhs).add(Pair.of(entry.getKey(), ImmutableSet.of()));

      // Reap the offline node from the Grove server.
      nodesToReap.add(entry.getKey());
    }
  }

  /**
   * Finds nodes that have been offline for 12 hours and are either not assigned to a cluster or assigned as
   * cattle, and adds them to the set of nodes to reap.
   *
   * @param groveNodes map of node hostnames to their agent status
   * @param assignedNodes map of node hostnames to their configurations assigned to clusters
   * @param nodesToReap set of node hostnames to be reaped by the Grove server
   */
  private void findTaggedNodesToReap(Map<String, Node> groveNodes,
                                     Map<String, Pair<String, NodeConfiguration>> assignedNodes,
                                     Set<String> nodesToReap)
  {
    for (Map.Entry<String, Node> entry : groveNodes.entrySet()) {
      final Node groveNode = entry.getValue();
      // Same test with a 12-hour window. An offline agent with no recorded heartbeat is past the
      // window at once.
      if (groveNode != null && (groveNode.isOnline() ||
          groveNode.getLastHeartbeat() != null && groveNode.getLastHeartbeat().plusHours(12).isAfterNow())) {
        continue;
      }

      final Pair<String, NodeConfiguration> ncPair = assignedNodes.get(entry.getKey());
      // Unassigned or cattle agents are reaped; assigned non-cattle ones never are. Cattle hosts
      // already added by the remove pass collapse in the set.
      if (ncPair != null && (
          ncPair.rhs == null || ncPair.rhs.isCattle() == null || !ncPair.rhs.isCattle()
      )) {
        // NodeConfiguration exists but is not cattle
        continue;
      }
      // The node isn't online anymore and is not assigned to a cluster or assigned as cattle.
      // Reap the node.
      log.info("Node [%s] is no longer online or assigned to a cluster; reaping it from grove", entry.getKey());
      nodesToReap.add(entry.getKey());
    }
  }

  /**
   * For specified account, check that all cluster-assigned nodes are online and running the expected services.
   * Cluster state is checked against node online status so a missing grove node for a cluster that should be stopped
   * should be ignored.
   *
   * @param accountId the account ID
   * @param groveNodes map of node hostnames to their agent status
   * @param nodesToReload map of node hostnames to cluster IDs to be reloaded by the Grove server
   */
  private void checkNodesAreOnlineForStartingOrRunningClusters(String accountId,
                                                               Map<String, Node> groveNodes,
                                                               Map<String, String> nodesToReload)
  {
    List<Cluster> clusters = toolbox.getClusterDataManager().getAllWithAccountId(accountId);
    for (Cluster cluster : clusters) {
      // Immutable-container clusters are skipped entirely, so they record no mismatches and queue
      // no reloads.
      if (FeatureFlag.enabledForCluster(
          cluster,
          FeatureFlags.IMMUTABLE_CONTAINERS,
          toolbox.getRefreshableConstants()
      )) {
        // node check is skipped for immutable containers
        continue;
      }
      Info info = toolbox.getEntityStateDataManager().getOrNull(cluster);
      // If the cluster is starting up, updating, or running, checking node status is needed.
      if (info != null && info.getState() != null &&
          (info.getState().isRunning() || info.getState().isCreatingStartingOrUpdating())) {
        List<String> hosts = onprem(toolbox).getClusterNodesHelper().getSortedHosts(cluster.getClusterId());
        for (String host : hosts) {
          final Node node = groveNodes.get(host);
          // Missing and offline agents are only recorded. Only an online agent not running Imply
          // is queued for reload. Each put replaces any reason recorded earlier for the host.
          if (node == null) {
            stateMismatches.put(
                host,
                Pair.of(cluster.getClusterId(), StateMismatch.MISSING_AGENT_IN_RUNNING_CLUSTER)
            );
            log.warn("Node [%s] in running cluster [%s] is not being reported by Grove server", host, cluster.getClusterId());
          } else if (!node.isOnline()) {
            stateMismatches.put(
                host,
                Pair.of(cluster.getClusterId(), StateMismatch.OFFLINE_AGENT_IN_RUNNING_CLUSTER)
            );
            log.warn("Node [%s] in running cluster [%s] is offline", host, cluster.getClusterId());
          } else if (!node.isImplyRunning()) {
            stateMismatches.put(
                host,
                Pair.of(cluster.getClusterId(), StateMismatch.ONLINE_AGENT_NOT_RUNNING_IMPLY_IN_RUNNING_CLUSTER)
            );
            log.info(
                "Node [%s] in running cluster [%s] is online but not running the Imply service; re-launching node",
                host,
                cluster.getClusterId()
            );
            nodesToReload.put(host, cluster.getClusterId());
          }
        }
      }
    }
  }

  /**
   * Queues reload notices for given nodes.
   *
   * @param nodesToReload map of node hostnames to cluster IDs to be reloaded by the Grove server
   */
  private void queueReloadNotices(Map<String, String> nodesToReload)
  {
    for (Map.Entry<String, String> entry : nodesToReload.entrySet()) {
      log.info("Queuing ReloadNodeNotice for node [%s] in cluster [%s]", entry.getKey(), entry.getValue());
      final Info info = toolbox.getEntityStateDataManager().getOrNull(entry.getValue());
      // The node's failure cooldown is applied through "useFailureCooldown" = true.
      toolbox.getNoticeManager().queueNotice(
          ReloadNodeNotice.class,
          info,
          ImmutableMap.of("nodeAddress", entry.getKey(), "useFailureCooldown", true),
          false
      );
    }
  }

  /**
   * Attempts to create a new default cluster if possible.
   *
   * @param clusterId the cluster ID
   * @return whether the creation started
   */
  private boolean createNewDefaultCluster(String clusterId)
  {
    // Returning false makes the caller skip the cluster until a later run.
    if (!toolbox.getRefreshableConstants().isReadyToCreateCluster()) {
      log.info("Waiting for configurations to load before creating cluster [%s]", clusterId);
      return false;
    }
    // The default spec for "onprem" is reused, with the tagged ID as both cluster ID and name.
    Cluster defaultCluster = toolbox.getInfoRouteManager().getDefaultsAndSupportedValues("onprem")
                                    .getDefaultClusterSpec()
                                    .cloner()
                                    .withAccountId("onprem")
                                    .withClusterId(clusterId)
                                    .withName(clusterId)
                                    .build();

    // Without a default Imply version nothing is created; the caller retries on a later run.
    if (defaultCluster.getImplyVersion() == null) {
      log.warn(
          "No default Imply version found, unable to create cluster [%s] (will retry)",
          clusterId
      );
      return false;
    }

    log.info("Creating new default cluster [%s]", defaultCluster);
    // Returns true once the action has been performed here; the caller then re-reads the cluster's
    // node list.
    new CreateClusterAction(toolbox, defaultCluster, true, null, "SYSTEM").innerPerform();
    return true;
  }
}
