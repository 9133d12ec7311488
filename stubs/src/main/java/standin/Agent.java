// Stand-in for one node agent behind the agent (Grove) server: the commands GroveClient sends in
// POST /do (run, write, become, bounce, history, sys) and the entry GET /agents lists for it, as
// GroveAgent, GroveAgentStatus and the Grove*Result classes read them.
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;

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
  /**
   * What the agents' machines have and this one lacks, as shell functions before each "run"
   * command: chown only checks that its path exists (there is no service user here), and
   * grove-stop leaves a mark on which the agent stops its services once the command ends.
   */
  private static final String FUNCTIONS = "chown() { ls -d -- \"${@: -1}\" > /dev/null; }\n"
                                          + "grove-stop() { : > \"$GROVE_STOP\"; }\n";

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
  private record Service(boolean running, int pid, long since)
  {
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
    return Map.of("host", host, "ok", ok, "result", result);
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
  synchronized Map<String, Object> describe() throws IOException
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
    final Path target = resolve("/opt/imply/onprem/conf/config-server.json");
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

  /**
   * Runs the command line with this machine's bash in the agent's folder, where the agent's
   * absolute paths (/opt/imply/..., the agent etc folder) are remapped, with only PATH set.
   */
  private Map<String, Object> run(String args, boolean output, int timeout) throws Exception
  {
    final String script = substitute(args).replaceAll("(?<![^\\s@(])/(?=\\w)", Matcher.quoteReplacement(root + "/"));
    log.info("{}: run [{}]", address, script.replaceAll("-u '(?:[^']|'\\\\'')*'", "-u '***'"));
    final Path out = Files.createTempFile("standin-run", ".out");
    final Path stopMark = root.resolve(".grove-stop");
    final ProcessBuilder builder = new ProcessBuilder("bash", "-c", FUNCTIONS + script)
        .directory(root.toFile())
        .redirectErrorStream(true)
        .redirectOutput(out.toFile());
    builder.environment().keySet().retainAll(Set.of("PATH"));
    builder.environment().put("GROVE_STOP", stopMark.toString());
    final Process process = builder.start();
    try {
      process.getOutputStream().close();
      if (!process.waitFor(timeout > 0 ? timeout : Long.MAX_VALUE, TimeUnit.SECONDS)) {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        return failed(String.format("command timed out after %d seconds", timeout));
      }
      if (Files.deleteIfExists(stopMark)) {
        stopServices();
      }
      log.info("{}: exit code {}", address, process.exitValue());
      final Map<String, Object> result = new LinkedHashMap<>();
      result.put("exit_code", process.exitValue());
      if (output) {
        result.put("output", new String(Files.readAllBytes(out), StandardCharsets.UTF_8));
      }
      return ok(JSON.writeValueAsString(result));
    }
    finally {
      Files.delete(out);
    }
  }

  private Map<String, Object> write(JsonNode command) throws IOException
  {
    final Path target = resolve(command.path("path").asText());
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
    final Path path = resolve(command.path("service_yaml_path").asText());
    if (!Files.isRegularFile(path)) {
      return failed(String.format("service yaml [%s] not found", command.path("service_yaml_path").asText()));
    }
    final Map<String, Object> spec = YAML.readValue(Files.readString(path), new TypeReference<Map<String, Object>>() {});
    if (spec == null || !(spec.get("services") instanceof Map)) {
      return failed("the service yaml has no services");
    }
    final String newHash = DigestUtils.sha256Hex(JSON.writeValueAsString(spec));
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
          resolve("/opt/imply/conf")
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
   * Where an agent path is kept: under the agent's folder, which it never leaves.
   */
  private Path resolve(String path)
  {
    final Path resolved = root.resolve(path.replaceFirst("^/+", "")).normalize();
    return resolved.startsWith(root) ? resolved : root;
  }

  /**
   * The agent fills in its own address and host name where a command or file names them.
   */
  private String substitute(String text)
  {
    return text.replace("@{IMPLY_AGENT_IP_ADDRESS}", address).replace("@{IMPLY_AGENT_FQDN}", getHostname());
  }

  /**
   * A mode written as octal digits (644, 755) as POSIX permissions, which are declared from the
   * owner's read bit down.
   */
  private static Set<PosixFilePermission> permissions(int mode)
  {
    final int bits = Integer.parseInt(Integer.toString(mode), 8);
    final Set<PosixFilePermission> set = EnumSet.noneOf(PosixFilePermission.class);
    for (PosixFilePermission permission : PosixFilePermission.values()) {
      if ((bits & (1 << (8 - permission.ordinal()))) != 0) {
        set.add(permission);
      }
    }
    return set;
  }
}
