// Stand-in for the agent (Grove) server that cloud/grove/GroveClient.java calls at
// Account.groveServer: GET /agents, POST /do and POST /reap, in the reply shapes GroveClient and the
// Grove* model classes read (one root key per reply).
package standin;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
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
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * HTTP server on 127.0.0.1 holding the agents. A /do command runs on every named agent at once,
 * and each agent answers {"host", "ok", "result"}.
 */
class AgentServer
{
  private static final Logger log = LoggerFactory.getLogger(AgentServer.class);
  private static final ObjectMapper JSON = new ObjectMapper();

  private final int port;
  /**
   * Replaced, not changed, when agents are reaped, so that a listing in progress is not disturbed.
   */
  private volatile Map<String, Agent> agents = new LinkedHashMap<>();
  private final ExecutorService executor = Executors.newCachedThreadPool();
  private Server server;
  /**
   * With --kubeconfig: the agents run the API stand-in's pods, and only those running a pod are
   * listed.
   */
  private volatile KubernetesApi kubernetes;

  AgentServer(int port, List<Agent> agentList)
  {
    this.port = port;
    for (Agent agent : agentList) {
      agents.put(agent.getAddress(), agent);
    }
  }

  void setKubernetes(KubernetesApi kubernetes)
  {
    this.kubernetes = kubernetes;
  }

  void start() throws Exception
  {
    server = new Server(new QueuedThreadPool(64, 4));
    final ServerConnector connector = new ServerConnector(server);
    connector.setHost("127.0.0.1");
    connector.setPort(port);
    server.addConnector(connector);
    server.setHandler(new AbstractHandler()
    {
      @Override
      public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
          throws IOException
      {
        baseRequest.setHandled(true);
        serve(target, request, response);
      }
    });
    server.start();
  }

  void stop()
  {
    for (Agent agent : agents.values()) {
      agent.stopServices();
    }
    try {
      if (server != null) {
        server.stop();
      }
    }
    catch (Exception e) {
      log.warn("Failed to stop the agent server", e);
    }
    executor.shutdownNow();
  }

  String getHostAndPort()
  {
    return String.format("127.0.0.1:%d", ((ServerConnector) server.getConnectors()[0]).getLocalPort());
  }

  Agent getAgent(String address)
  {
    return agents.get(address);
  }

  List<String> getAddresses()
  {
    return new ArrayList<>(agents.keySet());
  }

  private void serve(String path, HttpServletRequest request, HttpServletResponse response) throws IOException
  {
    final String method = request.getMethod();
    try {
      if (kubernetes != null) {
        kubernetes.sync(agents.values());
      }
      if ("/agents".equals(path) && "GET".equals(method)) {
        final Map<String, Object> list = new LinkedHashMap<>();
        for (Agent agent : agents.values()) {
          if (kubernetes == null || agent.getPod() != null) {
            list.put(agent.getAddress(), agent.describe());
          }
        }
        reply(response, 200, Map.of("agents", list));
      } else if ("/do".equals(path) && "POST".equals(method)) {
        final JsonNode body = JSON.readTree(request.getInputStream());
        reply(response, 200, Map.of("results", doCommand(body.path("agents"), body.path("command"))));
      } else if ("/reap".equals(path) && "POST".equals(method)) {
        final JsonNode body = JSON.readTree(request.getInputStream());
        reply(response, 200, Map.of("remaining", reap(body.path("agents"))));
      } else {
        reply(response, 404, Map.of("error", String.format("no route for %s %s", method, path)));
      }
    }
    catch (IOException e) {
      reply(response, 400, Map.of("error", String.valueOf(e.getMessage())));
    }
  }

  private List<Map<String, Object>> doCommand(JsonNode addresses, JsonNode command)
  {
    final List<String> targets = new ArrayList<>();
    addresses.forEach(x -> targets.add(x.asText()));
    log.info("do [{}] on {}", command.path("type").asText(), targets);

    final List<Future<Map<String, Object>>> futures = new ArrayList<>();
    for (String address : targets) {
      final Agent agent = agents.get(address);
      futures.add(executor.submit(() -> {
        if (agent == null) {
          return Agent.result(address, false, "unknown agent");
        }
        return agent.execute(command);
      }));
    }

    final List<Map<String, Object>> results = new ArrayList<>();
    for (int i = 0; i < futures.size(); i++) {
      try {
        results.add(futures.get(i).get());
      }
      catch (Exception e) {
        results.add(Agent.result(targets.get(i), false, String.valueOf(e.getCause() != null ? e.getCause() : e)));
      }
    }
    return results;
  }

  /**
   * Forgets the named agents that are offline (disconnected); the named agents still held remain.
   */
  private synchronized List<String> reap(JsonNode addresses)
  {
    final Map<String, Agent> kept = new LinkedHashMap<>(agents);
    final List<String> remaining = new ArrayList<>();
    for (JsonNode x : addresses) {
      final Agent agent = kept.get(x.asText());
      if (agent != null && !agent.isOnline()) {
        kept.remove(x.asText());
      } else if (agent != null) {
        remaining.add(x.asText());
      }
    }
    agents = kept;
    log.info("reap {}: remaining {}", addresses, remaining);
    return remaining;
  }

  private static void reply(HttpServletResponse response, int status, Object body) throws IOException
  {
    final byte[] bytes = JSON.writeValueAsBytes(body);
    response.setStatus(status);
    response.setContentType("application/json");
    response.setContentLength(bytes.length);
    response.getOutputStream().write(bytes);
  }
}
