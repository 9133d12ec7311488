/*
 * JSON model of the node assignment for one cluster: a map from node address to NodeConfiguration,
 * plus clusterId, version and audit fields. validate gathers constraint violations in two passes.
 * The first checks each node's types and its grove-reported state. The second checks that no node
 * is also held by another active cluster in the cluster-nodes data store. The Builder and the
 * mergeDiff, filterNonNullFields and cloner helpers derive new instances field by field, with null
 * always meaning "not set".
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Toolbox;
import io.imply.cloud.exception.BadGatewayException;
import io.imply.cloud.exception.ImplyViolationException;
import io.imply.cloud.grove.Node;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterNodes
{
  private static final Logger log = new Logger(ClusterNodes.class);

  private final String clusterId;

  private final Integer version;

  private final DateTime lastModified;

  private final String modifiedBy;

  private final Map<String, NodeConfiguration> nodes;

  @JsonCreator
  public ClusterNodes(
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("version") Integer version,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("modifiedBy") String modifiedBy,
      @JsonProperty("nodes") Map<String, NodeConfiguration> nodes
  )
  {
    this.clusterId = clusterId;
    this.version = version;
    this.lastModified = lastModified;
    this.modifiedBy = modifiedBy;
    this.nodes = nodes;
  }

  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  @JsonProperty
  public Integer getVersion()
  {
    return version;
  }

  @JsonProperty
  public DateTime getLastModified()
  {
    return lastModified;
  }

  @JsonProperty
  public String getModifiedBy()
  {
    return modifiedBy;
  }

  @JsonProperty
  public Map<String, NodeConfiguration> getNodes()
  {
    return nodes;
  }

  /**
   * Every violation of any severity is collected. Only ERROR-severity ones can cause a throw, and
   * only when throwExceptions is true; in that case the non-error violations are discarded.
   * Otherwise the full list is returned, including duplicates.
   */
  public final List<ImplyConstraintViolation> validate(Toolbox toolbox, boolean throwExceptions)
  {
    final List<ImplyConstraintViolation> results = new ArrayList<>();
    validateInternal(results, toolbox);

    // Collecting into a Set removes duplicate ERROR violations (for example, the same invalid type
    // reported twice) before they go into the exception.
    final Set<ImplyConstraintViolation> constraintViolations = results.stream()
        .filter(violation -> ImplyConstraintViolation.Severity.ERROR.equals(violation.getSeverity()))
        .collect(Collectors.toSet());
    if (throwExceptions && CollectionUtils.isNotEmpty(constraintViolations)) {
      throw new ImplyViolationException(constraintViolations);
    } else {
      return results;
    }
  }

  private void validateInternal(List<ImplyConstraintViolation> results, Toolbox toolbox)
  {
    final Cluster cluster = toolbox.getClusterDataManager().getOrNull(clusterId);
    // A clusterId with no cluster record falls back to the account looked up under "onprem", so
    // validation of a new cluster still has an account for feature flags and the grove server.
    final Account account = toolbox.getAccountDataManager().get(cluster != null ? cluster.getAccountId() : "onprem");

    // Node configuration is checked first. A grove gateway failure there throws IAE and aborts the
    // whole validation, so the availability check never runs in that case.
    validateNodeConfiguration(results, account, toolbox);
    validateNodesAvailable(results, toolbox);
  }

  private void validateNodeConfiguration(List<ImplyConstraintViolation> results, Account account, Toolbox toolbox)
  {
    if (nodes == null) {
      // Nothing to validate
      return;
    }
    // Grove checks are skipped when either thread-local context flag is set or the account's
    // feature flags contain disableGroveServer. emptyIfNull lets a null flag collection count as
    // "no flags".
    boolean skipGroveValidation = ThreadLocalContext.userContextIsTrue("skipGroveValidation") ||
                                  ThreadLocalContext.systemContextIsTrue("skipGroveValidation") ||
                                  CollectionUtils
                                      .emptyIfNull(account.getFeatureFlags())
                                      .contains("disableGroveServer");

    Map<String, Node> groveNodes;
    try {
      // When skipped, the map is empty, which also disables the online check and the fixed-node
      // checks below. Collectors.toMap throws IllegalStateException if grove returns two nodes
      // with the same address.
      groveNodes = skipGroveValidation ? ImmutableMap.of() :
                   toolbox.getGroveClient()
                          .getGroveNodes(account.getGroveServer(), false)
                          .stream()
                          .collect(Collectors.toMap(Node::getAddress, x -> x));
    }
    catch (BadGatewayException e) {
      // A gateway failure becomes an argument error instead of a violation, so callers see an
      // exception even when throwExceptions is false.
      throw new IAE("Unable to validate [nodeConfigurations]: %s", e.getMessage());
    }

    // Only nodes grove reports as online are kept. This list is also embedded in the "not online"
    // error text to show the valid choices.
    List<String> onlineNodes = groveNodes.entrySet()
                                         .stream()
                                         .filter(x -> x.getValue() != null && x.getValue().isOnline())
                                         .map(Map.Entry::getKey)
                                         .collect(Collectors.toList());

    for (Map.Entry<String, NodeConfiguration> entry : nodes.entrySet()) {
      if (entry.getValue() != null && entry.getValue().getNodeTypes() != null) {
        final Set<ImplyNodeType> nodeTypes = entry.getValue().getNodeTypes();
        for (ImplyNodeType nodeType : nodeTypes) {
          // One violation is added per invalid type, so a node with two invalid types yields two
          // identical violations. The allowed-values text lists the user-selectable types plus
          // DATA.
          if (!isNodeTypeValid(nodeType)) {
            results.add(ImplyConstraintViolation.error(
                String.format("nodes.%s.nodeTypes", entry.getKey()),
                "[nodeTypes] must be one of %s",
                Stream.concat(
                    ImplyNodeType.USER_SELECTABLE_NODE_TYPES.stream(),
                    Stream.of(ImplyNodeType.DATA)
                ).map(ImplyNodeType::camelCasedName).collect(Collectors.toList())
            ));
          }
        }

        // Removing MASTER and QUERY leaves only tier-bearing types. More than one distinct
        // non-null remainder means two data tiers. For example, {MASTER, QUERY, DATA} leaves
        // [DATA] with a count of 1, which is allowed, while two different tier types leave a count
        // of 2, which is an error.
        List<ImplyNodeType> testForMultipleDataTiers = new ArrayList<>(nodeTypes);
        testForMultipleDataTiers.removeAll(ImmutableList.of(ImplyNodeType.MASTER, ImplyNodeType.QUERY));
        if (testForMultipleDataTiers.stream().distinct().filter(Objects::nonNull).count() > 1) {
          results.add(ImplyConstraintViolation.error(
              String.format("nodes.%s.nodeTypes", entry.getKey()),
              "A node cannot be part of more than one data tier"
          ));
        } else {
          // This branch runs only when the tier check passed, so a node with conflicting tiers is
          // not also reported as offline.
          if (!skipGroveValidation && !onlineNodes.contains(entry.getKey())) {
            results.add(ImplyConstraintViolation.error(
                String.format("nodes.%s", entry.getKey()),
                "[%s] cannot be assigned to this cluster because it is not online, valid: %s",
                entry.getKey(),
                onlineNodes
            ));
          }

          // Fixed-node rules apply only to addresses grove knows about. For a non-modifiable node,
          // the configured type set must equal the tagged set exactly, and the tagged cluster must
          // be this one.
          if (groveNodes.get(entry.getKey()) != null) {
            Node myNode = groveNodes.get(entry.getKey());
            if (!myNode.isModifiable()) {
              if (!myNode.getTaggedImplyNodeTypes().equals(entry.getValue().getNodeTypes())) {
                results.add(ImplyConstraintViolation.error(
                    String.format("nodes.%s.nodeTypes", entry.getKey()),
                    "The node type of [%s] is fixed to %s and cannot be changed",
                    entry.getKey(),
                    myNode.getTaggedImplyNodeTypes()
                ));
              }
              if (!myNode.getTaggedClusterId().equals(clusterId)) {
                results.add(ImplyConstraintViolation.error(
                    String.format("nodes.%s", entry.getKey()),
                    "The node [%s] is fixed to cluster [%s] and cannot be changed",
                    entry.getKey(),
                    myNode.getTaggedClusterId()
                ));
              }
            }
          }
        }
      } else {
        // A null configuration and a configuration with null nodeTypes are both reported under the
        // nodeTypes path.
        results.add(ImplyConstraintViolation.error(
            String.format("nodes.%s.nodeTypes", entry.getKey()),
            "[nodeTypes] must be provided"
        ));
      }
    }
  }

  /**
   * The null check guards getNodeServiceType, so a null type reaches the DATA test only to be
   * rejected there.
   */
  protected static boolean isNodeTypeValid(final ImplyNodeType nodeType)
  {
    // A node type is valid if it is part of the user-selectable node types, or if it belongs to a data tier.
    return ImplyNodeType.USER_SELECTABLE_NODE_TYPES.contains(nodeType) ||
           (nodeType != null && ImplyNodeType.ImplyNodeServiceType.DATA.equals(nodeType.getNodeServiceType()));
  }

  private void validateNodesAvailable(List<ImplyConstraintViolation> results, Toolbox toolbox)
  {
    if (getNodes() == null || getNodes().keySet().isEmpty()) {
      // No nodes assigned to this cluster, so nothing to validate
      return;
    }

    // Goal of this section is to validate that none of the nodes in this cluster are currently being used by another,
    // active cluster.
    // To do this, we scan the full set of ClusterNodes defined in our cluster model data store, and use that to
    // determine which node IDs are in use by which clusters.  We also need to check those clusters against their
    // current operational state using the EntityState/Info model to determine if the cluster is considered
    // active or not.

    // We'll start with the list of nodes defined for our cluster, and use that as our filter when iterating through
    // all defined nodes elsewhere in the system.
    List<String> myHosts = new ArrayList<>(getNodes().keySet());

    // With each iteration of our cluster data, we'll store the cluster id and cluster name (used for error messages)
    // keyed by the host
    Map<String, Pair<String, String>> usedHosts = new HashMap<>();
    // usedHosts is keyed by host, so a host held by two other active clusters keeps only the
    // cluster iterated last, and the error message names just that one.
    for (ClusterNodes clusterNodes : toolbox.getClusterNodesDataManager().getAll()) {
      // We need to filter out our own cluster, otherwise we'll be trying to do self-checks
      if (clusterNodes.getClusterId().equals(getClusterId())) {
        continue;
      }

      // Attempt to load the cluster object, needed for state and error messages
      final Cluster cluster = toolbox.getClusterDataManager().getOrNull(clusterNodes.getClusterId());
      if (cluster == null) {
        log.warn("No entry for clusterId [%s] in cluster table; skipping node availability validation", clusterNodes.getClusterId());
        continue;
      }

      // Check the cluster state to see if it's an active cluster, failures or completed clusters would have
      // released their nodes already.
      final Info info = toolbox.getEntityStateDataManager().getOrNull(cluster);
      // Both a missing Info and a missing state count as inactive, so the hosts of such clusters
      // are never treated as taken.
      if (info == null ||
          info.getState() == null ||
          info.getState().isStoppedTerminatedOrFailed() ||
          clusterNodes.getNodes() == null) {
        // Nodes being used by stopped, terminated, or failed clusters do not count as in use.
        continue;
      }

      // Save all node IDs for this cluster in usedHosts, store the cluster id and cluster name for later error
      // message construction.
      usedHosts.putAll(
          clusterNodes.getNodes()
                      .keySet()
                      .stream()
                      .collect(Collectors.toMap(k -> k, v -> Pair.of(cluster.getClusterId(), cluster.getName())))
      );
    }

    // usedHosts should now contain info on all nodes used by existing clusters, adjust myHost to be just the
    // overlap between these two, everything else is not currently in use.
    myHosts.retainAll(usedHosts.keySet());
    // myHosts now holds only this cluster's hosts that an active other cluster also claims. Any
    // non-empty remainder produces a single violation at path "nodes".
    if (!myHosts.isEmpty()) {
      // We have at least one host being used that is also defined for another active cluster.

      // We store the cluster information as part of the key intentionally.  Doing this de-duplicates the cluster
      // information, but also guarantees uniqueness of both values.
      Map<Pair<String, String>, List<String>> hostsByCluster = new HashMap<>();
      // Hosts are grouped by their (clusterId, name) pair. For example, hosts a and b, both held
      // by pair (c1, "prod"), become one entry mapped to [a, b].
      for (String host : myHosts) {
        Pair<String, String> clusterInfo = usedHosts.get(host);
        if (!hostsByCluster.containsKey(clusterInfo)) {
          hostsByCluster.put(clusterInfo, new ArrayList<>());
        }
        hostsByCluster.get(clusterInfo).add(host);
      }

      StringJoiner joiner = new StringJoiner(", ");
      for (Map.Entry<Pair<String, String>, List<String>> entry : hostsByCluster.entrySet()) {
        // rhs is the cluster name and lhs the cluster id, so the example above renders as "[a, b]
        // in 'prod' (c1)", and the groups are joined with ", ".
        joiner.add(String.format("%s in '%s' (%s)", entry.getValue(), entry.getKey().rhs, entry.getKey().lhs));
      }
      results.add(
          ImplyConstraintViolation.error(
              "nodes",
              "Cluster contains hosts already being used by another active cluster: %s",
              joiner.toString()
          )
      );
    }
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("version", version)
        .append("lastModified", lastModified)
        .append("modifiedBy", modifiedBy)
        .append("nodes", nodes)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ClusterNodes that = (ClusterNodes) o;
    // All five fields take part, so two snapshots of the same cluster differ whenever version or
    // audit fields differ, even if the node maps are equal.
    return Objects.equals(clusterId, that.clusterId) &&
           Objects.equals(version, that.version) &&
           Objects.equals(lastModified, that.lastModified) &&
           Objects.equals(modifiedBy, that.modifiedBy) &&
           Objects.equals(nodes, that.nodes);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(clusterId, version, lastModified, modifiedBy, nodes);
  }

  public static ClusterNodes empty()
  {
    // All fields are null, so isEmpty reports true and every Builder merge step treats this
    // instance as contributing nothing.
    return new ClusterNodes(null, null, null, null, null);
  }

  public Builder cloner()
  {
    // The copy shares this instance's nodes map by reference, because merge=false assigns the map
    // directly.
    return builder().withClusterNodes(this, false);
  }

  public ClusterNodes mergeDiff(ClusterNodes other)
  {
    // Keeps only the fields of this that differ from other, nulling the matching ones. For
    // example, version 3 against other's version 3 yields a null version, while 4 against 3 keeps
    // 4.
    return mergeDiff(builder(), other).build();
  }

  public ClusterNodes filterNonNullFields(ClusterNodes filter)
  {
    // Copies a field from this only where the filter's same field is non-null, which projects this
    // onto the filter's field set; every other field stays null.
    return filterNonNullFields(builder(), filter).build();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Subclass is the concrete builder type returned by each with-method for chaining, and
   * TypeToBuild is the product type that build casts to. builder() returns the raw form of this
   * type.
   */
  public static class Builder<Subclass extends Builder, TypeToBuild extends ClusterNodes>
  {
    protected String clusterId;
    protected Integer version;
    protected DateTime lastModified;
    protected String modifiedBy;
    protected Map<String, NodeConfiguration> nodes;

    protected Builder()
    {
    }

    protected final Subclass getSubclass()
    {
      return (Subclass) this;
    }

    public TypeToBuild build()
    {
      return (TypeToBuild) new ClusterNodes(clusterId, version, lastModified, modifiedBy, nodes);
    }

    /**
     * Only non-null incoming fields overwrite builder state, so a null field in clusterNodes keeps
     * the value already set. A null argument changes nothing.
     */
    public Subclass withClusterNodes(final ClusterNodes clusterNodes, boolean merge)
    {
      if (clusterNodes == null) {
        return getSubclass();
      }

      if (clusterNodes.clusterId != null) {
        clusterId = clusterNodes.clusterId;
      }
      if (clusterNodes.version != null) {
        version = clusterNodes.version;
      }
      if (clusterNodes.lastModified != null) {
        lastModified = clusterNodes.lastModified;
      }
      if (clusterNodes.modifiedBy != null) {
        modifiedBy = clusterNodes.modifiedBy;
      }
      if (clusterNodes.nodes != null) {
        // In merge mode the incoming map fully replaces the builder's map, so keys only in the old
        // map are dropped. For each incoming configuration whose cattle flag is null, the old
        // configuration's flag for the same key is carried over through withCattle.
        if (merge && nodes != null) {
          nodes = clusterNodes.nodes.entrySet()
                                    .stream()
                                    .collect(
                                        HashMap<String, NodeConfiguration>::new,
                                        (m, x) -> {
                                          // Null configuration values skip the cattle lookup and
                                          // are put into the new map as null.
                                          if (x.getValue() != null && x.getValue().isCattle() == null) {
                                            Boolean imCattle = nodes.get(x.getKey()) != null
                                                               && nodes.get(x.getKey()).isCattle() != null
                                                               ? nodes.get(x.getKey()).isCattle()
                                                               : null;
                                            m.put(x.getKey(), x.getValue().withCattle(imCattle));
                                          } else {
                                            m.put(x.getKey(), x.getValue());
                                          }
                                        },
                                        HashMap::putAll
                                    );
        } else {
          nodes = clusterNodes.nodes;
        }
      }
      return getSubclass();
    }

    public Subclass withClusterId(String clusterId)
    {
      this.clusterId = clusterId;
      return getSubclass();
    }

    public Subclass withVersion(Integer version)
    {
      this.version = version;
      return getSubclass();
    }

    public Subclass withLastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return getSubclass();
    }

    public Subclass withModifiedBy(String modifiedBy)
    {
      this.modifiedBy = modifiedBy;
      return getSubclass();
    }

    public Subclass withNodes(Map<String, NodeConfiguration> nodes)
    {
      this.nodes = nodes;
      return getSubclass();
    }

    /**
     * Clears only lastModified and modifiedBy; clusterId, version and nodes stay as they were.
     */
    public Subclass withoutNonUpdatableFields()
    {
      this.lastModified = null;
      this.modifiedBy = null;
      return getSubclass();
    }
  }

  public boolean isEmpty()
  {
    // Only the nodes map counts, so an instance with an id and version but null nodes is empty,
    // while an empty non-null map is not.
    return nodes == null;
  }

  protected Builder mergeDiff(Builder builder, ClusterNodes other)
  {
    if (other == null) {
      // With nothing to compare against, every non-null field of this is treated as changed and
      // copied into the builder.
      return builder.withClusterNodes(this, false);
    }

    builder.withClusterId(clusterId == null ? null : clusterId.equals(other.clusterId) ? null : clusterId);
    builder.withVersion(version == null ? null : version.equals(other.version) ? null : version);
    builder.withLastModified(lastModified == null ? null : lastModified.equals(other.lastModified) ? null : lastModified);
    builder.withModifiedBy(modifiedBy == null ? null : modifiedBy.equals(other.modifiedBy) ? null : modifiedBy);
    Map<String, NodeConfiguration> nodes = this.nodes;
    // An empty map compared against a null map counts as unchanged, as does an equal map, so both
    // cases leave nodes null in the diff.
    if (nodes != null && (nodes.equals(other.nodes) || (nodes.isEmpty() && other.nodes == null))) {
      nodes = null;
    }
    builder.withNodes(nodes);
    return builder;
  }

  protected Builder filterNonNullFields(Builder builder, final ClusterNodes filter)
  {
    if (filter == null) {
      // The builder is returned untouched, so building from a fresh builder yields all-null
      // fields.
      return builder;
    }

    if (filter.clusterId != null) {
      builder.withClusterId(clusterId);
    }
    if (filter.version != null) {
      builder.withVersion(version);
    }
    if (filter.lastModified != null) {
      builder.withLastModified(lastModified);
    }
    if (filter.modifiedBy != null) {
      builder.withModifiedBy(modifiedBy);
    }
    if (filter.nodes != null) {
      builder.withNodes(nodes);
    }

    return builder;
  }
}
