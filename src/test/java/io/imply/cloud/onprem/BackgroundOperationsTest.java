/*
 * Checks the jobs the manager runs without a request, against a live agent server on port 9098 and
 * a manager on port 9097. Each test tags its agents with a cluster id and node types through
 * standIn, and the manager builds the cluster from them by itself. Two tests restart the manager
 * over the same StandIn and database with edited settings, to see the checks that compare stored
 * and configured values. settings drops the database, so each test calls it once and then reuses
 * the returned map. agents and post talk to the agent server directly.
 */
package io.imply.cloud.onprem;

import com.fasterxml.jackson.databind.JsonNode;

import io.imply.cloud.services.ServiceProcess;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The jobs the manager runs by itself on the stand-ins: the agent check, the instance health
 * check, the security settings check and the defaults update at start.
 */
public class BackgroundOperationsTest
{
  private static final HttpClient HTTP = HttpClient.newHttpClient();
  /**
   * Tests wait for this notification before acting, so the cluster is fully created first.
   */
  private static final String CREATED = "Cluster successfully created";

  @Test
  public void testTaggedAgentsMakeTheirClusterAndOfflineOnesAreReaped() throws Exception
  {
    try (StandIn standIn = standIn("bg_agents", "127.0.0.30", "master,query,data", "127.0.0.31", "data");
         ServiceProcess manager = ServiceProcess.start("manager", 9097, settings("bg_agents_test", standIn))) {
      manager.awaitCluster("bg_agents", info -> ServiceProcess.notified(info, CREATED) && hosts(info).contains("127.0.0.31"), 120);

      // A node whose services are down is reloaded.
      post("/do", "{\"agents\":[\"127.0.0.30\"],\"command\":{\"type\":\"run\",\"args\":\"grove-stop\"}}");
      manager.awaitCluster("bg_agents", info -> !info.findValuesAsText("implyRunning").contains("false"), 120);

      // An offline node leaves the cluster and is reaped a minute after its last status.
      standIn.disconnect("127.0.0.31");
      for (int i = 0; i < 120 && agents().has("127.0.0.31"); i++) {
        Thread.sleep(1000);
      }
      assertFalse(agents().has("127.0.0.31"), agents().toString());
      assertEquals("[127.0.0.30, 127.0.0.30, 127.0.0.30]", hosts(manager.awaitCluster("bg_agents", info -> true, 120)));
    }
  }

  @Test
  public void testStoppedDruidShowsFailing() throws Exception
  {
    try (StandIn standIn = standIn("bg_health", "127.0.0.32", "master,query,data");
         ServiceProcess manager = ServiceProcess.start("manager", 9097, settings("bg_health_test", standIn))) {
      manager.awaitCluster("bg_health", info -> ServiceProcess.notified(info, CREATED), 120);
      // A new node is first probed after its 3 minutes of grace, at a check every 110 s. A reload
      // that the agent check queued while the node was starting can restart Druid after the
      // creation, so Druid is stopped again at each poll.
      final JsonNode info = manager.awaitCluster(
          "bg_health",
          x -> {
            standIn.stopDruid("127.0.0.32");
            // Three FAIL messages means each of the three host entries has reported a failed
            // probe.
            return x.findValuesAsText("lastMessage").stream().filter(m -> m.contains("FAIL")).count() == 3;
          },
          480
      );
      // Sorting makes the comparison independent of host order.
      assertEquals(
          "[BKR [FAIL] / PIV [FAIL] / ROU [FAIL], COR [FAIL] / OVR [FAIL], HIS [FAIL] / MM [FAIL]]",
          info.findValuesAsText("lastMessage").stream().sorted().collect(Collectors.toList()).toString()
      );
      // The agent still runs its services, so the failures come from the Druid probes.
      assertFalse(info.findValuesAsText("implyRunning").contains("false"), info.toString());
    }
  }

  @Test
  public void testChangedSecuritySettingsAskForARestart() throws Exception
  {
    final String warning = "Security settings have changed. Restart cluster to update.";
    try (StandIn standIn = standIn("bg_security", "127.0.0.33", "master,query,data")) {
      // The same map is edited between the three manager starts, so each start sees every earlier
      // change, and the cluster and database carry over.
      final Map<String, String> settings = settings("bg_security_test", standIn);
      try (ServiceProcess manager = ServiceProcess.start("manager", 9097, settings)) {
        manager.awaitCluster("bg_security", info -> ServiceProcess.notified(info, CREATED), 120);
      }
      // The warning comes when the setting differs from the cluster's, and goes when it matches again.
      settings.put("application.useAuthentication", "true");
      try (ServiceProcess manager = ServiceProcess.start("manager", 9097, settings)) {
        manager.awaitCluster("bg_security", info -> ServiceProcess.notified(info, warning), 120);
      }
      // With the key removed, the setting returns to its default, which the cluster was created
      // with.
      settings.remove("application.useAuthentication");
      try (ServiceProcess manager = ServiceProcess.start("manager", 9097, settings)) {
        manager.awaitCluster("bg_security", info -> !ServiceProcess.notified(info, warning), 120);
      }
    }
  }

  @Test
  public void testDefaultsBecomeAnUpdateOfTheOnlyCluster() throws Exception
  {
    try (StandIn standIn = standIn("bg_defaults", "127.0.0.34", "master,query,data")) {
      final Map<String, String> settings = settings("bg_defaults_test", standIn);
      try (ServiceProcess manager = ServiceProcess.start("manager", 9097, settings)) {
        manager.awaitCluster("bg_defaults", info -> ServiceProcess.notified(info, CREATED), 120);
      }
      // At start, the manager turns the changed broker heap default into a HARD update of the only
      // cluster. The result shows as -Xmx1100m in its broker properties, with modifiedBy
      // SYSTEM_DEFAULTS.
      settings.put("application.defaultsUpdateType", "HARD");
      settings.put("defaults.brokerJvmHeapMb", "1100");
      try (ServiceProcess manager = ServiceProcess.start("manager", 9097, settings)) {
        manager.awaitCluster("bg_defaults", info -> ServiceProcess.notified(info, "Cluster updated"), 120);
        final JsonNode cluster = manager.action("{\"type\":\"describeCluster\",\"clusterId\":\"bg_defaults\"}");
        assertTrue(cluster.get("customDruidProperties").get("broker").asText().contains("-Xmx1100m"), cluster.toString());
        assertEquals("SYSTEM_DEFAULTS", cluster.get("modifiedBy").asText());
      }
    }
  }

  /**
   * Agents tagged for the cluster, each address followed by its node types.
   */
  private static StandIn standIn(String clusterId, String... agents) throws Exception
  {
    final List<String> args = new ArrayList<>(List.of("--port", "9098", "--zk-port", "0", "--work"));
    args.add(Files.createTempDirectory("standin").toString());
    final List<String> addresses = new ArrayList<>();
    for (int i = 0; i < agents.length; i += 2) {
      addresses.add(agents[i]);
      args.addAll(List.of("--meta", agents[i] + ":clusterId=" + clusterId, "--meta", agents[i] + ":nodeTypes=" + agents[i + 1]));
    }
    args.addAll(List.of("--agents", String.join(",", addresses)));
    return StandIn.start(args.toArray(new String[0]));
  }

  private static Map<String, String> settings(String database, StandIn standIn) throws Exception
  {
    // Dropping here gives every test a fresh manager database, so calling this twice in one test
    // would wipe the cluster.
    ServiceProcess.dropDatabase(database);
    final Map<String, String> settings = ServiceProcess.settings(database);
    settings.put("onprem.skipClusterMetadataStoreCheck", "true");
    // The cluster defaults point at the StandIn's ZooKeeper.
    settings.put("defaults.zkHosts", standIn.getZooKeeperConnectString());
    return settings;
  }

  private static String hosts(JsonNode info)
  {
    return info.get("hosts").findValuesAsText("instanceId").toString();
  }

  private static JsonNode agents() throws Exception
  {
    final HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:9098/agents")).build();
    // This returns the agents object of the agent server's /agents, keyed by address, so
    // has(address) tells whether an agent is still listed.
    return ServiceProcess.json(HTTP.send(request, HttpResponse.BodyHandlers.ofString()).body()).get("agents");
  }

  private static void post(String path, String json) throws Exception
  {
    // The response is neither read nor checked.
    HTTP.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9098" + path))
                         .POST(HttpRequest.BodyPublishers.ofString(json)).build(),
              HttpResponse.BodyHandlers.ofString());
  }
}
