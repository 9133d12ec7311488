/*
 * Creates one cluster in setup and lets each test read or change it through the manager's actions.
 * Setup drops the manager and Druid databases, starts three agents and a manager, and creates a
 * cluster from the manager's default spec. It then assigns the agents master, query and dataTier1
 * with a rolling node update, waiting for each step's state and notification. The tests share the
 * static manager, StandIn, spec and clusterId. testHistoryAndUpdatePreviews renames the cluster,
 * which the other tests don't check.
 */
package io.imply.cloud.onprem;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.imply.cloud.services.ServiceProcess;

import java.io.Reader;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A cluster made from the manager's default spec goes through the manager's notices and stages to
 * CLUSTER_CREATED, then onto three stand-in nodes; the read actions show it.
 */
public class ClusterCreationTest
{
  private static final String DATABASE = "cluster_creation_test";
  private static final String DRUID_DATABASE = "druid_creation_test";

  private static StandIn standIn;
  private static ServiceProcess manager;
  private static ObjectNode spec;
  private static String clusterId;

  @BeforeAll
  public static void createCluster() throws Exception
  {
    ServiceProcess.dropDatabase(DATABASE);
    ServiceProcess.dropDatabase(DRUID_DATABASE);
    standIn = StandIn.start(
        "--port", "9098", "--zk-port", "0", "--agents", "127.0.0.2,127.0.0.3,127.0.0.4",
        "--work", Files.createTempDirectory("standin").toString()
    );
    manager = ServiceProcess.start("manager", 9097, ServiceProcess.settings(DATABASE));

    spec = manager.clusterSpec("c1", DRUID_DATABASE, standIn.getZooKeeperConnectString());

    // createCluster returns the new cluster's id, which every later action and wait uses.
    clusterId = manager.action(action("createCluster", spec)).get("clusterId").asText();
    // CLUSTER_CREATED shows as READY while the cluster has no nodes.
    awaitState("READY", "Cluster successfully created");
    manager.action(
        "{\"type\":\"updateClusterNodes\",\"updateType\":\"ROLLING\",\"clusterNodes\":{\"clusterId\":\"" + clusterId
        + "\",\"version\":1,\"nodes\":{\"127.0.0.2\":{\"nodeTypes\":[\"master\"]},"
        + "\"127.0.0.3\":{\"nodeTypes\":[\"query\"]},\"127.0.0.4\":{\"nodeTypes\":[\"dataTier1\"]}}}}"
    );
    awaitState("RUNNING", "Cluster updated");
  }

  @AfterAll
  public static void stop() throws Exception
  {
    // What did start is closed even if the start failed, the manager first.
    try (StandIn closedLast = standIn; ServiceProcess closedFirst = manager) {
    }
  }

  @Test
  public void testClusterRunsOnThreeNodes() throws Exception
  {
    // hosts is keyed by node type, and the first entry of each type must be the agent assigned
    // that type, with its services running.
    final JsonNode hosts = describe().get("info").get("hosts");
    for (String[] node : new String[][]{{"master", "127.0.0.2"}, {"query", "127.0.0.3"}, {"dataTier1", "127.0.0.4"}}) {
      assertEquals(node[1], hosts.get(node[0]).get(0).get("instanceId").asText(), hosts.toString());
      assertTrue(hosts.get(node[0]).get(0).get("implyRunning").asBoolean(), hosts.toString());
    }

    try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "imply", "imply")) {
      assertTrue(connection.createStatement().executeQuery("SHOW DATABASES LIKE '" + DRUID_DATABASE + "'").next());
    }

    // The nodes fetched their bundle from the manager's /config/v1.
    final Properties common = new Properties();
    // The StandIn writes each agent's files under its work directory, here the common properties
    // of the dataTier1 node.
    try (Reader reader = Files.newBufferedReader(
        standIn.getWorkDir().resolve("127.0.0.4/opt/imply/conf/druid/_common/common.runtime.properties")
    )) {
      common.load(reader);
    }
    assertEquals(standIn.getZooKeeperConnectString(), common.getProperty("druid.zk.service.host"));
    assertTrue(common.getProperty("druid.metadata.storage.connector.connectURI").contains("/" + DRUID_DATABASE), common.toString());
    // Deep storage is the spec's storage directory plus "/segments", for example "/data/deep"
    // gives "/data/deep/segments".
    assertEquals(spec.get("deepStorage").get("storageDirectory").asText() + "/segments", common.getProperty("druid.storage.storageDirectory"));
  }

  @Test
  public void testValidateCluster() throws Exception
  {
    // The valid spec must produce no result carrying an "error" field.
    assertFalse(manager.action(action("validateCluster", spec)).get("results").toString().contains("\"error\""));

    // The copy leaves the shared spec unchanged for the other tests.
    final ObjectNode invalid = spec.deepCopy();
    invalid.remove("name");
    invalid.remove("metadataStorage");
    final JsonNode results = manager.action(action("validateCluster", invalid)).get("results");
    assertTrue(results.findValuesAsText("message").contains("[name] cannot be empty"), results.toString());
    assertTrue(results.findValuesAsText("message").contains("[metadataStorage] required"), results.toString());

    // createCluster runs the same validation and refuses the invalid spec with a 400 whose body
    // lists the issues.
    final HttpResponse<String> refused = manager.post("/manager/v1/action", action("createCluster", invalid));
    assertEquals(400, refused.statusCode());
    assertTrue(refused.body().contains("Issues were found: ") && refused.body().contains("[name] cannot be empty"), refused.body());
  }

  @Test
  public void testDescribeClusters() throws Exception
  {
    assertEquals(standIn.getZooKeeperConnectString(), describe().get("zooKeeper").get("hosts").asText());
    // An unknown cluster id gives 404, read here through post's raw response.
    assertEquals(404, manager.post("/manager/v1/action", describeBody("describeCluster", "nope")).statusCode());
    final JsonNode clusters = manager.action("{\"type\":\"describeClusters\",\"accountId\":\"onprem\"}");
    assertEquals(clusterId, clusters.get("clusters").get(0).get("clusterId").asText(), clusters.toString());
    final JsonNode byAccount = manager.action("{\"type\":\"describeClustersByAccount\",\"simple\":true}");
    assertTrue(byAccount.toString().contains(clusterId), byAccount.toString());

    // After clearNotifications, the "Cluster updated" message from setup no longer shows.
    manager.action(describeBody("clearNotifications", clusterId));
    assertFalse(describe().get("info").get("notifications").toString().contains("Cluster updated"));
  }

  @Test
  public void testHistoryAndUpdatePreviews() throws Exception
  {
    // The cluster's type and id, shared by the update and the preview bodies below.
    final String key = "\"type\":\"onprem\",\"clusterId\":\"" + clusterId + "\"";
    // The rename is a version 1 update, so history lists the newest version first, "c2" then "c1".
    // The diff holds only the changed name.
    manager.action("{\"type\":\"updateCluster\",\"updateType\":\"ROLLING\",\"cluster\":{" + key + ",\"version\":1,\"name\":\"c2\"}}");
    final JsonNode history = manager.action(describeBody("describeClusterHistory", clusterId));
    assertEquals("c2 c1", history.get(0).get("name").asText() + " " + history.get(1).get("name").asText());
    final JsonNode diffs = manager.action(describeBody("describeClusterDiffHistory", clusterId));
    assertEquals("{\"name\":\"c2\"}", diffs.get(0).get("modifiedParameters").toString());

    // The revert preview to version 0 shows the original name without applying it.
    final JsonNode revert = manager.action("{\"type\":\"describeClusterRevert\",\"clusterId\":\"" + clusterId + "\",\"version\":0}");
    assertEquals("c1", revert.get("name").asText());
    final JsonNode tls = manager.action("{\"type\":\"describeClusterUpdate\",\"cluster\":{" + key + ",\"version\":2,\"useTls\":true}}");
    assertEquals("[HARD]", tls.get("info").get("availableUpdateTypes").findValuesAsText("type").toString());
    final JsonNode nodes = manager.action(
        "{\"type\":\"describeClusterNodesUpdate\",\"clusterNodes\":{\"clusterId\":\"" + clusterId + "\",\"version\":2,"
        + "\"nodes\":{\"127.0.0.2\":{\"nodeTypes\":[\"master\"]},\"127.0.0.3\":{\"nodeTypes\":[\"query\"]}}}}"
    );
    assertEquals("[ROLLING, HARD]", nodes.get("info").get("availableUpdateTypes").findValuesAsText("type").toString());
  }

  private static JsonNode describe() throws Exception
  {
    return manager.action(describeBody("describeCluster", clusterId));
  }

  private static String describeBody(String type, String id)
  {
    // For example, ("describeCluster", "nope") gives
    // {"type":"describeCluster","clusterId":"nope"}.
    return "{\"type\":\"" + type + "\",\"clusterId\":\"" + id + "\"}";
  }

  private static String action(String type, JsonNode cluster)
  {
    // The JsonNode's toString puts the spec in as JSON.
    return "{\"type\":\"" + type + "\",\"cluster\":" + cluster + "}";
  }

  private static void awaitState(String state, String notification) throws Exception
  {
    // Both the state text and the notification must hold at the same poll.
    manager.awaitCluster(clusterId, x -> state.equals(x.get("state").asText()) && ServiceProcess.notified(x, notification), 120);
  }

}
