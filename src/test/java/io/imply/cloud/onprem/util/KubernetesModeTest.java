package io.imply.cloud.onprem.util;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.imply.cloud.services.ServiceProcess;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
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
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Kubernetes mode: a cluster is created, updated (through the StatefulSet rolling update), stopped,
 * started and deleted as a Helm release on the stand-in Kubernetes API, its pods run by stand-in
 * agents; the info route and the configuration routes answer from the Kubernetes classes.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class KubernetesModeTest
{
  private static final String DATABASE = "kubernetes_mode_test";
  /**
   * Dropped at start together with DATABASE, so rows left by an earlier run do not carry over.
   */
  private static final String DRUID_DATABASE = "druid_kubernetes_mode_test";

  private static StandIn standIn;
  private static ServiceProcess manager;
  private static KubernetesClient kubernetes;
  /**
   * Set by testCreateCluster and read by every later test and helper; it stays null if that test
   * did not run.
   */
  private static String clusterId;
  /**
   * The release name is "c-" plus the first 13 characters of the cluster id, so a cluster id of
   * "0123456789abcdef" gives the release "c-0123456789abc".
   */
  private static String release;

  @BeforeAll
  public static void start() throws Exception
  {
    ServiceProcess.dropDatabase(DATABASE);
    ServiceProcess.dropDatabase(DRUID_DATABASE);
    final Path work = Files.createTempDirectory("standin");
    final Path kubeconfig = work.resolve("kubeconfig");
    standIn = StandIn.start(
        "--port", "9098", "--zk-port", "0", "--agents", "127.0.0.20,127.0.0.21,127.0.0.22,127.0.0.23",
        "--work", work.toString(), "--kubeconfig", kubeconfig.toString()
    );
    kubernetes = new KubernetesClientBuilder().withConfig(Config.fromKubeconfig(null, Files.readString(kubeconfig), null)).build();

    final Map<String, String> settings = ServiceProcess.settings(DATABASE);
    settings.put("application.kubernetesMode", "true");
    settings.put("onprem.kubernetes.helmChartLocation", "imply");
    settings.put("onprem.kubernetes.managerServiceName", "127.0.0.1");
    settings.put("application.dev.awaitSegmentsAvailableDelay", "0");
    // The manager gets the same KUBECONFIG as the test client, so both see the same objects. The
    // stub directory comes first on PATH, so its commands shadow any with the same name, and the
    // stubs receive the test's classpath.
    manager = ServiceProcess.start("manager", 9097, settings, Map.of(
        "PATH", Paths.get("stubs/bin").toAbsolutePath() + ":" + System.getenv("PATH"),
        "KUBECONFIG", kubeconfig.toString(),
        "HELM_STANDIN_CLASSPATH", System.getProperty("java.class.path")
    ));
  }

  @AfterAll
  public static void stop() throws Exception
  {
    // What did start is closed even if the start failed, the manager first.
    try (StandIn closedLast = standIn; KubernetesClient client = kubernetes; ServiceProcess closedFirst = manager) {
    }
  }

  @Test
  @Order(1)
  public void testInfo() throws Exception
  {
    final JsonNode info = ServiceProcess.json(manager.get("/manager/v1/info").body());
    final String id = info.get("defaultClusterSpec").get("clusterId").asText();
    // The ZooKeeper host follows the same 13-character prefix rule as the release name, applied to
    // the default spec's cluster id.
    assertEquals("c-" + id.substring(0, 13) + "-zookeeper", info.get("defaultClusterSpec").get("zooKeeper").get("hosts").asText());
    // findValuesAsText gathers every "instanceType" field under the node in document order, so
    // this also checks the order of the two types.
    assertEquals("[standard-pd, large-pd]", info.get("supportedDataInstanceTypes").findValuesAsText("instanceType").toString());
  }

  @Test
  @Order(2)
  public void testCreateCluster() throws Exception
  {
    final ObjectNode spec = manager.clusterSpec("k1", DRUID_DATABASE, standIn.getZooKeeperConnectString()).put("masterInstanceCount", 1);

    clusterId = manager.action("{\"type\":\"createCluster\",\"cluster\":" + spec + "}").get("clusterId").asText();
    release = "c-" + clusterId.substring(0, 13);
    awaitState("RUNNING", "Cluster successfully created");
    // The expected order matches how releaseObjects builds its list: Deployments, then
    // StatefulSets, then volume claims.
    assertEquals(
        List.of("Deployment/" + release + "-imply-master", "Deployment/" + release + "-imply-query",
                "StatefulSet/" + release + "-imply-data", "PersistentVolumeClaim/var-" + release + "-imply-data-0"),
        releaseObjects()
    );
    // findValues searches every host under every tier, so this counts hosts reporting implyRunning
    // true anywhere in the cluster.
    assertEquals(3, describe().get("info").get("hosts").findValues("implyRunning").stream().filter(JsonNode::asBoolean).count());
  }

  @Test
  @Order(3)
  public void testConfigBundleAndPeonConfigs() throws Exception
  {
    final String host = describe().get("info").get("hosts").get("dataTier1").get(0).get("instanceId").asText();
    // The request body the data pod's agent sends to the config server.
    final String body = Files.readString(standIn.getWorkDir().resolve(host + "/opt/imply/onprem/conf/config-server.json"));
    final Map<String, String> bundle = manager.postForZip("/config/v1/config-bundle", body);
    // On failure the message lists the bundle's file names.
    assertTrue(bundle.get("druid/historical/runtime.properties").contains("druid.cache.type=caffeine"), bundle.keySet().toString());
    // Peon pod templates are a SaaS file, so on-prem the peon configs are an empty zip.
    assertEquals(Map.of(), manager.postForZip("/config/v1/peon-configs", body));
  }

  @Test
  @Order(4)
  public void testUpdateClusterRollsTheStatefulSet() throws Exception
  {
    // Two volumes per data pod instead of one: the StatefulSet is recreated and its pod replaced.
    manager.action(
        "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
        + "\",\"version\":1,\"dataInstanceTiers\":{\"1\":{\"name\":\"_default_tier\",\"instanceType\":\"large-pd\",\"instanceCount\":1}}}}"
    );
    awaitState("RUNNING", "Cluster updated");
    // The deletion of the old data pod is looked for anywhere in the describe output.
    assertTrue(describe().toString().contains("Deleting pod " + release + "-imply-data-0"));
    // The new claim name, var1-, shows that the second volume was mounted.
    assertTrue(releaseObjects().contains("PersistentVolumeClaim/var1-" + release + "-imply-data-0"), releaseObjects().toString());
  }

  @Test
  @Order(5)
  public void testAddAndRemoveADataTier() throws Exception
  {
    final String tier1 = "\"1\":{\"name\":\"_default_tier\",\"instanceType\":\"large-pd\",\"instanceCount\":1}";
    updateDataTiers(tier1 + ",\"2\":{\"name\":\"tier2\",\"instanceType\":\"standard-pd\",\"instanceCount\":1}");
    awaitState("RUNNING", "Cluster updated");
    // The second tier's StatefulSet name ends in "-imply-data-two".
    assertTrue(releaseObjects().contains("StatefulSet/" + release + "-imply-data-two"), releaseObjects().toString());

    // Sending only the first tier removes the second. Only StatefulSets are compared below, so any
    // claims left by tier two do not affect the check.
    updateDataTiers(tier1);
    awaitState("RUNNING", "Cluster updated");
    assertEquals(
        List.of("StatefulSet/" + release + "-imply-data"),
        releaseObjects().stream().filter(x -> x.startsWith("StatefulSet/")).collect(Collectors.toList())
    );
  }

  @Test
  @Order(6)
  public void testStopAndStartCluster() throws Exception
  {
    manager.action("{\"type\":\"stopCluster\",\"clusterId\":\"" + clusterId + "\"}");
    awaitState("STOPPED", "Cluster stopped");
    // After a stop only volume claims may remain; every Deployment and StatefulSet is gone.
    assertEquals(List.of(), releaseObjects().stream().filter(x -> !x.startsWith("PersistentVolumeClaim/")).collect(Collectors.toList()));

    // Refused while the node list holds the stopped pods' agents, until the manager's agent check
    // drops them: sent again, as a user would.
    final String startCluster = "{\"type\":\"startCluster\",\"clusterId\":\"" + clusterId + "\"}";
    HttpResponse<String> start = manager.post("/manager/v1/action", startCluster);
    // The loop retries about once a second for at most 60 tries. It ends early on any answer
    // without "is not online", including other errors, which the status check below reports with
    // the body.
    for (int i = 0; i < 60 && start.body().contains("is not online"); i++) {
      Thread.sleep(1000);
      start = manager.post("/manager/v1/action", startCluster);
    }
    assertEquals(200, start.statusCode(), start.body());
    awaitState("RUNNING", "Cluster started");
    // Five objects count the volume claims kept through the stop along with the recreated
    // workloads.
    assertEquals(5, releaseObjects().size(), releaseObjects().toString());
  }

  @Test
  @Order(7)
  public void testDeleteCluster() throws Exception
  {
    manager.action("{\"type\":\"deleteCluster\",\"clusterId\":\"" + clusterId + "\"}");
    awaitState("TERMINATED", "Cluster deleted");
    assertEquals(List.of(), releaseObjects());
    // No Secret labelled with the release name remains after the delete.
    assertTrue(kubernetes.secrets().withLabel("name", release).list().getItems().isEmpty());
  }

  /**
   * The release's workloads and volume claims in the stand-in API, as KIND/NAME.
   */
  private static List<String> releaseObjects()
  {
    final List<HasMetadata> objects = new ArrayList<>();
    // The three lists are filtered by the same app.kubernetes.io/instance label, so only the
    // current release's objects are counted.
    objects.addAll(kubernetes.apps().deployments().withLabel("app.kubernetes.io/instance", release).list().getItems());
    objects.addAll(kubernetes.apps().statefulSets().withLabel("app.kubernetes.io/instance", release).list().getItems());
    objects.addAll(kubernetes.persistentVolumeClaims().withLabel("app.kubernetes.io/instance", release).list().getItems());
    return objects.stream().map(x -> x.getKind() + "/" + x.getMetadata().getName()).collect(Collectors.toList());
  }

  private static void updateDataTiers(String tiers) throws Exception
  {
    manager.action(
        "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
        + "\",\"version\":" + (describe().get("version").asInt() + 1) + ",\"dataInstanceTiers\":{" + tiers + "}}}"
    );
  }

  private static JsonNode describe() throws Exception
  {
    return manager.action("{\"type\":\"describeCluster\",\"clusterId\":\"" + clusterId + "\"}");
  }

  private static void awaitState(String state, String notification) throws Exception
  {
    // Both the state and the notification must match, because a cluster already RUNNING from an
    // earlier test would otherwise pass at once. The 120 is the limit passed to awaitCluster.
    manager.awaitCluster(clusterId, x -> state.equals(x.get("state").asText()) && ServiceProcess.notified(x, notification), 120);
  }

}
