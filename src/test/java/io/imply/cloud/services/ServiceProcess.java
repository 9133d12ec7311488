package io.imply.cloud.services;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Test helper: runs one of Main's commands in a process of its own, with the test classpath and
 * the settings given as system properties, and talks to it over HTTP.
 */
public class ServiceProcess implements AutoCloseable
{
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final HttpClient HTTP = HttpClient.newHttpClient();

  private final Process process;
  private final Path log;
  private final int port;

  /**
   * Settings for a one-machine run against the local MariaDB, in a database of the caller's.
   */
  public static Map<String, String> settings(String database)
  {
    final Map<String, String> settings = new LinkedHashMap<>();
    settings.put("storage.connector.connectURI", "jdbc:mysql://127.0.0.1:3306/" + database);
    settings.put("storage.connector.user", "imply");
    settings.put("storage.connector.password", "imply");
    settings.put("security.rootCertificatePath", "conf/ca/ca.pem");
    settings.put("security.signingCertificatePath", "conf/ca/ca.pem");
    settings.put("security.signingPrivateKeyPath", "conf/ca/ca-key.pem");
    settings.put("refreshableConstants.type", "resource");
    settings.put("manager.superPrincipal", "admin");
    settings.put("manager.startupDelay", "PT1S");
    settings.put("manager.managementPeriod", "PT2S");
    settings.put("onprem.groveServer", "127.0.0.1:9098");
    return settings;
  }

  /**
   * Drops a database left by an earlier run, so that a test starts from an empty store.
   */
  public static void dropDatabase(String database) throws Exception
  {
    try (java.sql.Connection connection = java.sql.DriverManager.getConnection(
        "jdbc:mariadb://127.0.0.1:3306/", "imply", "imply"
    )) {
      connection.createStatement().execute("DROP DATABASE IF EXISTS " + database);
    }
  }

  public static ServiceProcess start(String command, int port, Map<String, String> settings) throws Exception
  {
    return start(command, port, settings, Map.of());
  }

  /**
   * As above, with these environment variables set for the service (e.g. PATH, KUBECONFIG).
   */
  public static ServiceProcess start(String command, int port, Map<String, String> settings, Map<String, String> environment)
      throws Exception
  {
    final Path log = Files.createTempFile(command + "-", ".log");
    final ProcessBuilder builder = new ProcessBuilder(javaArgs(settings, command))
        .redirectErrorStream(true)
        .redirectOutput(log.toFile());
    builder.environment().putAll(environment);
    final Process process = builder.start();
    final ServiceProcess service = new ServiceProcess(process, log, port);
    service.awaitStatus();
    return service;
  }

  /**
   * Runs Main to its end with the given arguments, and returns its exit code and output.
   */
  public static Map.Entry<Integer, String> run(String... mainArgs) throws Exception
  {
    final Process process = new ProcessBuilder(javaArgs(settings("run"), mainArgs)).redirectErrorStream(true).start();
    final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    return Map.entry(process.waitFor(), output);
  }

  private static List<String> javaArgs(Map<String, String> settings, String... mainArgs)
  {
    final List<String> args = new ArrayList<>();
    args.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    args.add("-cp");
    args.add(System.getProperty("java.class.path"));
    args.add("-Dimply.properties=/dev/null");
    settings.forEach((key, value) -> args.add("-D" + key + "=" + value));
    args.add(Main.class.getName());
    args.addAll(List.of(mainArgs));
    return args;
  }

  private ServiceProcess(Process process, Path log, int port)
  {
    this.process = process;
    this.log = log;
    this.port = port;
  }

  private void awaitStatus() throws Exception
  {
    final long deadline = System.currentTimeMillis() + 90_000;
    while (System.currentTimeMillis() < deadline) {
      if (!process.isAlive()) {
        throw new IllegalStateException("Service exited with " + process.exitValue() + ":\n" + logTail());
      }
      try {
        if (get("/status").statusCode() == 200) {
          return;
        }
      }
      catch (IOException e) {
        // not listening yet
      }
      Thread.sleep(500);
    }
    close();
    throw new IllegalStateException("Service did not answer /status:\n" + logTail());
  }

  public String logTail() throws IOException
  {
    final List<String> lines = Files.readAllLines(log, StandardCharsets.UTF_8);
    return String.join("\n", lines.subList(Math.max(0, lines.size() - 80), lines.size()));
  }

  public HttpResponse<String> get(String path) throws IOException, InterruptedException
  {
    return HTTP.send(
        HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path)).timeout(Duration.ofSeconds(60)).build(),
        HttpResponse.BodyHandlers.ofString()
    );
  }

  public HttpResponse<String> post(String path, String json) throws IOException, InterruptedException
  {
    return HTTP.send(postRequest(path, json), HttpResponse.BodyHandlers.ofString());
  }

  /**
   * Posts JSON to a route that answers bytes, failing unless it is a 200.
   */
  public byte[] postForBytes(String path, String json) throws IOException, InterruptedException
  {
    final HttpResponse<byte[]> response = HTTP.send(postRequest(path, json), HttpResponse.BodyHandlers.ofByteArray());
    if (response.statusCode() != 200) {
      throw new IllegalStateException(path + " gave " + response.statusCode() + ": " + new String(response.body(), StandardCharsets.UTF_8));
    }
    return response.body();
  }

  /**
   * Posts JSON to a route that answers a zip, failing unless it is a 200, and returns the zip's
   * files by name.
   */
  public Map<String, String> postForZip(String path, String json) throws IOException, InterruptedException
  {
    final Map<String, String> files = new HashMap<>();
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(postForBytes(path, json)))) {
      for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
        files.put(entry.getName(), new String(zip.readAllBytes(), StandardCharsets.UTF_8));
      }
    }
    return files;
  }

  private HttpRequest postRequest(String path, String json)
  {
    return HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                      .timeout(Duration.ofSeconds(60))
                      .header("Content-Type", "application/json")
                      .POST(HttpRequest.BodyPublishers.ofString(json))
                      .build();
  }

  /**
   * Posts an action to the manager and returns its JSON answer, failing unless it is a 200.
   */
  public JsonNode action(String json) throws IOException, InterruptedException
  {
    final HttpResponse<String> response = post("/manager/v1/action", json);
    if (response.statusCode() != 200) {
      throw new IllegalStateException("Action " + json + " gave " + response.statusCode() + ": " + response.body());
    }
    return MAPPER.readTree(response.body());
  }

  /**
   * The manager's default cluster spec for a new cluster of the onprem account: its Druid metadata
   * in the local MariaDB database druidDatabase, its ZooKeeper at zooKeeperHosts, its deep storage
   * in a new folder.
   */
  public ObjectNode clusterSpec(String name, String druidDatabase, String zooKeeperHosts) throws Exception
  {
    final ObjectNode spec = (ObjectNode) json(get("/manager/v1/info").body()).get("defaultClusterSpec");
    spec.remove("clusterId");
    spec.put("accountId", "onprem").put("name", name);
    ((ObjectNode) spec.get("metadataStorage"))
        .put("host", "127.0.0.1").put("user", "imply").put("password", "imply").put("schema", druidDatabase);
    ((ObjectNode) spec.get("zooKeeper")).put("hosts", zooKeeperHosts);
    ((ObjectNode) spec.get("deepStorage")).put("storageDirectory", Files.createTempDirectory("deep-storage").toString());
    return spec;
  }

  /**
   * Polls describeCluster until the cluster's info passes the test, and returns that info. An answer
   * other than 200 counts as not yet: a describe that spans a delete may miss the cluster once.
   */
  public JsonNode awaitCluster(String clusterId, Predicate<JsonNode> test, int seconds) throws Exception
  {
    final String describe = "{\"type\":\"describeCluster\",\"clusterId\":\"" + clusterId + "\"}";
    JsonNode info = null;
    for (long end = System.currentTimeMillis() + seconds * 1000L; System.currentTimeMillis() < end; Thread.sleep(500)) {
      final HttpResponse<String> response = post("/manager/v1/action", describe);
      info = response.statusCode() == 200 ? json(response.body()).get("info") : null;
      if (info != null && test.test(info)) {
        return info;
      }
    }
    throw new AssertionError("Cluster [" + clusterId + "] is not as awaited: " + info);
  }

  public static boolean notified(JsonNode info, String message)
  {
    return info.get("notifications").findValuesAsText("message").contains(message);
  }

  public static JsonNode json(String body) throws IOException
  {
    return MAPPER.readTree(body);
  }

  @Override
  public void close() throws Exception
  {
    process.destroy();
    if (!process.waitFor(30, java.util.concurrent.TimeUnit.SECONDS)) {
      process.destroyForcibly().waitFor();
    }
  }
}
