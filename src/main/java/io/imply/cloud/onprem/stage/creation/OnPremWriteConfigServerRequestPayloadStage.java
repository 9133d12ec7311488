/*
 * Builds the JSON request payload that a host's config server file needs and writes it to that
 * host through the Grove client. The stage is skipped when the host is no longer online. It fails
 * when the node types span more than one data tier. It returns false when the Grove server does
 * not yet list the host's address. The instance type comes from the cluster's instance settings in
 * Kubernetes mode and is otherwise "onprem"; ingest nodes take the type from
 * getWorkerIngestInstanceType instead.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.exception.GroveAgentException;
import io.imply.cloud.grove.GroveResult;
import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremWriteConfigServerRequestPayloadStage extends BaseStage implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremWriteConfigServerRequestPayloadStage.class);

  /**
   * The node types assigned to this one host; these determine the tier, the instance type and the
   * serviceTypes list in the payload.
   */
  private final Set<ImplyNodeType> nodeTypes;
  private final String groveServer;
  private final String host;
  private final String configServerKey;

  @JsonCreator
  public OnPremWriteConfigServerRequestPayloadStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeTypes") Set<ImplyNodeType> nodeTypes,
      @JsonProperty("groveServer") String groveServer,
      @JsonProperty("host") String host,
      @JsonProperty("configServerKey") String configServerKey
  )
  {
    super(toolbox, clusterId);
    this.nodeTypes = nodeTypes;
    this.groveServer = groveServer;
    this.host = host;
    this.configServerKey = configServerKey;
  }

  @Override
  public boolean innerRun() throws JsonProcessingException
  {
    // An offline host ends the stage successfully instead of failing it.
    if (!toolbox.getClusterNodesHelper().isHostOnline(getClusterId(), host)) {
      log.info("Host [%s] no longer exists, skipping stage", host);
      return true;
    }

    // The highest tier number among the node types, or 0 for an empty set.
    final int tier = nodeTypes.stream()
                              .map(ImplyNodeType::getTierNumber)
                              .max(Integer::compare)
                              .orElse(0);

    final int totalNumTiers = nodeTypes
        .stream()
        .map(ImplyNodeType::getTierNumber)
        .mapToInt(Integer::intValue)
        .sum();

    // Max equals sum only when at most one type carries a nonzero tier. Example: tier numbers 0
    // and 2 give max 2 and sum 2, which passes; tier numbers 1 and 2 give max 2 and sum 3, which
    // throws.
    if (tier != totalNumTiers) {
      throw new ISE("A host cannot be part of more than one data tier");
    }

    String instanceType = null;
    if (toolbox.getApplicationConfig().isKubernetesMode()) {
      final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());

      // The branches are checked in a fixed order, so MASTER wins over QUERY, and both win over
      // any data tier, when a host carries several types.
      if (nodeTypes.contains(ImplyNodeType.MASTER)) {
        instanceType = cluster.getMasterInstanceType();
      } else if (nodeTypes.contains(ImplyNodeType.QUERY)) {
        instanceType = cluster.getQueryInstanceType();
      } else if (nodeTypes.contains(ImplyNodeType.DATA_TIER_1)) {
        final InstanceTier instanceTier = cluster.getDataInstanceTiers().get(1);
        instanceType = instanceTier.getInstanceType();
      } else if (nodeTypes.contains(ImplyNodeType.DATA_TIER_2)) {
        final InstanceTier instanceTier = cluster.getDataInstanceTiers().get(2);
        instanceType = instanceTier.getInstanceType();
      } else if (nodeTypes.contains(ImplyNodeType.DATA_TIER_3)) {
        final InstanceTier instanceTier = cluster.getDataInstanceTiers().get(3);
        instanceType = instanceTier.getInstanceType();
      } else {
        // For any other type that shares DATA's service type, the tier map is looked up by that
        // type's tier number; if no such type is found, instanceType stays null.
        final Optional<ImplyNodeType> dataNodeType = nodeTypes.stream()
                                                              .filter(nodeType -> nodeType.getServiceType()
                                                                                          .equals(ImplyNodeType.DATA
                                                                                                      .getServiceType()))
                                                              .findFirst();

        if (dataNodeType.isPresent()) {
          final InstanceTier instanceTier = cluster.getDataInstanceTiers().get(dataNodeType.get().getTierNumber());
          instanceType = instanceTier.getInstanceType();
        }
      }
    }

    // Covers non-Kubernetes mode and any host whose types match none of the branches above.
    instanceType = instanceType == null ? "onprem" : instanceType;
    final List<Node> groveNodes = toolbox.getGroveClient().getGroveNodes(groveServer, true);

    // Find the hostname that corresponds to this host
    final String hostname = groveNodes.stream()
                                      .filter(x -> this.host.equals(x.getAddress()))
                                      .map(Node::getHostname)
                                      .findFirst()
                                      .orElse(null);
    // Returns false rather than throwing, unlike the failures below, because the host's address is
    // not yet listed among the Grove nodes.
    if (hostname == null) {
      log.info("Waiting for host [%s] to come online", this.host);
      return false;
    }

    final Map<String, Object> contents = new HashMap<>();
    contents.put("clusterId", getClusterId());
    contents.put("instanceType", instanceType);
    contents.put("instanceTier", tier);
    contents.put("instanceId", hostname);
    contents.put("serviceTypes", nodeTypes.stream()
                                          .map(ImplyNodeType::getServiceType)
                                          .collect(Collectors.toSet()));
    contents.put("key", configServerKey);
    contents.put("privateIpAddresses", ImmutableList.of(host));
    // These public address and hostname values are written verbatim as these tokens; this code
    // does not substitute them.
    contents.put("publicIpAddresses", ImmutableList.of("@{IMPLY_AGENT_IP_ADDRESS}"));
    contents.put("privateHostnames", ImmutableList.of(hostname));
    contents.put("publicHostnames", ImmutableList.of("@{IMPLY_AGENT_FQDN}"));

    // For ingest hosts, configVersion is added and the instance type chosen above is overwritten
    // with the value of getWorkerIngestInstanceType.
    if (nodeTypes.contains(ImplyNodeType.INGEST)) {
      contents.put("configVersion", "@{IMPLY_CONFIG_VERSION}");
      contents.put("instanceType", getWorkerIngestInstanceType());
    }

    final List<GroveResult> results = toolbox.getGroveClient()
                                             .write(
                                                 groveServer,
                                                 ImmutableList.of(host),
                                                 toolbox.getObjectMapper().writeValueAsString(contents),
                                                 "/opt/imply/onprem/conf/config-server.json",
                                                 644
                                             );
    // Only one host is written, so only the first result is inspected; a null or empty list counts
    // as a server failure.
    if (results == null || results.isEmpty()) {
      throw new ISE("Empty response returned from Grove server");
    }

    if (!results.get(0).isOk()) {
      throw new GroveAgentException(
          "Server returned failure response for [%s]: %s",
          host,
          results.get(0).getErrorMessage()
      );
    }

    return true;
  }

  @JsonProperty
  public Set<ImplyNodeType> getNodeTypes()
  {
    return nodeTypes;
  }

  @JsonProperty
  public String getGroveServer()
  {
    return groveServer;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public String getConfigServerKey()
  {
    return configServerKey;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 30;
  }

  /**
   * Protected so that a subclass can supply a different ingest instance type for the payload.
   */
  protected String getWorkerIngestInstanceType()
  {
    return "ingest";
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return String.format("Writing config server request payload to [%s]", host);
  }
}
