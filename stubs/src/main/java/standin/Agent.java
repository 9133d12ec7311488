// Stand-in for one node agent behind the agent (Grove) server: the commands GroveClient sends in
// POST /do (run, write, become, bounce, history, sys) and the entry GET /agents lists for it, as
// GroveAgent, GroveAgentStatus and the Grove*Result classes read them.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One agent at a loopback address. Its files live under its own folder of the stand-in's work
 * folder, where an absolute path such as /opt/imply/conf is kept as ROOT/opt/imply/conf. Its
 * services are the ones of the deploy spec it last became; the "imply" service is the node's
 * Druid stand-in.
 */
class Agent
{
  private static final Logger log = LoggerFactory.getLogger(Agent.class);
  private static final ObjectMapper JSON = new ObjectMapper();
  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
  private static final AtomicInteger PIDS = new AtomicInteger(1000);
  private static final ExecutorService RUNNER = Executors.newCachedThreadPool(r -> {
    final Thread thread = new Thread(r, "standin-run");
    thread.setDaemon(true);
    return thread;
  });

  private final String address;
  private Map<String, Object> tags;
  /**
   * With the Kubernetes API stand-in: the uid of the pod this agent runs, or null.
   */
  private String pod;
  private final Path root;
  private final Map<String, DruidCluster> druidClusters;

  private Map<String, Object> deploySpec;
  private String deployType;
  private String hash;
  private final Map<String, Service> services = new LinkedHashMap<>();
  private final List<Map<String, Object>> history = new ArrayList<>();
  private DruidNode druidNode;
  /**
   * False once the agent is disconnected; it then reports the time of its last status.
   */
  private boolean online = true;
  private long lastStatusTime;

  /**
   * A supervised service: running since a time with a pid, or down since a time.
   */
  private static class Service
  {
    private final boolean running;
    private final int pid;
    private final long since;

    private Service(boolean running, int pid, long since)
    {
      this.running = running;
      this.pid = pid;
      this.since = since;
    }
  }

  Agent(String address, Map<String, Object> tags, Path root, Map<String, DruidCluster> druidClusters) throws IOException
  {
    this.address = address;
    this.tags = tags;
    this.root = root;
    this.druidClusters = druidClusters;
    Files.createDirectories(root);
  }

  String getAddress()
  {
    return address;
  }

  /**
   * The agent's host name; these agents are known by their address.
   */
  String getHostname()
  {
    return address;
  }

  static Map<String, Object> result(String host, boolean ok, String result)
  {
    final Map<String, Object> map = new LinkedHashMap<>();
    map.put("host", host);
    map.put("ok", ok);
    map.put("result", result);
    return map;
  }

  private Map<String, Object> ok(String result)
  {
    return result(address, true, result);
  }

  private Map<String, Object> failed(String result)
  {
    return result(address, false, result);
  }

  /**
   * The entry of GET /agents for this agent.
   */
  synchronized Map<String, Object> describe()
  {
    final long now = System.currentTimeMillis();
    final Map<String, Object> status = new LinkedHashMap<>();
    status.put("hostname", getHostname());
    if (hash != null) {
      status.put("hash", hash);
    }
    if (deploySpec != null) {
      final Map<String, Object> deploy = new LinkedHashMap<>();
      deploy.put("name", deploySpec.get("name"));
      deploy.put("type", deployType);
      deploy.put("yaml", deploySpec);
      status.put("deploy", deploy);
    }
    final List<String> lines = new ArrayList<>();
    services.forEach((name, service) -> lines.add(
        service.running
        ? String.format("run:/srv/svc/%s:(pid %d) %ds", name, service.pid, (now - service.since) / 1000)
        : String.format("down:/srv/svc/%s:%ds", name, (now - service.since) / 1000)
    ));
    status.put("status", lines);
    status.put("metadata", tags);

    final Map<String, Object> agent = new LinkedHashMap<>();
    agent.put("online", online);
    agent.put("status", status);
    agent.put("status_time", (online ? now : lastStatusTime) / 1000.0);
    agent.put("resources", HostStats.resources(root));
    return agent;
  }

  synchronized String getPod()
  {
    return pod;
  }

  /**
   * Takes a pod of the Kubernetes API stand-in: a fresh node with the pod's tags and the request
   * body it sends to the config server.
   */
  synchronized void bind(String podUid, Map<String, Object> podTags, String configServerRequest) throws IOException
  {
    final Path target = resolve("/opt/imply/onprem/conf/config-server.json", root);
    Files.createDirectories(target.getParent());
    Files.writeString(target, configServerRequest);
    pod = podUid;
    tags = podTags;
  }

  /**
   * The pod is gone: its services stop and the agent is free for another pod.
   */
  synchronized void unbind()
  {
    stopServices();
    services.clear();
    deploySpec = null;
    hash = null;
    pod = null;
    tags = Map.of();
  }

  /**
   * Runs one /do command and answers {"host", "ok", "result"}.
   */
  Map<String, Object> execute(JsonNode command)
  {
    final String type = command.path("type").asText();
    try {
      switch (type) {
        case "run":
          return run(command.path("args").asText(), command.path("output").asBoolean(false), command.path("timeout").asInt(0));
        case "write":
          return write(command);
        case "become":
          return become(command);
        case "bounce":
          return bounce();
        case "history":
          return history();
        case "sys":
          return ok(JSON.writeValueAsString(HostStats.sys(root)));
        default:
          return failed(String.format("unknown command type [%s]", type));
      }
    }
    catch (Exception e) {
      log.info("{}: {} failed: {}", address, type, e.toString());
      return failed(e.toString());
    }
  }

  private Map<String, Object> run(String args, boolean output, int timeout) throws Exception
  {
    final String script = substitute(args);
    log.info("{}: run [{}]", address, script.replaceAll("-u '(?:[^']|'\\\\'')*'", "-u '***'"));
    final AgentShell shell = new AgentShell(this);
    final Future<Integer> future = RUNNER.submit(() -> shell.execute(script));
    final int exitCode;
    try {
      exitCode = timeout > 0 ? future.get(timeout, TimeUnit.SECONDS) : future.get();
    }
    catch (TimeoutException e) {
      future.cancel(true);
      return failed(String.format("command timed out after %d seconds", timeout));
    }
    log.info("{}: exit code {}", address, exitCode);
    final Map<String, Object> result = new LinkedHashMap<>();
    result.put("exit_code", exitCode);
    if (output) {
      result.put("output", shell.getOutput());
    }
    return ok(JSON.writeValueAsString(result));
  }

  private Map<String, Object> write(JsonNode command) throws IOException
  {
    final Path target = resolve(command.path("path").asText(), root);
    final byte[] content = substitute(command.path("content").asText()).getBytes(StandardCharsets.UTF_8);
    Files.createDirectories(target.getParent());
    Files.write(target, content);
    Files.setPosixFilePermissions(target, permissions(command.path("mode").asInt(644)));
    return ok(String.format("wrote %d bytes to %s", content.length, command.path("path").asText()));
  }

  /**
   * Takes the deploy spec (the YAML file at service_yaml_path on the agent) as this agent's service
   * set and (re)starts the services when the spec changed, they are down, or always_bounce is set.
   * The post-deploy scripts named in post_deploy_params are not run.
   */
  private synchronized Map<String, Object> become(JsonNode command) throws IOException
  {
    final Path path = resolve(command.path("service_yaml_path").asText(), root);
    if (!Files.isRegularFile(path)) {
      return failed(String.format("service yaml [%s] not found", command.path("service_yaml_path").asText()));
    }
    final Map<String, Object> spec = YAML.readValue(Files.readString(path), new TypeReference<Map<String, Object>>() {});
    if (spec == null || !(spec.get("services") instanceof Map)) {
      return failed("the service yaml has no services");
    }
    final String newHash = sha256(JSON.writeValueAsString(spec));
    final boolean restart = command.path("always_bounce").asBoolean(false)
                            || !newHash.equals(hash)
                            || services.isEmpty()
                            || services.values().stream().anyMatch(x -> !x.running);

    if (restart) {
      stopServices();
      services.clear();
    }
    deploySpec = spec;
    deployType = command.path("service_type").asText(null);
    hash = newHash;
    final Map<String, Object> entry = new LinkedHashMap<>();
    entry.put("timestamp", System.currentTimeMillis() / 1000.0);
    entry.put("hashed_service_parts", newHash);
    history.add(entry);
    if (restart) {
      startServices();
    }
    log.info("{}: became [{}] ({})", address, spec.get("name"), spec.get("metadata"));
    return ok(JSON.writeValueAsString(Map.of("hashed_service_parts", newHash)));
  }

  private synchronized Map<String, Object> bounce() throws Exception
  {
    if (deploySpec == null) {
      return ok("no services");
    }
    stopServices();
    startServices();
    return ok("bounced");
  }

  private synchronized Map<String, Object> history() throws IOException
  {
    return ok(JSON.writeValueAsString(history));
  }

  /**
   * Starts the Druid stand-in of the deploy spec's node types (part of the "imply" service), then
   * marks every service of the spec running.
   */
  @SuppressWarnings("unchecked")
  private void startServices() throws IOException
  {
    final Map<String, Object> specServices = (Map<String, Object>) deploySpec.get("services");
    final Map<String, Object> metadata = deploySpec.get("metadata") instanceof Map
                                         ? (Map<String, Object>) deploySpec.get("metadata")
                                         : Map.of();
    final List<String> nodeTypes = new ArrayList<>();
    if (metadata.get("implyNodeTypes") instanceof List) {
      ((List<Object>) metadata.get("implyNodeTypes")).forEach(x -> nodeTypes.add(String.valueOf(x)));
    } else if (deploySpec.get("name") != null) {
      nodeTypes.addAll(Arrays.asList(String.valueOf(deploySpec.get("name")).split("/")));
    }

    if (specServices.containsKey("imply") && !DruidNode.rolesOf(nodeTypes).isEmpty()) {
      final String clusterId = metadata.get("clusterId") != null ? String.valueOf(metadata.get("clusterId")) : "";
      final String version = metadata.get("implyVersion") != null ? String.valueOf(metadata.get("implyVersion")) : "";
      final DruidNode node = new DruidNode(
          address,
          nodeTypes,
          druidClusters.computeIfAbsent(clusterId, DruidCluster::new),
          version,
          resolve("/opt/imply/conf", root)
      );
      node.start();
      druidNode = node;
    }

    final long now = System.currentTimeMillis();
    for (String name : specServices.keySet()) {
      services.put(name, new Service(true, PIDS.incrementAndGet(), now));
    }
  }

  /**
   * grove-stop: the Druid stand-in stops and every service is down.
   */
  synchronized void stopServices()
  {
    stopDruid();
    final long now = System.currentTimeMillis();
    services.replaceAll((name, service) -> service.running ? new Service(false, 0, now) : service);
  }

  /**
   * The Druid stand-in stops while the services stay reported running, as when Druid dies under
   * its supervisor.
   */
  synchronized void stopDruid()
  {
    if (druidNode != null) {
      druidNode.stop();
      druidNode = null;
    }
  }

  /**
   * The agent stops reporting, as when its machine is lost: its services stop, and it is listed
   * offline with the time of its last status until it is reaped.
   */
  synchronized void disconnect()
  {
    stopServices();
    online = false;
    lastStatusTime = System.currentTimeMillis();
  }

  synchronized boolean isOnline()
  {
    return online;
  }

  /**
   * The folder that holds an agent path: absolute paths are under the agent's root, relative ones
   * under dir. A path never leaves the root.
   */
  Path resolve(String path, Path dir)
  {
    final Path resolved = (path.startsWith("/") ? root.resolve(path.replaceFirst("^/+", "")) : dir.resolve(path)).normalize();
    return resolved.startsWith(root) ? resolved : root;
  }

  Path getRoot()
  {
    return root;
  }

  /**
   * The agent fills in its own address and host name where a command or file names them.
   */
  private String substitute(String text)
  {
    return text.replace("@{IMPLY_AGENT_IP_ADDRESS}", address).replace("@{IMPLY_AGENT_FQDN}", getHostname());
  }

  /**
   * A mode written as octal digits (644, 755) as POSIX permissions.
   */
  static Set<PosixFilePermission> permissions(int mode)
  {
    final int bits = Integer.parseInt(Integer.toString(mode), 8);
    final Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
    final PosixFilePermission[] order = {
        PosixFilePermission.OTHERS_EXECUTE, PosixFilePermission.OTHERS_WRITE, PosixFilePermission.OTHERS_READ,
        PosixFilePermission.GROUP_EXECUTE, PosixFilePermission.GROUP_WRITE, PosixFilePermission.GROUP_READ,
        PosixFilePermission.OWNER_EXECUTE, PosixFilePermission.OWNER_WRITE, PosixFilePermission.OWNER_READ
    };
    for (int i = 0; i < order.length; i++) {
      if ((bits & (1 << i)) != 0) {
        set.add(order[i]);
      }
    }
    return set;
  }

  private static String sha256(String text)
  {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
    }
    catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
