package io.imply.cloud.onprem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.imply.cloud.services.ServiceProcess;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The jobs that change, steer, stop and delete a cluster running on stand-in nodes, each to the end
 * state the manager's notices and stages give it. One cluster serves them all, in order.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ClusterOperationsTest
{
  private static final String DATABASE = "cluster_operations_test";
  private static final String DRUID_DATABASE = "druid_operations_test";
  /**
   * Shorthand for two agents of each type, as "address":[types]. nodesBody rewrites each bracket
   * into {"nodeTypes":[...]}.
   */
  private static final String NODES = "\"127.0.0.40\":[\"master\"],\"127.0.0.41\":[\"master\"],\"127.0.0.42\":[\"query\"],"
                                      + "\"127.0.0.43\":[\"query\"],\"127.0.0.44\":[\"dataTier1\"],\"127.0.0.45\":[\"dataTier1\"]";

  private static StandIn standIn;
  private static ServiceProcess manager;
  private static String clusterId;

  @BeforeAll
  public static void createCluster() throws Exception
  {
    ServiceProcess.dropDatabase(DATABASE);
    ServiceProcess.dropDatabase(DRUID_DATABASE);
    standIn = StandIn.start(
        "--port", "9098", "--zk-port", "0", "--agents", "127.0.0.40,127.0.0.41,127.0.0.42,127.0.0.43,127.0.0.44,127.0.0.45,127.0.0.46,127.0.0.47",
        "--work", Files.createTempDirectory("standin").toString()
    );
    final Map<String, String> settings = ServiceProcess.settings(DATABASE);
    // These dev delays are set to 0.
    settings.put("application.dev.awaitSegmentsAvailableDelay", "0");
    settings.put("application.dev.awaitMiddleManagerIdleDelay", "0");
    settings.put("application.dev.awaitTaskStatusDelay", "0");
    settings.put("application.dev.earlyHandoffDelay", "0");
    manager = ServiceProcess.start("manager", 9097, settings);

    final ObjectNode spec = manager.clusterSpec("ops", DRUID_DATABASE, standIn.getZooKeeperConnectString());
    clusterId = manager.action("{\"type\":\"createCluster\",\"cluster\":" + spec + "}").get("clusterId").asText();
    awaitState("CLUSTER_CREATED");
    updateNodes("\"127.0.0.40\":[\"master\"],\"127.0.0.42\":[\"query\"],\"127.0.0.44\":[\"dataTier1\"]");
    awaitState("CLUSTER_UPDATED");
  }

  @AfterAll
  public static void stop() throws Exception
  {
    // What did start is closed even if the start failed, the manager first.
    try (StandIn closedLast = standIn; ServiceProcess closedFirst = manager) {
    }
  }

  @Test
  @Order(1)
  public void testUpdateClusterNodes() throws Exception
  {
    // One master and one query node are too few for a rolling restart.
    assertRefused("restartType [ROLLING] is not supported for this cluster", clusterAction("restartCluster", ",\"restartType\":\"ROLLING\""));
    assertRefused("[127.0.0.99] cannot be assigned to this cluster because it is not online", nodesBody(NODES + ",\"127.0.0.99\":[\"data\"]"));

    updateNodes(NODES + ",\"127.0.0.46\":[\"dataTier1\"]");
    awaitState("CLUSTER_UPDATED");
    assertEquals("[127.0.0.40, 127.0.0.41, 127.0.0.42, 127.0.0.43, 127.0.0.44, 127.0.0.45, 127.0.0.46]", running().toString());

    updateNodes(NODES);
    awaitState("CLUSTER_UPDATED");
    assertTrue(notified("Stopping services on hosts [127.0.0.46]"));
    assertEquals("[127.0.0.40, 127.0.0.41, 127.0.0.42, 127.0.0.43, 127.0.0.44, 127.0.0.45]", running().toString());
  }

  @Test
  @Order(2)
  public void testUpdateRevertAndRestart() throws Exception
  {
    // This is a rolling update of a common property. assertProperty then looks for it in every
    // host's broker properties.
    updateCluster("ROLLING", "druid.ops.test=1");
    awaitState("CLUSTER_UPDATED");
    assertProperty("druid.ops.test=1");
    // The data nodes were drained one at a time, and their middle managers are enabled again.
    assertTrue(notified("Disabling middle manager [127.0.0.44] from receiving new task assignments"));
    assertTrue(notified("Disabling middle manager [127.0.0.45] from receiving new task assignments"));
    final HttpResponse<String> workers = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.40:8090/druid/indexer/v1/workers")).build(),
        HttpResponse.BodyHandlers.ofString()
    );
    final List<String> versions = ServiceProcess.json(workers.body()).findValuesAsText("version");
    assertTrue(versions.size() == 2 && !versions.contains(""), workers.body());

    // Sending the current version instead of version + 1 is refused, with both numbers named in
    // the message.
    final int version = describe().get("version").asInt();
    assertRefused(
        "received version [" + version + "], expecting version [" + (version + 1) + "]",
        "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
        + "\",\"version\":" + version + ",\"customDruidProperties\":{\"common\":\"druid.ops.test=2\"}}}"
    );
    updateCluster("HARD", "druid.ops.test=2");
    awaitState("CLUSTER_UPDATED");
    assertProperty("druid.ops.test=2");

    // Reverting to the version read before the HARD update brings back druid.ops.test=1 and
    // records the revert in the cluster's comments.
    manager.action(clusterAction("revertCluster", ",\"version\":" + version + ",\"updateType\":\"HARD\""));
    awaitState("CLUSTER_UPDATED");
    assertProperty("druid.ops.test=1");
    assertEquals("Revert to version " + version, describe().get("comments").asText());

    // A query count change, offered as a rolling update only, is applied by a restart when asked.
    final JsonNode cluster = describe();
    // path gives 0 when queryInstanceCount is absent, so the count becomes 1 in that case.
    manager.action(
        "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
        + "\",\"version\":" + (cluster.get("version").asInt() + 1) + ",\"queryInstanceCount\":" + (cluster.path("queryInstanceCount").asInt() + 1) + "}}"
    );
    awaitState("CLUSTER_UPDATED");

    for (String type : new String[]{"ROLLING", "HARD"}) {
      // For each restart type, every agent's service line must change from before the restart. An
      // agent absent before compares against null and passes.
      final Map<String, String> pids = pids();
      manager.action(clusterAction("restartCluster", ",\"restartType\":\"" + type + "\""));
      awaitState("CLUSTER_UPDATED");
      assertTrue(notified("Cluster restarted"));
      pids().forEach((address, pid) -> assertFalse(pid.equals(pids.get(address)), address + " not restarted"));
    }
  }

  @Test
  @Order(3)
  public void testSteerAStalledUpdate() throws Exception
  {
    // With the Druid of 127.0.0.45 down, an update waits for its data nodes.
    standIn.stopDruid("127.0.0.45");
    updateNodes(NODES + ",\"127.0.0.46\":[\"dataTier1\"]");
    // Waits until the rolling update is stuck at this stage, then jumps one stage past it.
    final int stage = awaitStage("OnPremAwaitDataInstancesAvailableStage").get("stageNumber").asInt();
    manager.action(clusterAction("skipToClusterUpdateStage", ",\"stageNumber\":" + (stage + 1)));
    awaitState("CLUSTER_UPDATED");
    assertTrue(notified("Skipped to update stage [" + (stage + 1) + "]"));

    // The rest of the plan, as a non-rolling update, restarts 127.0.0.45 too.
    updateCluster("ROLLING", "druid.ops.test=3");
    awaitStage("OnPremAwaitDataInstancesAvailableStage");
    // updateType reads HARD right after the switch, before the update finishes.
    manager.action(clusterAction("switchToHardUpdate", ""));
    assertEquals("HARD", describe().get("info").get("updateType").asText());
    awaitState("CLUSTER_UPDATED");
    assertProperty("druid.ops.test=3");

    standIn.stopDruid("127.0.0.45");
    updateCluster("ROLLING", "druid.ops.test=4");
    awaitStage("OnPremAwaitDataInstancesAvailableStage");
    manager.action(clusterAction("cancelClusterUpdate", ""));
    // The rollback waits for the data nodes too, until the node is reloaded.
    final String pid = pids().get("127.0.0.45");
    manager.action(clusterAction("terminateInstance", ",\"instanceId\":\"127.0.0.45\""));
    awaitState("CLUSTER_UPDATE_ROLLED_BACK");
    assertFalse(pid.equals(pids().get("127.0.0.45")));
    assertEquals("druid.ops.test=3", describe().get("customDruidProperties").get("common").asText());
  }

  @Test
  @Order(4)
  public void testRetryAndRollBackAFailedUpdate() throws Exception
  {
    // The Druid of 127.0.0.47 cannot start while its historical port is taken.
    try (ServerSocket taken = new ServerSocket()) {
      taken.bind(new InetSocketAddress("127.0.0.47", 8083));
      updateNodes(NODES + ",\"127.0.0.46\":[\"dataTier1\"],\"127.0.0.47\":[\"dataTier1\"]");
      awaitState("CLUSTER_UPDATE_FAILED_PROMPT_USER");
      manager.action(clusterAction("rollbackClusterUpdate", ""));
      awaitState("CLUSTER_UPDATE_ROLLED_BACK");
      assertTrue(notified("Enabling middle manager [127.0.0.44]"));
      assertFalse(describe().get("info").get("hosts").toString().contains("127.0.0.47"));

      updateNodes(NODES + ",\"127.0.0.46\":[\"dataTier1\"],\"127.0.0.47\":[\"dataTier1\"]");
      // The second attempt fails the same way while the port is still held, leaving an update for
      // retryClusterUpdate to finish.
      awaitState("CLUSTER_UPDATE_FAILED_PROMPT_USER");
    }
    manager.action(clusterAction("retryClusterUpdate", ""));
    awaitState("CLUSTER_UPDATED");
    assertTrue(running().contains("127.0.0.47"));
  }

  @Test
  @Order(5)
  public void testReplaceAgent() throws Exception
  {
    updateNodes(NODES + ",\"127.0.0.47\":[\"dataTier1\"]");
    awaitState("CLUSTER_UPDATED");
    manager.action(clusterAction("updateClusterAgents", ",\"hosts\":[\"127.0.0.44\"]"));
    for (int i = 0; i < 60 && !manager.action(clusterAction("describeClusterReplaceableAgents", "")).toString().contains("44"); i++) {
      Thread.sleep(500);
    }
    assertEquals("[\"127.0.0.44\"]", manager.action(clusterAction("describeClusterReplaceableAgents", "")).toString());
    assertEquals(200, manager.post("/manager/v1/action", clusterAction("notifyAgentReplaced", ",\"original\":\"127.0.0.44\",\"replacement\":\"127.0.0.46\"")).statusCode());
    awaitState("CLUSTER_AGENT_UPDATED");
    assertEquals("[127.0.0.40, 127.0.0.41, 127.0.0.42, 127.0.0.43, 127.0.0.45, 127.0.0.46, 127.0.0.47]", running().toString());
  }

  @Test
  @Order(6)
  public void testStopStartAndDelete() throws Exception
  {
    // Each protection call is a HARD update that turns on or off both stop and deletion
    // protection.
    manager.action(protection(true));
    assertRefused("[stopProtection] is enabled", clusterAction("stopCluster", ""));
    assertRefused("[deletionProtection] is enabled", clusterAction("deleteCluster", ""));
    manager.action(protection(false));

    manager.action(clusterAction("stopCluster", ""));
    awaitState("CLUSTER_STOPPED");
    assertEquals("[]", running().toString());
    // A stopped cluster only takes the new spec.
    assertEquals("{\"clusterId\":\"" + clusterId + "\"}", updateCluster("ROLLING", "druid.ops.test=5").toString());
    assertEquals("CLUSTER_STOPPED", state());

    manager.action(clusterAction("startCluster", ""));
    awaitState("CLUSTER_STARTED");
    assertEquals(7, running().size());
    assertProperty("druid.ops.test=5");

    manager.action(clusterAction("deleteCluster", ""));
    awaitState("CLUSTER_DELETED");
    assertFalse(manager.action("{\"type\":\"describeClustersByAccount\",\"simple\":true}").toString().contains(clusterId));
    // After the delete, all eight agents are unused again.
    final JsonNode free = manager.action("{\"type\":\"describeAccountResources\",\"accountId\":\"onprem\",\"unusedOnly\":true}");
    assertEquals(8, free.get("nodes").size(), free.toString());
    assertEquals("[]", running().toString());
  }

  private static String clusterAction(String type, String fields)
  {
    // fields must begin with a comma when not empty. For example, ("stopCluster", "") gives
    // {"type":"stopCluster","clusterId":"<id>"}.
    return "{\"type\":\"" + type + "\",\"clusterId\":\"" + clusterId + "\"" + fields + "}";
  }

  private static String nodesBody(String nodes) throws Exception
  {
    return "{\"type\":\"updateClusterNodes\",\"updateType\":\"ROLLING\",\"clusterNodes\":{\"clusterId\":\"" + clusterId
           + "\",\"version\":" + (describe().get("info").get("clusterNodesVersion").asInt() + 1) + ",\"nodes\":{"
           + nodes.replaceAll("(\\[[^]]*])", "{\"nodeTypes\":$1}") + "}}}";
  }

  private static void updateNodes(String nodes) throws Exception
  {
    manager.action(nodesBody(nodes));
  }

  private static JsonNode updateCluster(String type, String common) throws Exception
  {
    // The entity version is describe's version + 1. The action's response is returned, which
    // testStopStartAndDelete compares.
    return manager.action(
        "{\"type\":\"updateCluster\",\"updateType\":\"" + type + "\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
        + "\",\"version\":" + (describe().get("version").asInt() + 1) + ",\"customDruidProperties\":{\"common\":\"" + common + "\"}}}"
    );
  }

  private static String protection(boolean on) throws Exception
  {
    return "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
           + "\",\"version\":" + (describe().get("version").asInt() + 1) + ",\"stopProtection\":" + on + ",\"deletionProtection\":" + on + "}}";
  }

  private static void assertRefused(String message, String body) throws Exception
  {
    final HttpResponse<String> response = manager.post("/manager/v1/action", body);
    assertEquals(400, response.statusCode(), response.body());
    assertTrue(response.body().contains(message), response.body());
  }

  /**
   * Every node of the cluster fetched the new common property into its bundle.
   */
  private static void assertProperty(String property) throws Exception
  {
    // The check reads each host's broker runtime.properties, and one line must equal the property
    // exactly.
    for (JsonNode address : describe().get("info").get("hosts").findValues("instanceId")) {
      final Path file = standIn.getWorkDir().resolve(address.asText() + "/opt/imply/conf/druid/broker/runtime.properties");
      assertTrue(Files.readAllLines(file).contains(property), address.asText());
    }
  }

  private static JsonNode describe() throws Exception
  {
    return manager.action(clusterAction("describeCluster", ""));
  }

  private static boolean notified(String message) throws Exception
  {
    // endsWith allows text before the message, as in the node-specific notices.
    return describe().get("info").get("notifications").findValuesAsText("message").stream().anyMatch(x -> x.endsWith(message));
  }

  /**
   * The sorted addresses of the agents whose services run, from the agent server.
   */
  private static List<String> running() throws Exception
  {
    return pids().keySet().stream().sorted().collect(Collectors.toList());
  }

  private static Map<String, String> pids() throws Exception
  {
    final HttpResponse<String> agents = HttpClient.newHttpClient().send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:9098/agents")).build(),
        HttpResponse.BodyHandlers.ofString()
    );
    final Map<String, String> pids = new HashMap<>();
    ServiceProcess.json(agents.body()).get("agents").fields().forEachRemaining(agent -> {
      // A line starting with the imply service prefix marks a running agent. Everything from the
      // first ")" is cut, for example "run:/srv/svc/imply: (pid 12) 5s" keeps "run:/srv/svc/imply:
      // (pid 12". Agents without such a line are left out, so running omits them.
      for (JsonNode line : agent.getValue().get("status").get("status")) {
        if (line.asText().startsWith("run:/srv/svc/imply:")) {
          pids.put(agent.getKey(), line.asText().replaceAll("\\).*", ""));
        }
      }
    });
    return pids;
  }

  private static String state() throws Exception
  {
    try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + DATABASE, "imply", "imply")) {
      // This reads actual_state straight from the manager's state table and returns null when the
      // cluster has no row.
      final ResultSet row = connection.createStatement().executeQuery(
          "SELECT actual_state FROM state WHERE entity_id = '" + clusterId + "'"
      );
      return row.next() ? row.getString(1) : null;
    }
  }

  private static void awaitState(String state) throws Exception
  {
    // Polls every 500 ms, at most 360 times, about 3 minutes. The final assertion carries the
    // cluster info to explain a timeout.
    for (int i = 0; i < 360 && !state.equals(state()); i++) {
      Thread.sleep(500);
    }
    assertEquals(state, state(), describe().get("info").toString());
  }

  /**
   * Waits until the update in progress is at the named stage, and returns the stage.
   */
  private static JsonNode awaitStage(String name) throws Exception
  {
    JsonNode stage = null;
    for (int i = 0; i < 240; i++) {
      stage = describe().get("info").path("updateState").path("currentStage");
      // A matching stage name alone is not enough; the state must also be
      // CLUSTER_ROLLING_UPDATE_IN_PROGRESS.
      if (name.equals(stage.path("name").asText()) && "CLUSTER_ROLLING_UPDATE_IN_PROGRESS".equals(state())) {
        return stage;
      }
      Thread.sleep(500);
    }
    // This fails after 240 polls, about 2 minutes. fail throws, so the return after it never runs.
    fail("No stage " + name + ": " + stage);
    return null;
  }
}
