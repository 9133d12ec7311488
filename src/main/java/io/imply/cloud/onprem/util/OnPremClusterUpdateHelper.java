/*
 * Decides which update strategies an on-prem cluster change needs, layering node-layout rules onto
 * ClusterUpdateHelper. Every check appends a set to updateDetailsList, and each set holds the
 * alternative strategies (hard, rolling or no change) for one aspect of the change.
 * canSupportRollingUpdates reads the stored node layout; the cluster-diff override adds a blocking
 * entry when a time-consuming update meets a host running several services; the node-diff override
 * sorts hosts into added, removed and modified groups and classifies each group. MICU is always
 * reported as zero.
 */
package io.imply.cloud.onprem.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.manager.ClusterUpdateHelper;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.ClusterNodesDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.InstanceTypeHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class OnPremClusterUpdateHelper extends ClusterUpdateHelper implements OnPremHelpers
{
  private final ClusterNodesDataManager clusterNodesDataManager;
  protected final ApplicationConfig applicationConfig;

  @Inject
  public OnPremClusterUpdateHelper(
      ClusterDataManager clusterDataManager,
      EntityStateDataManager entityStateDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      ClusterNodesDataManager clusterNodesDataManager,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    super(
        clusterDataManager,
        entityStateDataManager,
        applicationConfig,
        objectMapper,
        refreshableConstants,
        instanceTypeHelper
    );
    this.clusterNodesDataManager = clusterNodesDataManager;
    this.applicationConfig = applicationConfig;
  }

  /**
   * True only with at least two master hosts, at least two query hosts, at least one data host,
   * and each data tier holding either no hosts or at least two; for example, two masters, two
   * query hosts and a data tier with a single host give false.
   */
  @Override
  public boolean canSupportRollingUpdates(Cluster cluster)
  {
    if (!applicationConfig.isKubernetesMode()) {
      // Outside Kubernetes mode a non-null master instance count fails here with
      // IllegalArgumentException.
      Preconditions.checkArgument(
          cluster.getMasterInstanceCount() == null,
          "Sanity check failed: cluster.masterInstanceCount should be null"
      );
    }

    final ClusterNodes clusterNodes = clusterNodesDataManager.getOrNull(cluster.getClusterId());
    // Without stored nodes there is no layout to check, so rolling updates are reported as
    // unsupported.
    if (clusterNodes == null) {
      return false;
    }

    final List<ImplyNodeType> dataTiers =
        ClusterNodesHelper.getAllDataTiers(clusterNodes.getNodes());

    // every data tier must have either no hosts or more than one host
    final boolean dataTiersCanSupportRollingUpdate = dataTiers
        .stream()
        .map(t -> ClusterNodesHelper.getSortedHosts(clusterNodes.getNodes(), ImmutableList.of(t)))
        .allMatch(hosts -> hosts.size() > 1 || hosts.isEmpty());

    return ClusterNodesHelper.getSortedMasterHosts(clusterNodes.getNodes()).size() > 1
           && ClusterNodesHelper.getSortedQueryHosts(clusterNodes.getNodes()).size() > 1
           && dataTiersCanSupportRollingUpdate
           && !ClusterNodesHelper.getSortedDataHosts(clusterNodes.getNodes()).isEmpty();
  }

  @Override
  protected void getSupportedUpdatesForClusterDiff(
      Cluster diff,
      Cluster previousCluster,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    // The superclass runs first, so its entries count toward the estimated time summed below.
    super.getSupportedUpdatesForClusterDiff(diff, previousCluster, updateDetailsList);

    if (diff == null) {
      return;
    }

    final ClusterNodes nodes = clusterNodesDataManager.getOrNull(previousCluster.getClusterId());
    // Estimated minutes are summed over every set, skipping null estimates; for example, a
    // rolling(5) from the superclass gives 5, which together with a host running both master and
    // query adds the blocking hard entry.
    if (updateDetailsList.stream()
                         .flatMap(Collection::stream)
                         .map(UpdateDetails::getEstimatedTimeInMinutes)
                         .filter(Objects::nonNull)
                         .reduce(0, Integer::sum) > 0
        && nodes != null) {
      // The update takes time, and there is at least one node that has more than one Imply node type on it.
      if (nodes.getNodes().values().stream().anyMatch(x -> x.getNodeTypes().size() > 1)) {
        updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(
            Integer.MAX_VALUE,
            "Rolling updates are not supported for clusters with more than one Imply service (master, query, "
            + "data) on a single node."
        )));
      }
    }
  }

  @Override
  protected void getSupportedUpdatesForClusterNodesDiff(
      ClusterNodes diff,
      ClusterNodes previousClusterNodes,
      Cluster cluster,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    // A cluster id in the diff means an attempt to change it; it is recorded as unsupported and
    // processing continues.
    if (diff.getClusterId() != null) {
      updateDetailsList.add(buildUnsupportedUpdate("Cluster ID cannot be updated."));
    }

    // A null node map means the node layout is untouched, so NO_CHANGE is added and nothing else
    // is checked.
    if (diff.getNodes() == null) {
      updateDetailsList.add(ImmutableSet.of(new UpdateDetails(UpdateType.NO_CHANGE, null)));
      return;
    }

    // The diff's node map is treated as the complete new layout: removedNodes starts with every
    // previous host and loses each key the diff still has. For example, previous {a, b, c} and
    // diff {b, c', d} give d as added, c as modified if its configuration differs, and a as
    // removed.
    final Map<String, NodeConfiguration> previousNodes = previousClusterNodes.getNodes() == null
                                                         ? new HashMap<>()
                                                         : new HashMap<>(previousClusterNodes.getNodes());
    final Map<String, NodeConfiguration> addedNodes = new HashMap<>();
    final Map<String, NodeConfiguration> modifiedNodes = new HashMap<>();
    final Map<String, NodeConfiguration> removedNodes = new HashMap<>(previousNodes);

    for (Map.Entry<String, NodeConfiguration> diffEntry : diff.getNodes().entrySet()) {
      if (!previousNodes.containsKey(diffEntry.getKey())) {
        addedNodes.put(diffEntry.getKey(), diffEntry.getValue());
      } else if (!diffEntry.getValue().equals(previousNodes.get(diffEntry.getKey()))) {
        modifiedNodes.put(diffEntry.getKey(), diffEntry.getValue());
      }
      removedNodes.remove(diffEntry.getKey());
    }

    // One rolling entry covers any number of added hosts.
    if (!addedNodes.isEmpty()) {
      // Added nodes are handled with a rolling update.
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
    }

    // Removed hosts are classified by role, and each role with at least one removed host adds a
    // single entry.
    if (!ClusterNodesHelper.getSortedMasterHosts(removedNodes).isEmpty()) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
    }

    if (!ClusterNodesHelper.getSortedQueryHosts(removedNodes).isEmpty()) {
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
    }

    if (!ClusterNodesHelper.getSortedDataHosts(removedNodes).isEmpty()) {
      // removing data nodes needs either a hard update or a long rolling update.
      updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999)));
    }

    for (Map.Entry<String, NodeConfiguration> entry : modifiedNodes.entrySet()) {
      final Set<ImplyNodeType> newNodeTypes = entry.getValue().getNodeTypes();
      final Set<ImplyNodeType> originalNodeTypes =
          previousNodes.get(entry.getKey()) != null && previousNodes.get(entry.getKey()).getNodeTypes() != null ?
          previousNodes.get(entry.getKey()).getNodeTypes() :
          ImmutableSet.of();
      // A host that ran, or will run, more than one service can only be changed by a blocking hard
      // update.
      if (originalNodeTypes.size() > 1 || newNodeTypes.size() > 1) {
        // We have a node with originally more than one Imply service on it, or now more than one Imply service
        // on it. Rolling updates are not supported in those cases.
        updateDetailsList.add(ImmutableSet.of(
                UpdateDetails.hard(
                    Integer.MAX_VALUE,
                    "Rolling updates are not supported for clusters with more than one Imply service (master, query, "
                    + "data) on a single node."
                ))
        );
      } else {
        // A modified host must keep at least one node type or this throws IllegalStateException; a
        // host with no previous types is treated as UNKNOWN.
        final ImplyNodeType newNodeType = newNodeTypes.stream().findFirst().orElseThrow(IllegalStateException::new);
        final ImplyNodeType originalNodeType = originalNodeTypes.stream().findFirst().orElse(ImplyNodeType.UNKNOWN);
        // When exactly one previous host had the original type and exactly one new host has the
        // new type, the change gets hard(5). When neither case applies and the host keeps its
        // role, none of the checks below add anything for it.
        if (previousNodes.values()
                         .stream()
                         .filter(n -> n != null && n.getNodeTypes() != null && n.getNodeTypes()
                                                                                .contains(originalNodeType))
                         .count() == 1 &&
            diff.getNodes().values().stream().filter(n -> n.getNodeTypes().contains(newNodeType)).count() == 1) {
          // there was only ever one of this type, and there will only be one of this type.
          updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(5)));
        } else {
          if (newNodeTypes.contains(ImplyNodeType.MASTER) && !originalNodeTypes.contains(ImplyNodeType.MASTER) ||
              originalNodeTypes.contains(ImplyNodeType.MASTER) && !newNodeTypes.contains(ImplyNodeType.MASTER)) {
            // either it is becoming a master node, or becoming no longer a master node.
            updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
          }
          if (newNodeTypes.contains(ImplyNodeType.QUERY) && !originalNodeTypes.contains(ImplyNodeType.QUERY) ||
              originalNodeTypes.contains(ImplyNodeType.QUERY) && !newNodeTypes.contains(ImplyNodeType.QUERY)) {
            // either it is becoming a query node, or becoming no longer a query node.
            updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
          }
          if (newNodeTypes.stream().anyMatch(ImplyNodeType::isDataType)
              && originalNodeTypes.stream().noneMatch(ImplyNodeType::isDataType)) {
            // it is becoming a data node
            updateDetailsList.add(ImmutableSet.of(UpdateDetails.rolling(5)));
          }
          if (originalNodeTypes.stream().anyMatch(ImplyNodeType::isDataType)
              && newNodeTypes.stream().noneMatch(ImplyNodeType::isDataType)) {
            // it is no longer a data node
            updateDetailsList.add(ImmutableSet.of(UpdateDetails.hard(30), UpdateDetails.rolling(999)));
          }
        }
      }
    }
    // Reached empty only if no check above added anything, including the cluster-id check.
    if (updateDetailsList.isEmpty()) {
      // we did no-op for all diff node configurations, so this is a no-op.
      updateDetailsList.add(ImmutableSet.of(new UpdateDetails(UpdateType.NO_CHANGE, null)));
    }
  }

  @Override
  public int getTotalMICU(String accountId, Cluster proposedCluster)
  {
    // On-prem clusters always report zero MICU, whatever the account or proposal.
    return 0;
  }
}
