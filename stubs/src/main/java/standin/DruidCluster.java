// Stand-in for what the Druid processes of one cluster share in a real deployment (their metadata
// store and ZooKeeper): the coordinator dynamic config and load rules that DruidApiClient reads and
// sets, the segments (none: the stand-in ingests nothing) and the processes that have joined.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One Druid cluster, keyed by the cluster id of the nodes' deploy metadata.
 */
class DruidCluster
{
  private static final ObjectMapper JSON = new ObjectMapper();

  private final String clusterId;
  private final List<DruidNode> nodes = new CopyOnWriteArrayList<>();
  private final ObjectNode coordinatorDynamicConfig;
  private final ObjectNode rules;

  DruidCluster(String clusterId)
  {
    this.clusterId = clusterId;
    // What Apache Druid's coordinator reports before any dynamic config has been set.
    this.coordinatorDynamicConfig = JSON.createObjectNode();
    coordinatorDynamicConfig.put("millisToWaitBeforeDeleting", 900000L)
                            .put("maxSegmentsToMove", 100)
                            .put("replicantLifetime", 15)
                            .put("replicationThrottleLimit", 500)
                            .put("balancerComputeThreads", 1)
                            .put("killTaskSlotRatio", 0.1)
                            .put("maxKillTaskSlots", Integer.MAX_VALUE)
                            .put("maxSegmentsInNodeLoadingQueue", 500)
                            .put("pauseCoordination", false)
                            .put("replicateAfterLoadTimeout", false)
                            .put("useRoundRobinSegmentAssignment", true)
                            .put("smartSegmentLoading", true);
    coordinatorDynamicConfig.putArray("killDataSourceWhitelist");
    coordinatorDynamicConfig.putArray("killPendingSegmentsSkipList");
    coordinatorDynamicConfig.putArray("decommissioningNodes");
    // Druid's default rule: every segment loaded forever, twice in the default tier.
    this.rules = JSON.createObjectNode();
    final ObjectNode loadForever = rules.putArray("_default").addObject();
    loadForever.putObject("tieredReplicants").put("_default_tier", 2);
    loadForever.put("type", "loadForever");
  }

  String getClusterId()
  {
    return clusterId;
  }

  void join(DruidNode node)
  {
    nodes.add(node);
  }

  void leave(DruidNode node)
  {
    nodes.remove(node);
  }

  List<DruidNode> getNodes()
  {
    return nodes;
  }

  synchronized JsonNode getCoordinatorDynamicConfig()
  {
    return coordinatorDynamicConfig.deepCopy();
  }

  /**
   * As Druid does, fields the new config leaves out keep their current values.
   */
  synchronized void setCoordinatorDynamicConfig(ObjectNode config)
  {
    coordinatorDynamicConfig.setAll(config);
  }

  synchronized JsonNode getRules()
  {
    return rules.deepCopy();
  }

  synchronized void setRules(String dataSource, JsonNode datasourceRules)
  {
    rules.set(dataSource, datasourceRules);
  }

  /**
   * The segments the cluster holds, as rows of sys.segments: none, because nothing is ingested
   * into the stand-in.
   */
  List<Map<String, Object>> getSegments()
  {
    return List.of();
  }
}
