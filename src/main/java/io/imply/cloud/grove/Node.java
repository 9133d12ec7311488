/*
 * Holds one managed host as reported in JSON: address, heartbeat, resources, deployment details,
 * services parsed as ServiceEntry values and a free-form metadata map. Beyond plain getters it
 * derives facts from that data: isImplyRunning searches the services, getTaggedClusterId and
 * getTaggedImplyNodeTypes read the clusterId, nodeTypes and nodeTier metadata keys, and
 * isModifiable combines those two. Instances are immutable, so withAvailable builds a copy with
 * one field replaced. With NON_NULL inclusion, null-valued properties are left out when a node is
 * serialized.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class Node
{
  private static final Logger log = new Logger(Node.class);

  private final String address;
  private final String hostname;
  /**
   * Boxed so an absent online key is null; isOnline turns that null into false.
   */
  private final Boolean online;
  private final DateTime lastHeartbeat;
  private final NodeResources resources;
  private final String deployName;
  private final String deployType;
  private final List<String> deployPackages;
  private final List<ServiceEntry> services;
  private final List<ImplyNodeType> implyNodeTypes;
  private final Map<String, Object> metadata;
  private final String implyBundleId;
  private final String implyVersion;
  private final String activeClusterId;
  private final Integer managerClusterVersion;
  private final String agentVersion;
  /**
   * Unlike online, available is returned as a Boolean and may be null.
   */
  private final Boolean available;

  @JsonCreator
  public Node(
      @JsonProperty("address") String address,
      @JsonProperty("hostname") String hostname,
      @JsonProperty("online") Boolean online,
      @JsonProperty("lastHeartbeat") DateTime lastHeartbeat,
      @JsonProperty("resources") NodeResources resources,
      @JsonProperty("deployName") String deployName,
      @JsonProperty("deployType") String deployType,
      @JsonProperty("deployPackages") List<String> deployPackages,
      @JsonProperty("services") List<ServiceEntry> services,
      @JsonProperty("implyNodeTypes") List<ImplyNodeType> implyNodeTypes,
      @JsonProperty("metadata") Map<String, Object> metadata,
      @JsonProperty("implyBundleId") String implyBundleId,
      @JsonProperty("implyVersion") String implyVersion,
      @JsonProperty("activeClusterId") String activeClusterId,
      @JsonProperty("managerClusterVersion") Integer managerClusterVersion,
      @JsonProperty("available") Boolean available,
      @JsonProperty("agentVersion") String agentVersion
  )
  {
    this.address = address;
    this.hostname = hostname;
    this.online = online;
    this.lastHeartbeat = lastHeartbeat;
    this.resources = resources;
    this.deployName = deployName;
    this.deployType = deployType;
    this.deployPackages = deployPackages;
    this.services = services;
    this.implyNodeTypes = implyNodeTypes;
    this.metadata = metadata;
    this.implyBundleId = implyBundleId;
    this.implyVersion = implyVersion;
    this.activeClusterId = activeClusterId;
    this.managerClusterVersion = managerClusterVersion;
    this.available = available;
    this.agentVersion = agentVersion;
  }

  @JsonProperty
  public String getAddress()
  {
    return address;
  }

  @JsonProperty
  public String getHostname()
  {
    return hostname;
  }

  @JsonProperty
  public boolean isOnline()
  {
    // BooleanUtils.isTrue maps null to false, so a node that never reported online counts as
    // offline.
    return BooleanUtils.isTrue(online);
  }

  @JsonProperty
  public DateTime getLastHeartbeat()
  {
    return lastHeartbeat;
  }

  @JsonProperty
  public NodeResources getResources()
  {
    return resources;
  }

  @JsonProperty
  public String getDeployName()
  {
    return deployName;
  }

  @JsonProperty
  public String getDeployType()
  {
    return deployType;
  }

  @JsonProperty
  public List<String> getDeployPackages()
  {
    return deployPackages;
  }

  @JsonProperty
  public List<ServiceEntry> getServices()
  {
    return services;
  }

  @JsonProperty
  public List<ImplyNodeType> getImplyNodeTypes()
  {
    return implyNodeTypes;
  }

  @JsonProperty
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  @JsonProperty
  public String getImplyBundleId()
  {
    return implyBundleId;
  }

  @JsonProperty
  public String getImplyVersion()
  {
    return implyVersion;
  }

  @JsonProperty
  public String getActiveClusterId()
  {
    return activeClusterId;
  }

  @JsonProperty
  public Integer getManagerClusterVersion()
  {
    return managerClusterVersion;
  }

  @JsonProperty
  public Boolean isAvailable()
  {
    return available;
  }

  @JsonProperty
  public String getAgentVersion()
  {
    return agentVersion;
  }

  /**
   * True unless the node carries both a String clusterId tag and at least one readable node type;
   * a node with a clusterId tag but an empty or unreadable nodeTypes entry is still modifiable.
   */
  @JsonProperty
  public Boolean isModifiable()
  {
    return getTaggedClusterId() == null || getTaggedImplyNodeTypes().isEmpty();
  }

  public boolean isImplyRunning()
  {
    // An offline node, or one with no services list, is reported as not running whatever its
    // service states say.
    if (services != null && isOnline()) {
      // Only the first entry named imply is checked, so a later duplicate in RUN state does not
      // count.
      ServiceEntry implyService = services.stream()
              .filter(x -> "imply".equals(x.getName()))
              .findFirst()
              .orElse(null);
      return implyService != null && ServiceEntry.ServiceState.RUN.equals(implyService.getState());
    }

    return false;
  }

  public String getTaggedClusterId()
  {
    // A missing key and a null value are treated alike and give null.
    if (metadata != null && metadata.get("clusterId") != null) {
      final Object metadataObj = metadata.get("clusterId");
      // A non-String tag, such as a number, is logged and ignored rather than converted.
      if (!(metadataObj instanceof String)) {
        log.warn("Could not read metadata [%s] as String: %s", "clusterId", metadataObj);
        return null;
      }

      return (String) metadataObj;
    }

    return null;
  }

  /**
   * Builds a new HashSet on every call, so callers may change the result without touching the
   * node; a missing nodeTypes key gives an empty set with no warning.
   */
  public Set<ImplyNodeType> getTaggedImplyNodeTypes()
  {
    final Set<ImplyNodeType> nodeTypes = new HashSet<>();

    if (metadata != null && metadata.get("nodeTypes") != null) {
      final Object nodeTypesObj = metadata.get("nodeTypes");

      // The tier defaults to 0. For example "2" gives 2, while "x" or an absent key gives 0,
      // because a null from map() empties the Optional. A non-String tier value is read through
      // its string form, so a numeric 2 also gives 2.
      final Integer nodeTier = Optional.ofNullable(metadata.get("nodeTier"))
                                       .map(o -> {
                                         String tier = String.valueOf(o);
                                         // isNumeric accepts digits only, so a tier such as "-1"
                                         // or "1.5" is rejected and the tier falls back to 0.
                                         return StringUtils.isNumeric(tier) ? Integer.parseInt(tier) : null;
                                       })
                                       .orElse(0);

      // nodeTypes may be a single String or a collection of Strings; both go through the same
      // lookup with the same tier.
      if (nodeTypesObj instanceof String) {
        final ImplyNodeType nodeType = ImplyNodeType.fromServiceTypeAndTier((String) nodeTypesObj, nodeTier);
        if (nodeType != null) {
          // A plain DATA result is stored as DATA_TIER_1, so this set never holds bare DATA.
          nodeTypes.add(ImplyNodeType.DATA.equals(nodeType) ? ImplyNodeType.DATA_TIER_1 : nodeType);
        }
      } else if (nodeTypesObj instanceof Collection) {
        for (Object collectionObj : (Collection<?>) nodeTypesObj) {
          // Non-String elements are skipped silently; only an empty result triggers the warning
          // below.
          if (collectionObj instanceof String) {
            final ImplyNodeType nodeType = ImplyNodeType.fromServiceTypeAndTier((String) collectionObj, nodeTier);
            if (nodeType != null) {
              nodeTypes.add(ImplyNodeType.DATA.equals(nodeType) ? ImplyNodeType.DATA_TIER_1 : nodeType);
            }
          }
        }
      }

      // The warning also fires when the value had the right shape but nothing mapped to a type, or
      // when the collection was empty.
      if (nodeTypes.isEmpty()) {
        log.warn("Could not read metadata [%s] as String or Collection: %s", "nodeTypes", nodeTypesObj);
      }

      return nodeTypes;
    }

    return nodeTypes;
  }

  public Node withAvailable(Boolean available)
  {
    // Every other field, including the list and map references, is passed through unchanged, so
    // the copy shares those collections with this node.
    return new Node(
        address,
        hostname,
        online,
        lastHeartbeat,
        resources,
        deployName,
        deployType,
        deployPackages,
        services,
        implyNodeTypes,
        metadata,
        implyBundleId,
        implyVersion,
        activeClusterId,
        managerClusterVersion,
        available,
        agentVersion
    );
  }
}
