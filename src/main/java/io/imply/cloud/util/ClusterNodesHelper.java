/*
 * Reads a cluster's node map (host name to NodeConfiguration) through the injected data manager
 * and answers questions about it: which hosts carry given node types, in sorted order; how nodes
 * group by type; and which hosts appear in the map. Each instance method fetches the map once
 * through getNodeConfigurations and then hands it to a static overload that works on any map. The
 * static overloads accept a null map and skip entries whose configuration or node-type list is
 * null.
 */
package io.imply.cloud.util;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.persistence.ClusterNodesDataManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class ClusterNodesHelper
{
  /**
   * Read only by getNodeConfigurations, once for each public instance call.
   */
  private ClusterNodesDataManager clusterNodesDataManager;

  @Inject
  public ClusterNodesHelper(ClusterNodesDataManager clusterNodesDataManager)
  {
    this.clusterNodesDataManager = clusterNodesDataManager;
  }

  public List<String> getSortedMasterHosts(String clusterId)
  {
    return getSortedMasterHosts(getNodeConfigurations(clusterId));
  }

  public List<String> getSortedQueryHosts(String clusterId)
  {
    return getSortedQueryHosts(getNodeConfigurations(clusterId));
  }

  public List<String> getSortedDataHosts(String clusterId)
  {
    return getSortedDataHosts(getNodeConfigurations(clusterId));
  }

  public List<String> getSortedHosts(String clusterId)
  {
    // A null type collection means no filtering, so every host in the map is returned.
    return getSortedHosts(getNodeConfigurations(clusterId), null);
  }

  public Map<ImplyNodeType, Map<String, NodeConfiguration>> getNodesByImplyNodeType(String clusterId)
  {
    return getNodesByImplyNodeType(getNodeConfigurations(clusterId));
  }

  public List<String> getSortedHostsByImplyNodeType(String clusterId, ImplyNodeType implyNodeType)
  {
    return getSortedHosts(getNodeConfigurations(clusterId), ImmutableSet.of(implyNodeType));
  }

  public Boolean isHostOnline(String clusterId, String host)
  {
    // A host counts as online only if it is a key in the stored node map; nothing else is checked.
    // The result is never null, because containsKey returns a primitive.
    return getNodeConfigurations(clusterId).containsKey(host);
  }

  public List<String> filterOnlineHosts(String clusterId, List<String> hosts)
  {
    Map<String, NodeConfiguration> nodes = getNodeConfigurations(clusterId);
    // The map is fetched once for the whole list. The caller's order and duplicates are kept, and
    // hosts missing from the map are dropped.
    return hosts.stream().filter(h -> nodes.containsKey(h)).collect(Collectors.toList());
  }

  public static List<String> getSortedMasterHosts(Map<String, NodeConfiguration> nodes)
  {
    return getSortedHosts(nodes, ImmutableList.of(ImplyNodeType.MASTER));
  }

  public static List<String> getSortedQueryHosts(Map<String, NodeConfiguration> nodes)
  {
    return getSortedHosts(nodes, ImmutableList.of(ImplyNodeType.QUERY));
  }

  public static List<String> getSortedDataHosts(Map<String, NodeConfiguration> nodes)
  {
    // Data tiers come from the nodes themselves. If no node has a DATA-service type, the list is
    // empty but not null, so getSortedHosts returns no hosts rather than all of them.
    return getSortedHosts(nodes, getAllDataTiers(nodes));
  }

  public static List<ImplyNodeType> getAllDataTiers(Map<String, NodeConfiguration> nodes)
  {
    // Node types are collected in the order the map's values iterate, and distinct keeps only the
    // first occurrence of each type.
    return nodes
        .values()
        .stream()
        .filter(nc -> nc != null && nc.getNodeTypes() != null)
        .flatMap(nc -> nc.getNodeTypes().stream())
        .filter(nodeType -> ImplyNodeType.ImplyNodeServiceType.DATA.equals(nodeType.getNodeServiceType()))
        .distinct()
        .collect(Collectors.toList());
  }

  public static List<String> getSortedHosts(Map<String, NodeConfiguration> nodes)
  {
    return getSortedHosts(nodes, null);
  }

  public static List<String> getSortedHosts(Map<String, NodeConfiguration> nodes, Collection<ImplyNodeType> nodeTypes)
  {
    List<String> hosts = new ArrayList<>();

    // An empty mutable list is returned for a null map.
    if (nodes == null) {
      return hosts;
    }

    if (nodeTypes == null) {
      // if node types not passed in, add all hosts
      hosts.addAll(nodes.keySet());
    } else {
      // A host is added at most once, because the inner loop breaks on the first matching type.
      // Entries with a null configuration or null type list never match.
      for (Map.Entry<String, NodeConfiguration> node : nodes.entrySet()) {
        for (ImplyNodeType nodeType : nodeTypes) {
          if (node.getValue() != null && node.getValue().getNodeTypes() != null
              && node.getValue().getNodeTypes().contains(nodeType)) {
            hosts.add(node.getKey());
            break;
          }
        }
      }
    }

    // Hosts are sorted in natural String order, which is lexicographic: "host10" sorts before
    // "host2".
    return hosts.stream().distinct().sorted().collect(Collectors.toList());
  }

  /**
   * A node with several types is placed in the inner map of each of them. For example, a host
   * typed MASTER and QUERY appears under both keys.
   */
  public static Map<ImplyNodeType, Map<String, NodeConfiguration>> getNodesByImplyNodeType(Map<String, NodeConfiguration> nodes)
  {
    Map<ImplyNodeType, Map<String, NodeConfiguration>> implyNodeTypeMap = new HashMap<>();

    if (nodes == null) {
      return implyNodeTypeMap;
    }

    for (Map.Entry<String, NodeConfiguration> item : nodes.entrySet()) {
      if (item.getValue() != null && item.getValue().getNodeTypes() != null) {
        for (ImplyNodeType nodeType : item.getValue().getNodeTypes()) {
          implyNodeTypeMap.computeIfAbsent(nodeType, x -> new HashMap<>());
          implyNodeTypeMap.get(nodeType).put(item.getKey(), item.getValue());
        }
      }
    }

    return implyNodeTypeMap;
  }

  private Map<String, NodeConfiguration> getNodeConfigurations(String clusterId)
  {
    final ClusterNodes clusterNodes = clusterNodesDataManager.getOrNull(clusterId);
    // A missing cluster record or a null node map becomes an empty immutable map, so callers never
    // receive null.
    return (clusterNodes != null && clusterNodes.getNodes() != null) ? clusterNodes.getNodes() : ImmutableMap.of();
  }
}
