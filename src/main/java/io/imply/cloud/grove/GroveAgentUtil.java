/*
 * Turns agent records into Node values and derives views over them. getNodeListFromGroveAgents
 * flattens each agent's nested status, deploy and spec into one Node. It takes node types from the
 * deploy metadata, then from the deploy name, then falls back to UNKNOWN.
 * augmentNodesWithClusterInfo then marks a node unavailable when its address belongs to a cluster
 * whose state is not stopped, terminated or failed. getHostsByImplyNodeType groups node addresses
 * by type, and getCurlRunStringForConfigFile builds a shell command that fetches a config file.
 */
package io.imply.cloud.grove;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Toolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Host;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.SimpleHost;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.ClusterNodesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

public class GroveAgentUtil
{
  /**
   * A null input yields an empty list and null agents are skipped, so the result is never null but
   * can be shorter than the input.
   */
  public static List<Node> getNodeListFromGroveAgents(List<GroveAgent> groveAgents)
  {
    List<Node> agentResources = new ArrayList<>();
    if (groveAgents == null) {
      return agentResources;
    }

    for (GroveAgent agent : groveAgents) {
      if (agent == null) {
        continue;
      }

      String hostname = null;
      String deployName = null;
      String deployType = null;
      Map<String, Object> metadata = ImmutableMap.of();
      List<String> deployPackages = null;
      List<ServiceEntry> services = null;
      List<ImplyNodeType> nodeTypes = null;

      Boolean online = agent.getOnline();
      DateTime lastHeartbeat = agent.getStatusTime();
      NodeResources resources = agent.getResources();
      String implyBundleId = null;
      String implyVersion = null;
      String activeClusterId = null;
      Integer managerClusterVersion = null;

      if (agent.getStatus() != null) {
        hostname = agent.getStatus().getHostname();
        if (agent.getStatus().getDeploy() != null) {
          deployName = agent.getStatus().getDeploy().getName();
          deployType = agent.getStatus().getDeploy().getType();
          if (agent.getStatus().getDeploy().getSpec() != null) {
            deployPackages = agent.getStatus().getDeploy().getSpec().getDeploy();
            Map<String, Object> deployMetadata = agent.getStatus().getDeploy().getSpec().getMetadata();
            if (deployMetadata != null) {
              // Values are cast directly, so a metadata entry of another JSON type throws
              // ClassCastException and aborts the whole list.
              implyBundleId = (String) deployMetadata.get("implyBundleId");
              implyVersion = (String) deployMetadata.get("implyVersion");
              activeClusterId = (String) deployMetadata.get("clusterId");
              managerClusterVersion = (Integer) deployMetadata.get("clusterVersion");

              if (deployMetadata.get("implyNodeTypes") != null) {
                // Names that fromString maps to null are dropped, so this list can end up empty,
                // which sends control to the fallbacks below.
                nodeTypes = ((List<String>) deployMetadata.get("implyNodeTypes")).stream()
                                                                                 .map(ImplyNodeType::fromString)
                                                                                 .filter(Objects::nonNull)
                                                                                 .collect(Collectors.toList());
              }
            }
          }
        }
        if (agent.getStatus().getMetadata() != null) {
          metadata = agent.getStatus().getMetadata();
        }
        services = agent.getStatus().getServiceInfo();
      }

      // Without node types in the deploy metadata, fall back to the ones encoded in the deploy name
      if ((nodeTypes == null || nodeTypes.isEmpty()) && deployName != null) {
        // Each slash-separated segment of the name is tried on its own; for example, a name with
        // three segments yields up to three types, one per segment that fromString maps to a
        // non-null value.
        nodeTypes = Arrays.stream(deployName.split("/"))
                          .map(ImplyNodeType::fromString)
                          .filter(Objects::nonNull).collect(Collectors.toList());
      }

      // Every node leaves with at least one type, so a node that has an address is always listed
      // somewhere by getHostsByImplyNodeType.
      if (nodeTypes == null || nodeTypes.isEmpty()) {
        nodeTypes = ImmutableList.of(ImplyNodeType.UNKNOWN);
      }

      agentResources.add(new Node(
          agent.getHost(),
          hostname,
          online,
          lastHeartbeat,
          resources,
          deployName,
          deployType,
          deployPackages,
          services,
          nodeTypes,
          metadata,
          implyBundleId,
          implyVersion,
          activeClusterId,
          managerClusterVersion,
          null, // This will get set later, in the augmentNodesWithClusterInfo step
          agent.getImageVersion()
      ));
    }
    return agentResources;
  }

  /**
   * Returns an empty map for null input. A node with several types is added to each type's list,
   * nodes without an address are left out, and each list keeps the input order.
   */
  public static Map<ImplyNodeType, List<Host>> getHostsByImplyNodeType(List<Node> groveNodes)
  {
      Map<ImplyNodeType, List<Host>> implyNodeTypeMap = new HashMap<ImplyNodeType, List<Host>>();
      if (groveNodes == null) {
          return implyNodeTypeMap;
      }

      for (Node node : groveNodes) {
          if (node.getImplyNodeTypes() != null && node.getAddress() != null) {
              for (ImplyNodeType nodeType : node.getImplyNodeTypes()) {
                  if (!implyNodeTypeMap.containsKey(nodeType)) {
                       implyNodeTypeMap.put(nodeType, new ArrayList<>());
                  }
                  implyNodeTypeMap.get(nodeType).add(new SimpleHost(node.getAddress(), node.getHostname()));
              }
          }
      }

      return implyNodeTypeMap;
  }

  /**
   * Builds one curl command that fails on HTTP errors and follows redirects. It creates the output
   * directories and retries five times, with a 15 second limit per attempt. It POSTs the local
   * config-server JSON file as the body to the config server URL.
   */
  public static String getCurlRunStringForConfigFile(
      String outputPath,
      String usernameAndPassword,
      String configServerUrl,
      Toolbox toolbox
  )
  {
    return String.format(
        "curl -sSLf %s %s --create-dirs -o %s "
        + "--retry 5 -m 15 "
        + "-XPOST -H'Content-Type:application/json' "
        + "-d @%s "
        + "%s://%s",
        // The credentials are wrapped in single quotes; embedded single quotes are escaped for the shell.
        usernameAndPassword != null ? String.format("-u '%s'", usernameAndPassword.replace("'", "'\\''")) : "",
        toolbox.getApplicationConfig().useTls() ? "${IMPLY_MANAGER_CA_CERT_PATH+--cacert \"$IMPLY_MANAGER_CA_CERT_PATH\"}" : "",
        outputPath,
        "/opt/imply/onprem/conf/config-server.json",
        toolbox.getApplicationConfig().useTls() ? "https" : "http",
        configServerUrl
    );
  }

  public static List<Node> augmentNodesWithClusterInfo(
      ClusterDataManager clusterDataManager,
      EntityStateDataManager entityStateDataManager,
      ClusterNodesHelper clusterNodesHelper,
      List<Node> nodes)
  {
    // A null node list returns null before the managers are checked.
    if (nodes == null) {
      return null;
    }

    Preconditions.checkNotNull(clusterDataManager);
    Preconditions.checkNotNull(entityStateDataManager);

    // Maps each in-use host address to its cluster id; only the keys are read below.
    final Map<String, String> usedHosts = new HashMap<>();
    for (Cluster cluster : clusterDataManager.getAll()) {
      final Info info = entityStateDataManager.getOrNull(cluster);

      if (info != null && info.getState() != null && !info.getState().isStoppedTerminatedOrFailed()) {
        // toMap throws IllegalStateException if one cluster lists the same host twice; across
        // clusters, putAll lets a later cluster overwrite an earlier one's entry.
        usedHosts.putAll(clusterNodesHelper.getSortedHosts(cluster.getClusterId()).stream().collect(Collectors.toMap(k -> k, v -> cluster.getClusterId())));
      }
    }

    // Each node is rebuilt through withAvailable: it is available exactly when no active cluster
    // lists its address.
    return nodes.stream().map(x -> x.withAvailable(!usedHosts.containsKey(x.getAddress()))).collect(Collectors.toList());
  }
}
