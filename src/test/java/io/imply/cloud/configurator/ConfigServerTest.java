/*
 * Runs the config-server end to end against a cluster that a manager run stored in PostgreSQL.
 * createCluster drops the test database, starts a StandIn and a manager, creates a cluster with no
 * nodes and builds one node request carrying the cluster's configServerKey; it keeps both in
 * static fields for every test. Each test then starts a config-server on the same database
 * settings and posts that request, and runtimeProperties reads Druid properties back out of the
 * config-bundle zip. The tests need createCluster to have run first. ServiceProcess and StandIn
 * instances close in try-with-resources and S3StandIn stops in a finally, which frees the fixed
 * ports 9097, 9098 and 8082 before the next start.
 */
package io.imply.cloud.configurator;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import io.imply.cloud.services.ServiceProcess;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.net.ServerSocket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.S3StandIn;
import standin.StandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The config-server's node-configuration routes for a cluster that a manager run stored, and its
 * refreshable-constants sources.
 */
public class ConfigServerTest
{
  /**
   * One database name serves the manager and every config-server start, so what the manager writes
   * is what the config-server reads.
   */
  private static final String DATABASE = "config_server_test";

  /**
   * Both are set once by createCluster and only read by the tests: clusterId names the created
   * cluster, and request is the JSON body posted to the node routes.
   */
  private static String clusterId;
  private static String request;

  /**
   * Creates a cluster with no nodes and its Druid metadata store in PostgreSQL, then stops the
   * manager and the stand-ins.
   */
  @BeforeAll
  public static void createCluster() throws Exception
  {
    // Dropping first keeps a cluster left by an earlier run from surviving into this one.
    ServiceProcess.dropDatabase(DATABASE);
    try (StandIn standIn = StandIn.start(
        "--port", "9098", "--zk-port", "0", "--agents", "127.0.0.2",
        "--work", Files.createTempDirectory("standin").toString()
    );
         ServiceProcess manager = ServiceProcess.start("manager", 9097, ServiceProcess.settings(DATABASE))) {
      // The spec starts from the manager's default cluster spec, with its clusterId removed; the
      // id is then read back from the createCluster reply.
      final ObjectNode spec = (ObjectNode) ServiceProcess.json(manager.get("/manager/v1/info").body())
                                                         .get("defaultClusterSpec");
      spec.remove("clusterId");
      spec.put("accountId", "onprem").put("name", "pg");
      spec.putObject("metadataStorage").put("type", "postgresql").put("host", "127.0.0.1").put("port", 5432)
          .put("schema", "druid_config_server_test").put("user", "imply").put("password", "imply");
      ((ObjectNode) spec.get("zooKeeper")).put("hosts", standIn.getZooKeeperConnectString());
      // path() rather than get() means a missing common entry gives text instead of a null, and
      // the accented property is appended after any existing common properties.
      final ObjectNode properties = (ObjectNode) spec.get("customDruidProperties");
      properties.put("common", properties.path("common").asText() + "\ndruid.note=caf\u00e9");
      clusterId = manager.action("{\"type\":\"createCluster\",\"cluster\":" + spec + "}").get("clusterId").asText();

      // CLUSTER_CREATED shows as READY while the cluster has no nodes.
      manager.awaitCluster(clusterId, x -> "READY".equals(x.get("state").asText()), 60);
      final JsonNode cluster = manager.action("{\"type\":\"describeCluster\",\"clusterId\":\"" + clusterId + "\"}");
      request = "{\"clusterId\":\"" + clusterId + "\",\"instanceType\":\"onprem\",\"instanceId\":\"127.0.0.2\","
                + "\"serviceTypes\":[\"master\"],\"key\":\"" + cluster.get("configServerKey").asText() + "\","
                + "\"privateIpAddresses\":[\"127.0.0.2\"],\"privateHostnames\":[\"127.0.0.2\"]}";
    }
  }

  /**
   * Checks each node route by one marker of its output, followed by the error statuses.
   */
  @Test
  public void testNodeConfigurationRoutes() throws Exception
  {
    try (ServiceProcess server = ServiceProcess.start("config-server", 8082, ServiceProcess.settings(DATABASE))) {
      final Properties common = commonRuntimeProperties(server);
      assertEquals("postgresql", common.getProperty("druid.metadata.storage.type"));
      assertTrue(
          common.getProperty("druid.metadata.storage.connector.connectURI")
                .startsWith("jdbc:postgresql://127.0.0.1:5432/druid_config_server_test"),
          common.toString()
      );
      // Only the host is pinned here, because the port comes from the StandIn's ZooKeeper connect
      // string.
      assertTrue(common.getProperty("druid.zk.service.host").startsWith("127.0.0.1:"), common.toString());
      assertEquals("local", common.getProperty("druid.storage.type"));
      assertTrue(common.getProperty("druid.extensions.loadList").contains("druid-histogram"), common.toString());
      // A custom property keeps its accented letter.
      assertEquals("caf\u00e9", runtimeProperties(server, "druid/coordinator/runtime.properties").getProperty("druid.note"));

      assertTrue(server.post("/config/v1/grove-init", request).body().contains(clusterId));
      assertTrue(server.post("/config/v1/logview", request).body().contains("auth_token"));
      assertTrue(server.post("/config/v1/pre-init", request).body().startsWith("#!/bin/bash"));
      assertTrue(server.post("/config/v1/additional-druid-libraries", request).body().endsWith(".jar"));
      // These three routes are checked only for their UTF-8 plain-text content type.
      for (String path : new String[]{"user-files-x", "extension-paths", "hadoop-dependencies-paths"}) {
        assertEquals("text/plain;charset=utf-8", server.post("/config/v1/" + path, request).headers().firstValue("Content-Type").orElseThrow());
      }
      assertEquals("application/zip", server.post("/config/v1/peon-configs", request).headers().firstValue("Content-Type").orElseThrow());

      // The certificate route is a GET keyed by cluster id. The keystore and truststore come back
      // as JKS bytes and are loaded with a null password, which skips the integrity check and only
      // needs at least one entry.
      assertTrue(server.get("/auth/v1/certificates/" + clusterId).body().startsWith("-----BEGIN CERTIFICATE-----"));
      for (String path : new String[]{"keystore", "truststore"}) {
        final KeyStore store = KeyStore.getInstance("JKS");
        store.load(new ByteArrayInputStream(server.postForBytes("/auth/v1/" + path, request)), null);
        assertTrue(store.size() > 0, path);
      }
      assertTrue(server.post("/auth/v1/data-volume-encryption-key", request).body().length() > 0);

      // A key with an extra leading x is refused with 403. Dropping instanceType or instanceId
      // gives 400, and an unknown cluster id gives 404.
      assertEquals(403, server.post("/config/v1/config-bundle", request.replace("\"key\":\"", "\"key\":\"x")).statusCode());
      assertEquals(400, server.post("/config/v1/grove-init", request.replace("\"instanceType\":\"onprem\",", "")).statusCode());
      assertEquals(400, server.post("/auth/v1/keystore", request.replace("\"instanceId\":\"127.0.0.2\",", "")).statusCode());
      assertEquals(404, server.get("/auth/v1/certificates/nope").statusCode());
    }
  }

  /**
   * An update waits on its ZooKeeper check, as the ZooKeeper of the creation's stand-in is gone: the
   * cluster's stored info holds the pending stages, which the config-server reads back.
   */
  @Test
  public void testConfigBundleWhileAnUpdateIsPending() throws Exception
  {
    // This uses the same ports and database as createCluster, but it is a new StandIn, so its
    // ZooKeeper is not the one the stored cluster names.
    try (StandIn standIn = StandIn.start("--port", "9098", "--zk-port", "0", "--agents", "127.0.0.2", "--work", Files.createTempDirectory("standin").toString());
         ServiceProcess manager = ServiceProcess.start("manager", 9097, ServiceProcess.settings(DATABASE));
         ServiceProcess server = ServiceProcess.start("config-server", 8082, ServiceProcess.settings(DATABASE))) {
      // The update sends the stored version plus one; for example, a stored version 3 sends 4.
      final int version = manager.action("{\"type\":\"describeCluster\",\"clusterId\":\"" + clusterId + "\"}").get("version").asInt();
      manager.action(
          "{\"type\":\"updateCluster\",\"updateType\":\"HARD\",\"cluster\":{\"type\":\"onprem\",\"clusterId\":\"" + clusterId
          + "\",\"version\":" + (version + 1) + ",\"customDruidProperties\":{\"common\":\"druid.pending=1\"}}}"
      );
      // The wait ends once the stored updateState lists at least one pending rolling stage. The
      // bundle is read only after that, so it is served from a cluster in mid-update.
      manager.awaitCluster(clusterId, x -> x.path("updateState").path("pendingRollingStages").size() > 0, 60);
      assertEquals("postgresql", commonRuntimeProperties(server).getProperty("druid.metadata.storage.type"));
    }
  }

  /**
   * Each source other than the built-in resources (see above) seeds the constants from a copy of
   * those files whose extension list names one more extension.
   */
  @Test
  public void testRefreshableConstantsSources() throws Exception
  {
    // Each file of src/main/resources/config is copied into bucket/config with served-extension
    // inserted after druid-histogram. A loadList naming served-extension therefore proves the
    // constants came from this copy and not from the built-in resources.
    final Path root = Files.createTempDirectory("constants");
    final Path config = Files.createDirectories(root.resolve("bucket/config"));
    try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("src/main/resources/config"))) {
      for (Path file : files) {
        Files.writeString(
            config.resolve(file.getFileName()),
            Files.readString(file).replace("\"druid-histogram\"", "\"druid-histogram\", \"served-extension\"")
        );
      }
    }
    // Binding port 0 asks the system for a free port, and the socket is closed at once so
    // S3StandIn can bind that port.
    final int port;
    try (ServerSocket socket = new ServerSocket(0)) {
      port = socket.getLocalPort();
    }
    final S3StandIn s3 = new S3StandIn(port, root);
    s3.start();
    try {
      // All three sources read the same copied files: file reads the bucket directory directly,
      // http goes to the S3StandIn under /bucket, and s3 uses bucket "bucket" with the S3 endpoint
      // redirected to the S3StandIn.
      final Map<String, Map<String, String>> sources = Map.of(
          "file", Map.of("refreshableConstants.basePath", root.resolve("bucket").toString()),
          "http", Map.of("refreshableConstants.httpRepositoryHost", "http://127.0.0.1:" + port + "/bucket"),
          "s3", Map.of(
              "refreshableConstants.s3Bucket", "bucket",
              "refreshableConstants.accessKey", "key",
              "refreshableConstants.secretKey", "secret",
              "aws.endpointUrlS3", "http://127.0.0.1:" + port
          )
      );
      // Each source gets its own config-server on port 8082, closed before the next source starts.
      for (Map.Entry<String, Map<String, String>> source : sources.entrySet()) {
        final Map<String, String> settings = ServiceProcess.settings(DATABASE);
        settings.put("refreshableConstants.type", source.getKey());
        settings.putAll(source.getValue());
        try (ServiceProcess server = ServiceProcess.start("config-server", 8082, settings)) {
          final String loadList = commonRuntimeProperties(server).getProperty("druid.extensions.loadList");
          assertTrue(loadList.contains("served-extension"), source.getKey() + ": " + loadList);
        }
      }
    }
    finally {
      // The S3StandIn is stopped even when an assertion fails, so its port is released.
      s3.stop();
    }
  }

  /**
   * This is the common file that most assertions read.
   */
  private static Properties commonRuntimeProperties(ServiceProcess server) throws Exception
  {
    return runtimeProperties(server, "druid/_common/common.runtime.properties");
  }

  /**
   * The config-bundle zip is returned as a map from entry path to text. requireNonNull fails with
   * the missing path when the zip lacks the entry, and the text is loaded through a Reader, so an
   * accented letter in it stays as written.
   */
  private static Properties runtimeProperties(ServiceProcess server, String path) throws Exception
  {
    final String file = server.postForZip("/config/v1/config-bundle", request).get(path);
    final Properties properties = new Properties();
    properties.load(new StringReader(Objects.requireNonNull(file, "No " + path + " in the bundle")));
    return properties;
  }
}
