/*
 * Holds the working state of one cluster update plan: the starting and ending cluster and node
 * lists are fixed at construction, along with diffs derived from them. Replacement flags, host
 * maps, auto scaling group names and pending rolling stages are filled in later through the Lombok
 * setters. validateComplete checks that the rolling stages were set before the state is used.
 */
package io.imply.cloud.model;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.builder.DiffResult;

@Setter
@Getter(value = AccessLevel.PUBLIC)
public class PlanUpdateState {
  private final Account account;
  private Map<String, ImplyNodeType> autoScalingGroups;
  private String coordinatorDynamicConfiguration;
  private boolean coordinatorDynamicConfigurationModified;
  private Map<ImplyNodeType, DataTierInfo> dataTierInfoMap;
  private Set<ImplyNodeType> currentTiers;
  private Set<ImplyNodeType> desiredTiers;

  private final DiffResult<Cluster> clusterDiffs;
  private final ClusterNodes diffClusterNodes;
  private final Cluster endingCluster;
  private final ClusterNodes endingClusterNodes;

  private boolean fullMasterReplacement;
  private boolean fullQueryReplacement;
  private boolean fullPeonReplacement;
  private boolean fullColdTierDataReplacement;
  private boolean fullColdTierQueryReplacement;

  private Map<ImplyNodeType, List<Host>> hosts;
  /**
   * Starts as an empty set rather than null, so callers can add host names without initialising it
   * first.
   */
  private Set<String> hostsAlreadyUpdated = new HashSet<>();
  private List<String> masterAutoScalingGroups;
  private String coldTierQueryAutoScalingGroup;
  private String coldTierDataAutoScalingGroup;
  private Set<String> masterHostAddresses;
  private List<Host> middleManagersToEnable;
  private Deque<Stage> pendingRollingStages;
  private final boolean performingRollback;

  private String queryAutoScalingGroup;
  private final Cluster startingCluster;
  private final ClusterNodes startingClusterNodes;
  private final UpdateSubtype updateSubtype;

  public PlanUpdateState(final UpdateSubtype updateSubtype,
                         final Cluster startingCluster,
                         final Cluster endingCluster,
                         final ClusterNodes startingClusterNodes,
                         final ClusterNodes endingClusterNodes,
                         final Map<ImplyNodeType, DataTierInfo> dataTierInfoMap,
                         final Account account,
                         final boolean performingRollback) {
    this.account = account;
    this.endingCluster = endingCluster;
    this.endingClusterNodes = endingClusterNodes;
    this.performingRollback = performingRollback;
    this.startingCluster = startingCluster;
    this.startingClusterNodes = startingClusterNodes;
    this.updateSubtype = updateSubtype;
    this.dataTierInfoMap = dataTierInfoMap;

    // Computed once here and never refreshed. startingCluster must be non-null, because diff is
    // called on it directly.
    this.clusterDiffs = startingCluster.diff(endingCluster);
    // The node diff exists only when both node lists are present; otherwise an empty ClusterNodes
    // is used, so it is never null.
    this.diffClusterNodes = (startingClusterNodes != null && endingClusterNodes != null) ?
                            endingClusterNodes.mergeDiff(startingClusterNodes) :
                            ClusterNodes.empty();
  }

  public boolean isSpecUpdate() {
    return UpdateSubtype.CLUSTER_SPEC.equals(updateSubtype);
  }

  public boolean isNodeListUpdate() {
    return UpdateSubtype.CLUSTER_NODE_LIST.equals(updateSubtype);
  }

  /**
   * Prefers the starting cluster's id, falls back to the ending cluster's, and returns null when
   * neither is available.
   */
  public String getClusterId() {
    return (startingCluster != null && startingCluster.getClusterId() != null) ?
           startingCluster.getClusterId() :
           ((endingCluster != null) ? endingCluster.getClusterId() : null);
  }

  /**
   * For example, ending count 5 and starting count 3 give 2, and shrinking gives a negative value;
   * any missing count yields null.
   */
  public Integer getQueryCountDelta() {
    if (endingCluster != null && endingCluster.getQueryInstanceCount() != null &&
        startingCluster != null && startingCluster.getQueryInstanceCount() != null) {
      return endingCluster.getQueryInstanceCount() - startingCluster.getQueryInstanceCount();
    }
    return null;
  }

  public Map<String, NodeConfiguration> getFilteredStartingClusterNodes() {
    if (startingClusterNodes != null && startingClusterNodes.getNodes() != null) {
      // Keeps only entries whose configuration has at least one node type. Dropping null values
      // here also avoids the NullPointerException that Collectors.toMap throws on them.
      return startingClusterNodes.getNodes().entrySet().stream()
              .filter(x -> x.getValue() != null && x.getValue().getNodeTypes() != null && !x.getValue().getNodeTypes().isEmpty())
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    // Returns an immutable empty map, so callers must not rely on mutating the result.
    return ImmutableMap.of();
  }

  public Map<String, NodeConfiguration> getFilteredEndingClusterNodes() {
    if (endingClusterNodes != null && endingClusterNodes.getNodes() != null) {
      // Applies the same node-type filter as the starting view, to the ending node list.
      return endingClusterNodes.getNodes().entrySet().stream()
              .filter(x -> x.getValue() != null && x.getValue().getNodeTypes() != null && !x.getValue().getNodeTypes().isEmpty())
              .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    return ImmutableMap.of();
  }

  /*
  Sets the full replacement flag for every node type, peons included.
   */
  public void setAllNodeTypesReplacement(final boolean replace) {
    this.fullPeonReplacement = replace;
    setAllNonPeonNodeTypesReplacement(replace);
  }

  /* Sets the full replacement flag for the data tiers, master, query and cold tier nodes.
   */
  public void setAllNonPeonNodeTypesReplacement(final boolean replace) {
    // Mutates the shared DataTierInfo objects in place, so holders of those objects see the
    // change. dataTierInfoMap must be non-null here.
    dataTierInfoMap.values().stream().forEach(dataTier -> {
      dataTier.setFullReplacement(replace);
    });
    // fullPeonReplacement is left untouched here; only setAllNodeTypesReplacement sets it.
    this.fullMasterReplacement = replace;
    this.fullQueryReplacement = replace;
    this.fullColdTierDataReplacement = replace;
    this.fullColdTierQueryReplacement = replace;
  }

  public void validateComplete() {
    // Throws IllegalStateException when the rolling stages were never assigned.
    Preconditions.checkState(this.pendingRollingStages != null, "[pendingRollingStages] not set");
  }

}
