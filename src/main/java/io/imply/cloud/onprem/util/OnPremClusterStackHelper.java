/*
 * Builds a CloudResources snapshot for an on-prem cluster by combining the hosts configured per
 * Imply node type with live node data from the account's grove server and stored per-host health.
 * Every configured host becomes an Instance, and hosts grove does not report show as offline with
 * only their configured address. The throwExceptions, skipHostAndLoadBalancerInfo, forceRefresh
 * and refreshPeriodInSeconds arguments are accepted but do not change the result here. Stack,
 * auto-scaling-group and instance-lookup operations throw UnsupportedOperationException for any
 * input.
 */
package io.imply.cloud.onprem.util;

import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.ClusterStackHelper;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Instance;
import io.imply.cloud.model.InstanceHealth;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.InstanceHealthDataManager;
import io.imply.cloud.util.ClusterNodesHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;

import org.joda.time.DateTime;

/**
 * Lombok generates a protected getter for every field, which lets subclasses reach the injected
 * dependencies.
 */
@Getter(AccessLevel.PROTECTED)
public class OnPremClusterStackHelper implements ClusterStackHelper, OnPremHelpers
{
  private final AccountDataManager accountDataManager;
  protected final ClusterDataManager clusterDataManager;
  private final InstanceHealthDataManager instanceHealthDataManager;
  private final GroveClient groveClient;
  private final ApplicationConfig applicationConfig;
  private final ClusterNodesHelper clusterNodesHelper;

  @Inject
  public OnPremClusterStackHelper(
      AccountDataManager accountDataManager,
      ClusterDataManager clusterDataManager,
      InstanceHealthDataManager instanceHealthDataManager,
      GroveClient groveClient,
      ApplicationConfig applicationConfig,
      ClusterNodesHelper clusterNodesHelper
  )
  {
    this.accountDataManager = accountDataManager;
    this.clusterDataManager = clusterDataManager;
    this.instanceHealthDataManager = instanceHealthDataManager;
    this.groveClient = groveClient;
    this.applicationConfig = applicationConfig;
    this.clusterNodesHelper = clusterNodesHelper;
  }

  @Override
  public CloudResources getClusterDetails(
      String clusterId,
      boolean throwExceptions,
      boolean skipHostAndLoadBalancerInfo,
      boolean forceRefresh
  )
  {
    // Delegates with a refresh period of 120 seconds.
    return getClusterDetails(clusterId, throwExceptions, skipHostAndLoadBalancerInfo, forceRefresh, 120);
  }

  @Override
  public CloudResources getClusterDetails(
      String clusterId,
      boolean throwExceptions,
      boolean skipHostAndLoadBalancerInfo,
      boolean forceRefresh,
      int refreshPeriodInSeconds
  )
  {
    // An unknown cluster id yields null; a stored cluster that is not on-prem makes onprem throw
    // ISE.
    final OnPremCluster cluster = onprem(clusterDataManager.getOrNull(clusterId));
    if (cluster == null) {
      return null;
    }

    final Account account = accountDataManager.get(cluster.getAccountId());
    // Grove nodes are keyed by address so they can be joined with the configured host keys;
    // Collectors.toMap throws IllegalStateException if two grove nodes report the same address.
    final Map<String, Node> groveNodes = groveClient.getGroveNodes(account.getGroveServer(), false).stream()
                                                    .collect(Collectors.toMap(Node::getAddress, x -> x));

    final Map<ImplyNodeType, Map<String, NodeConfiguration>> nodes = clusterNodesHelper.getNodesByImplyNodeType(
        clusterId
    );

    // Each node type maps to its own instance list, so a host configured under two types produces
    // one Instance in each list, and its health is looked up separately for each type.
    final Map<ImplyNodeType, List<Instance>> hosts = nodes
        .entrySet()
        .stream()
        .collect(
            Collectors.toMap(
                Map.Entry::getKey,
                x -> {
                  final List<Instance> instances = new ArrayList<>();
                  for (Map.Entry<String, NodeConfiguration> entry : x.getValue().entrySet()) {
                    // With isUseLocalhostForHostList set, every instance's address becomes
                    // localhost, while the grove join still uses the configured key.
                    final String address = applicationConfig.isUseLocalhostForHostList()
                                           ? "localhost"
                                           : entry.getKey();
                    // A null configuration or a null cattle flag counts as not cattle; the value
                    // is passed negated to the Instance.
                    final boolean cattle = entry.getValue() != null &&
                                           entry.getValue().isCattle() != null &&
                                           entry.getValue().isCattle();
                    final Node groveNode = groveNodes.get(entry.getKey());
                    // Defaults for a host grove does not know: offline state, the configured key
                    // as hostname, and null version and node-type fields.
                    String state = "offline";
                    String hostname = entry.getKey();
                    String implyVersion = null;
                    Integer clusterVersion = null;
                    List<ImplyNodeType> implyNodeTypes = null;
                    if (groveNode != null) {
                      // For example, an online node with Imply running gives "online (running)",
                      // and an online node without it gives "online (not running)".
                      state = groveNode.isOnline()
                              ? String.format(
                          "online (%s)",
                          groveNode.isImplyRunning() ? "running" : "not running"
                      )
                              : "offline";
                      // Once grove knows the node, its reported hostname replaces the configured
                      // key, and the health lookup below uses that hostname.
                      hostname = groveNode.getHostname();
                      implyVersion = groveNode.getImplyVersion();
                      clusterVersion = groveNode.getManagerClusterVersion();
                      implyNodeTypes = groveNode.getImplyNodeTypes();
                    }
                    final InstanceHealth health = instanceHealthDataManager.getOrNull(clusterId, hostname, x.getKey());
                    // The configured or localhost address is passed twice, and the online and
                    // running flags are false whenever grove has no entry for the host.
                    instances.add(new Instance(
                        hostname,
                        "onprem",
                        state,
                        address,
                        null,
                        address,
                        false,
                        !cattle,
                        groveNode != null && groveNode.isOnline(),
                        groveNode != null && groveNode.isImplyRunning(),
                        implyVersion,
                        clusterVersion,
                        implyNodeTypes,
                        health != null ? health.simplifiedForDescribeCluster() : null,
                        null,
                        hostname
                    ));
                  }
                  return instances;
                }
            )
        );

    // The fetch time is taken at build time, after all grove and health lookups have finished.
    return CloudResources.builder()
                         .withKey(clusterId)
                         .withHosts(hosts)
                         .withFetchTime(DateTime.now())
                         .withLoadBalancers(getLoadBalancers(clusterId))
                         .build();
  }

  /**
   * Hook for subclasses; this implementation reports no load balancers by returning null.
   */
  protected Map<String, String> getLoadBalancers(String clusterId)
  {
    return null;
  }

  @Override
  public Map<String, ImplyNodeType> getAutoScalingGroupsFromCfStack(CloudResources stackInfo)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public List<Instance> describeInstances(
      Collection<String> instanceIds,
      Set<String> preferredAddresses,
      Account account,
      String requestId
  )
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void refreshClusterDetails(String clusterId)
  {
    // Forces a refresh with the default period and throws away the returned snapshot.
    getClusterDetails(clusterId, false, false, true);
  }

  @Override
  public Map<String, String> getStackParameters(String stackName, String requestId, Account account)
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public boolean stackExists(String stackName, String requestId, Account account)
  {
    throw new UnsupportedOperationException();
  }
}
