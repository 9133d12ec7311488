// Stand-in for the outside hosts of node-agent mode: the program that starts the agent server that
// GroveClient calls (Account.groveServer, AgentServer), its agents (Agent), the Druid processes on
// each node (DruidApiClient, DruidNode) and ZooKeeper (OnPremCheckZooKeeperStage), and in Kubernetes
// mode the Kubernetes API (KubernetesApi).
package standin;

import org.apache.curator.test.TestingServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

/**
 * The stand-in program: N agents at loopback addresses served by one agent server, a Druid
 * stand-in per agent once it is told to "become" a node, and a ZooKeeper (Curator's
 * TestingServer) unless a real one is named.
 *
 * <pre>
 * java -cp 'target/classes:target/lib/*' standin.StandIn [--port 9098]
 *     [--agents 127.0.0.2,127.0.0.3,127.0.0.4 | --count 3]
 *     [--meta ADDRESS:KEY=VALUE ...] [--work DIR] [--zk-port 2181 | --zk HOST:PORT]
 *     [--kubeconfig FILE [--kube-port N]]
 * </pre>
 *
 * In a test: {@code StandIn s = StandIn.start("--port", "0", "--zk-port", "0", ...)}, then
 * {@link #getAgentServerAddress()}, {@link #getZooKeeperConnectString()} and {@link #stop()}.
 */
public class StandIn implements AutoCloseable
{
  private static final Logger log = LoggerFactory.getLogger(StandIn.class);

  private static final String USAGE =
      "usage: standin.StandIn [--port N (9098; 0 = any free)]\n"
      + "    [--agents A,B,... | --count N (3: 127.0.0.2 ...)]\n"
      + "    [--meta ADDRESS:KEY=VALUE]...  agent metadata (clusterId, nodeTypes=a,b, nodeTier)\n"
      + "    [--work DIR (a new temp folder)]\n"
      + "    [--zk-port N (2181; 0 = any free) | --zk HOST:PORT (a running ZooKeeper)]\n"
      + "    [--kubeconfig FILE [--kube-port N (0 = any free)]]  the Kubernetes API stand-in, whose pods the agents run";

  private final AgentServer agentServer;
  private final TestingServer zooKeeper;
  private final String zooKeeperConnectString;
  private final Path workDir;
  private KubernetesApi kubernetes;

  private StandIn(AgentServer agentServer, TestingServer zooKeeper, String zooKeeperConnectString, Path workDir)
  {
    this.agentServer = agentServer;
    this.zooKeeper = zooKeeper;
    this.zooKeeperConnectString = zooKeeperConnectString;
    this.workDir = workDir;
  }

  public static void main(String[] args) throws Exception
  {
    // ZooKeeper logs every step of its start at INFO.
    if (System.getProperty("org.slf4j.simpleLogger.log.org.apache.zookeeper") == null) {
      System.setProperty("org.slf4j.simpleLogger.log.org.apache.zookeeper", "warn");
    }
    final StandIn standIn;
    try {
      standIn = start(args);
    }
    catch (IllegalArgumentException e) {
      System.err.println(e.getMessage());
      System.err.println(USAGE);
      System.exit(2);
      return;
    }
    System.out.printf("standin: agent server at %s, agents %s%n", standIn.getAgentServerAddress(), standIn.agentServer.getAddresses());
    System.out.printf("standin: ZooKeeper at %s%n", standIn.getZooKeeperConnectString());
    System.out.printf("standin: agents' files under %s%n", standIn.getWorkDir());
    if (standIn.kubernetes != null) {
      System.out.printf("standin: Kubernetes API at %s%n", standIn.kubernetes.getUrl());
    }
    final CountDownLatch stopped = new CountDownLatch(1);
    Runtime.getRuntime().addShutdownHook(new Thread(() -> {
      standIn.stop();
      stopped.countDown();
    }));
    stopped.await();
  }

  /**
   * Starts the program with the command-line arguments; an unknown or malformed argument throws
   * IllegalArgumentException.
   */
  public static StandIn start(String... args) throws Exception
  {
    int port = 9098;
    List<String> addresses = null;
    int count = 3;
    Path workDir = null;
    int zkPort = 2181;
    String zkHosts = null;
    Path kubeconfig = null;
    int kubePort = 0;
    final Map<String, Map<String, Object>> metadata = new LinkedHashMap<>();

    for (int i = 0; i < args.length; i++) {
      final String arg = args[i];
      if ("--help".equals(arg) || "-h".equals(arg)) {
        throw new IllegalArgumentException("standin: the stand-in agent server, Druid processes and ZooKeeper");
      }
      if (i + 1 >= args.length) {
        throw new IllegalArgumentException(String.format("standin: [%s] needs a value", arg));
      }
      final String value = args[++i];
      switch (arg) {
        case "--port":
          port = Integer.parseInt(value);
          break;
        case "--agents":
          addresses = Arrays.asList(value.split(","));
          break;
        case "--count":
          count = Integer.parseInt(value);
          break;
        case "--meta":
          addMetadata(metadata, value);
          break;
        case "--work":
          workDir = Paths.get(value);
          break;
        case "--zk-port":
          zkPort = Integer.parseInt(value);
          break;
        case "--zk":
          zkHosts = value;
          break;
        case "--kubeconfig":
          kubeconfig = Paths.get(value).toAbsolutePath();
          break;
        case "--kube-port":
          kubePort = Integer.parseInt(value);
          break;
        default:
          throw new IllegalArgumentException(String.format("standin: unknown argument [%s]", arg));
      }
    }

    if (addresses == null) {
      addresses = new ArrayList<>();
      for (int i = 0; i < count; i++) {
        addresses.add(String.format("127.0.0.%d", i + 2));
      }
    }
    for (String address : metadata.keySet()) {
      if (!addresses.contains(address)) {
        throw new IllegalArgumentException(String.format("standin: --meta names [%s], which is not an agent", address));
      }
    }
    if (workDir == null) {
      workDir = Files.createTempDirectory("standin-");
    }
    workDir = workDir.toAbsolutePath().normalize();

    TestingServer zooKeeper = null;
    if (zkHosts == null) {
      zooKeeper = new TestingServer(zkPort, true);
      zkHosts = zooKeeper.getConnectString();
    }

    final Map<String, DruidCluster> druidClusters = new ConcurrentHashMap<>();
    final List<Agent> agents = new ArrayList<>();
    for (String address : addresses) {
      agents.add(new Agent(address, metadata.getOrDefault(address, Map.of()), workDir.resolve(address), druidClusters));
    }
    final AgentServer agentServer = new AgentServer(port, agents);
    try {
      agentServer.start();
    }
    catch (Exception e) {
      if (zooKeeper != null) {
        zooKeeper.close();
      }
      throw e;
    }
    log.info("Started: agent server [{}], agents {}, ZooKeeper [{}], work folder [{}]", agentServer.getHostAndPort(), addresses, zkHosts, workDir);
    final StandIn standIn = new StandIn(agentServer, zooKeeper, zkHosts, workDir);
    if (kubeconfig != null) {
      try {
        standIn.kubernetes = KubernetesApi.start(kubePort, kubeconfig);
      }
      catch (Exception e) {
        standIn.stop();
        throw e;
      }
      agentServer.setKubernetes(standIn.kubernetes);
    }
    return standIn;
  }

  /**
   * "--meta 127.0.0.2:nodeTypes=master,query": the value of nodeTypes is a list, every other
   * value a string (the manager reads clusterId and nodeTier as strings).
   */
  private static void addMetadata(Map<String, Map<String, Object>> metadata, String spec)
  {
    final int colon = spec.indexOf(':');
    final int equals = spec.indexOf('=', colon + 1);
    if (colon <= 0 || equals <= colon + 1) {
      throw new IllegalArgumentException(String.format("standin: --meta [%s] is not ADDRESS:KEY=VALUE", spec));
    }
    final String address = spec.substring(0, colon);
    final String key = spec.substring(colon + 1, equals);
    final String value = spec.substring(equals + 1);
    metadata.computeIfAbsent(address, x -> new LinkedHashMap<>())
            .put(key, "nodeTypes".equals(key) ? Arrays.asList(value.split(",")) : value);
  }

  /**
   * "127.0.0.1:port", the value for the manager's onprem.groveServer.
   */
  public String getAgentServerAddress()
  {
    return agentServer.getHostAndPort();
  }

  /**
   * Stops the Druid stand-in of the agent at the address while the agent still reports its
   * services running, as when Druid dies under its supervisor.
   */
  public void stopDruid(String address)
  {
    agentServer.getAgent(address).stopDruid();
  }

  /**
   * Takes the agent at the address offline, as when its machine is lost: its services stop, and
   * the agent server lists it offline, with the time of its last status, until it is reaped.
   */
  public void disconnect(String address)
  {
    agentServer.getAgent(address).disconnect();
  }

  public String getZooKeeperConnectString()
  {
    return zooKeeperConnectString;
  }

  public Path getWorkDir()
  {
    return workDir;
  }

  /**
   * Stops the agents' Druid stand-ins, the agent server and the ZooKeeper this program started.
   */
  public void stop()
  {
    agentServer.stop();
    if (kubernetes != null) {
      kubernetes.stop();
    }
    if (zooKeeper != null) {
      try {
        zooKeeper.close();
      }
      catch (Exception e) {
        log.warn("Failed to stop ZooKeeper", e);
      }
    }
  }

  @Override
  public void close()
  {
    stop();
  }
}
