// Stand-in for the Druid processes (and Pivot) of one node, as cloud/druid/DruidApiClient.java calls
// them: /status on every role port, Pivot's /health on 9095, and the coordinator (8081), overlord
// (8090), middle manager (8091) and router (8888) endpoints the manager's stages use. It answers
// from its own state and the cluster's, as an empty Druid cluster does.
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * The Druid stand-in of one node: one HTTP server at the node's address with a port per role of
 * its node types. Historical and worker settings (tier, size, capacity, version) come from the
 * runtime.properties of the configuration bundle the agent fetched, with Druid's defaults.
 */
class DruidNode
{
  private static final Logger log = LoggerFactory.getLogger(DruidNode.class);
  private static final ObjectMapper JSON = new ObjectMapper();

  /**
   * A Druid role (or Pivot) with its plain-text port.
   */
  enum Role
  {
    COORDINATOR(8081),
    BROKER(8082),
    HISTORICAL(8083),
    OVERLORD(8090),
    MIDDLE_MANAGER(8091),
    ROUTER(8888),
    PIVOT(9095);

    private final int port;

    Role(int port)
    {
      this.port = port;
    }
  }

  private final String address;
  private final Set<Role> roles;
  private final DruidCluster cluster;
  private final String version;
  private final long startTime = System.currentTimeMillis();
  private final String tier;
  private final long maxSize;
  private final int priority;
  private final int workerCapacity;
  private final String workerVersion;
  private volatile boolean workerEnabled = true;
  private Server server;

  /**
   * The roles the node types run: master = coordinator and overlord; query = broker, router and
   * Pivot; data (any tier) = historical and middle manager; ingest = middle manager; coldTierData =
   * historical; coldTierQuery = broker.
   */
  static Set<Role> rolesOf(Collection<String> nodeTypes)
  {
    final Set<Role> roles = EnumSet.noneOf(Role.class);
    for (String nodeType : nodeTypes) {
      final String type = nodeType.toLowerCase();
      if (type.startsWith("coldtierquery")) {
        roles.add(Role.BROKER);
      } else if (type.startsWith("coldtierdata")) {
        roles.add(Role.HISTORICAL);
      } else if (type.startsWith("master")) {
        roles.addAll(EnumSet.of(Role.COORDINATOR, Role.OVERLORD));
      } else if (type.startsWith("query")) {
        roles.addAll(EnumSet.of(Role.BROKER, Role.ROUTER, Role.PIVOT));
      } else if (type.startsWith("data")) {
        roles.addAll(EnumSet.of(Role.HISTORICAL, Role.MIDDLE_MANAGER));
      } else if (type.startsWith("ingest")) {
        roles.add(Role.MIDDLE_MANAGER);
      }
    }
    return roles;
  }

  DruidNode(String address, Collection<String> nodeTypes, DruidCluster cluster, String version, Path confDir)
  {
    this.address = address;
    this.roles = rolesOf(nodeTypes);
    this.cluster = cluster;
    this.version = version;

    final boolean cold = nodeTypes.stream().anyMatch(x -> x.toLowerCase().startsWith("coldtierdata"));
    final Properties historical = properties(confDir.resolve(cold ? "druid/coldHistorical/runtime.properties" : "druid/historical/runtime.properties"));
    this.tier = historical.getProperty("druid.server.tier", "_default_tier");
    this.maxSize = parseLong(historical.getProperty("druid.server.maxSize"), 0);
    this.priority = (int) parseLong(historical.getProperty("druid.server.priority"), 0);

    final Path middleManagerProperties = confDir.resolve("druid/middleManager/runtime.properties");
    final Properties worker = properties(
        Files.exists(middleManagerProperties) ? middleManagerProperties : confDir.resolve("druid/indexer/runtime.properties")
    );
    this.workerCapacity = (int) parseLong(
        worker.getProperty("druid.worker.capacity"),
        Math.max(1, Runtime.getRuntime().availableProcessors() - 1)
    );
    this.workerVersion = worker.getProperty("druid.worker.version", "0");
  }

  private static Properties properties(Path file)
  {
    final Properties properties = new Properties();
    if (Files.isRegularFile(file)) {
      try (InputStream in = Files.newInputStream(file)) {
        properties.load(in);
      }
      catch (IOException e) {
        log.warn("Could not read [{}]: {}", file, e.toString());
      }
    }
    return properties;
  }

  private static long parseLong(String value, long otherwise)
  {
    try {
      return value == null ? otherwise : Long.parseLong(value.trim());
    }
    catch (NumberFormatException e) {
      return otherwise;
    }
  }

  /**
   * Binds the role ports at the node's address and joins the cluster; throws if a port is taken.
   */
  void start() throws IOException
  {
    server = new Server(new QueuedThreadPool(40, 2));
    for (Role role : roles) {
      final ServerConnector connector = new ServerConnector(server, 1, 1);
      connector.setHost(address);
      connector.setPort(role.port);
      server.addConnector(connector);
    }
    server.setHandler(new AbstractHandler()
    {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
          throws IOException
      {
        baseRequest.setHandled(true);
        serve(roleAt(baseRequest.getLocalPort()), target, request, response);
      }
    });
    try {
      server.start();
    }
    catch (Exception e) {
      stopServer();
      throw new IOException(String.format("Druid stand-in for [%s] could not start: %s", address, e), e);
    }
    cluster.join(this);
    log.info("Druid stand-in for [{}] of cluster [{}] started: {}", address, cluster.getClusterId(), roles);
  }

  void stop()
  {
    cluster.leave(this);
    stopServer();
    log.info("Druid stand-in for [{}] stopped", address);
  }

  private void stopServer()
  {
    try {
      server.stop();
    }
    catch (Exception e) {
      log.warn("Failed to stop the Druid stand-in for [{}]", address, e);
    }
  }

  private Role roleAt(int port)
  {
    for (Role role : roles) {
      if (role.port == port) {
        return role;
      }
    }
    return null;
  }

  private void serve(Role role, String path, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    final boolean get = "GET".equals(request.getMethod());
    final boolean post = "POST".equals(request.getMethod());

    if (role == Role.PIVOT) {
      if (get && path.endsWith("/health")) {
        reply(response, 200, "text/plain", "ok");
      } else {
        notFound(response);
      }
      return;
    }
    if (get && "/status".equals(path)) {
      // Only the version is sent, unlike Apache Druid, whose /status also reports the loaded
      // modules and memory figures.
      json(response, 200, Map.of("version", version));
      return;
    }
    if (get && "/status/health".equals(path)) {
      json(response, 200, true);
      return;
    }

    switch (role) {
      case COORDINATOR:
        if (path.equals("/druid/coordinator/v1/config")) {
          if (get) {
            json(response, 200, cluster.getCoordinatorDynamicConfig());
            return;
          } else if (post) {
            final JsonNode config = readJson(request, response);
            if (config instanceof ObjectNode) {
              cluster.setCoordinatorDynamicConfig((ObjectNode) config);
              log.info("Coordinator dynamic config of cluster [{}] set by [{}] ({}): {}", cluster.getClusterId(),
                       request.getHeader("X-Druid-Author"), request.getHeader("X-Druid-Comment"), config);
              reply(response, 200, "application/json", "");
            } else if (config != null) {
              json(response, 400, Map.of("error", "the dynamic config must be a JSON object"));
            }
            return;
          }
        } else if (get && path.equals("/druid/coordinator/v1/servers")) {
          // The ?simple objects are returned whatever the query string says, unlike Druid, which
          // without ?simple or ?full lists only the servers' host:port strings.
          json(response, 200, historicals());
          return;
        } else if (get && path.equals("/druid/coordinator/v1/loadstatus")) {
          // Per tier and datasource (full) or per datasource: no segment waits, there are none.
          json(response, 200, Map.of());
          return;
        } else if (get && path.equals("/druid/coordinator/v1/datasources")) {
          json(response, 200, cluster.getSegments().stream().map(x -> x.get("datasource")).distinct().collect(Collectors.toList()));
          return;
        } else if (get && path.equals("/druid/coordinator/v1/rules")) {
          json(response, 200, cluster.getRules());
          return;
        } else if (post && path.startsWith("/druid/coordinator/v1/rules/")) {
          final JsonNode datasourceRules = readJson(request, response);
          if (datasourceRules != null && datasourceRules.isArray()) {
            cluster.setRules(path.substring("/druid/coordinator/v1/rules/".length()), datasourceRules);
            reply(response, 200, "application/json", "");
          } else if (datasourceRules != null) {
            json(response, 400, Map.of("error", "the rules must be a JSON array"));
          }
          return;
        }
        break;
      case OVERLORD:
        if (get && path.equals("/druid/indexer/v1/workers")) {
          json(response, 200, workers());
          return;
        }
        break;
      case MIDDLE_MANAGER:
        if (get && path.equals("/druid/worker/v1/tasks")) {
          // The stand-in runs no tasks.
          json(response, 200, List.of());
          return;
        } else if (post && (path.equals("/druid/worker/v1/disable") || path.equals("/druid/worker/v1/enable"))) {
          workerEnabled = path.endsWith("/enable");
          log.info("Worker [{}] {}", address, workerEnabled ? "enabled" : "disabled");
          json(response, 200, Map.of(address + ":" + Role.MIDDLE_MANAGER.port, workerEnabled ? "enabled" : "disabled"));
          return;
        }
        break;
      case ROUTER:
        if (post && path.equals("/druid/v2/sql")) {
          final JsonNode query = readJson(request, response);
          if (query != null) {
            final List<Map<String, Object>> rows = sql(query.path("query").asText());
            if (rows != null) {
              json(response, 200, rows);
            } else {
              json(response, 400, Map.of("error", "Invalid SQL", "errorMessage", "the stand-in does not answer this query"));
            }
          }
          return;
        }
        break;
      default:
        break;
    }
    notFound(response);
  }

  /**
   * servers?simple: every historical of the cluster, with no segments loaded.
   */
  private List<Map<String, Object>> historicals()
  {
    final List<Map<String, Object>> servers = new ArrayList<>();
    for (DruidNode node : cluster.getNodes()) {
      if (node.roles.contains(Role.HISTORICAL)) {
        final Map<String, Object> server = new LinkedHashMap<>();
        server.put("host", node.address + ":" + Role.HISTORICAL.port);
        server.put("tier", node.tier);
        server.put("type", "historical");
        server.put("priority", node.priority);
        server.put("currSize", 0L);
        server.put("maxSize", node.maxSize);
        servers.add(server);
      }
    }
    return servers;
  }

  /**
   * The overlord's worker list: every middle manager of the cluster, idle; a disabled one has the
   * empty version, as a disabled Druid worker announces itself.
   */
  private List<Map<String, Object>> workers()
  {
    final List<Map<String, Object>> workers = new ArrayList<>();
    for (DruidNode node : cluster.getNodes()) {
      if (node.roles.contains(Role.MIDDLE_MANAGER)) {
        final Map<String, Object> worker = new LinkedHashMap<>();
        worker.put("scheme", "http");
        worker.put("host", node.address + ":" + Role.MIDDLE_MANAGER.port);
        worker.put("ip", node.address);
        worker.put("capacity", node.workerCapacity);
        worker.put("version", node.workerEnabled ? node.workerVersion : "");
        final Map<String, Object> info = new LinkedHashMap<>();
        info.put("worker", worker);
        info.put("currCapacityUsed", 0);
        info.put("availabilityGroups", List.of());
        info.put("runningTasks", List.of());
        info.put("lastCompletedTaskTime", Instant.ofEpochMilli(node.startTime).toString());
        workers.add(info);
      }
    }
    return workers;
  }

  /**
   * The router's answers to the queries DruidApiClient sends (Druid's object result format),
   * worked out over the cluster's segments and historicals; null for any other query. SUM over
   * no rows is null, as in Druid.
   */
  private List<Map<String, Object>> sql(String query)
  {
    final List<Map<String, Object>> segments = cluster.getSegments();
    // The query text must match one of these strings exactly, so a query that differs only in
    // spacing or case falls to null and a 400, unlike Druid, which parses and runs any SQL.
    switch (query) {
      case "SELECT SUM(\"size\") FILTER (WHERE (is_published = 1 OR is_realtime = 1) AND replication_factor > 0) AS total_data_size FROM sys.segments":
        return row("total_data_size", sumSize(segments, x -> (n(x, "is_published") == 1 || n(x, "is_realtime") == 1) && n(x, "replication_factor") > 0));
      case "SELECT sum(\"size\") AS storage_size FROM sys.segments WHERE replication_factor=0 AND is_overshadowed=0":
        return row("storage_size", sumSize(segments, x -> n(x, "replication_factor") == 0 && n(x, "is_overshadowed") == 0));
      case "SELECT COUNT(*) AS segmentCount FROM sys.segments":
        return row("segmentCount", segments.size());
      case "SELECT DISTINCT datasource FROM sys.segments WHERE is_realtime = 0":
        return segments.stream().filter(x -> n(x, "is_realtime") == 0).map(x -> Map.of("datasource", x.get("datasource"))).distinct().collect(Collectors.toList());
      case "SELECT SUM(\"max_size\") AS max_size FROM sys.servers":
        // sys.servers has a row per process; only historicals have a max_size.
        return row("max_size", cluster.getNodes().stream().filter(x -> x.roles.contains(Role.HISTORICAL)).mapToLong(x -> x.maxSize).sum());
      default:
        return null;
    }
  }

  private static Long sumSize(List<Map<String, Object>> segments, Predicate<Map<String, Object>> filter)
  {
    return segments.stream().filter(filter).map(x -> n(x, "size")).reduce(Long::sum).orElse(null);
  }

  private static long n(Map<String, Object> row, String column)
  {
    return ((Number) row.get(column)).longValue();
  }

  private static List<Map<String, Object>> row(String column, Object value)
  {
    return List.of(Collections.singletonMap(column, value));
  }

  private static JsonNode readJson(HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    try {
      return JSON.readTree(request.getInputStream());
    }
    catch (IOException e) {
      json(response, 400, Map.of("error", String.valueOf(e.getMessage())));
      return null;
    }
  }

  private static void json(HttpServletResponse response, int status, Object body) throws IOException
  {
    reply(response, status, "application/json", JSON.writeValueAsString(body));
  }

  private static void notFound(HttpServletResponse response) throws IOException
  {
    reply(response, 404, "text/plain", "Not Found");
  }

  private static void reply(HttpServletResponse response, int status, String contentType, String body) throws IOException
  {
    final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
    response.setStatus(status);
    response.setContentType(contentType);
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
