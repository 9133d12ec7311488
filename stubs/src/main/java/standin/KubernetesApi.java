// Stand-in for the Kubernetes API that the manager calls in Kubernetes mode (KubernetesUtils through
// OnPremK8sUtilsProvider's default fabric8 client) and that the helm stand-in (Helm) writes to:
// fabric8's mock API server in CRUD mode with a kubeconfig pointing at it. In place of the workload
// controllers and the kubelets, it keeps a pod (and its volume claims) for each replica of the
// Deployments and StatefulSets in it, and runs each Imply pod on one of the stand-in's agents.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import io.fabric8.kubernetes.api.model.ObjectMeta;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaimBuilder;
import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodBuilder;
import io.fabric8.kubernetes.api.model.PodTemplateSpec;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.server.mock.KubernetesCrudDispatcher;
import io.fabric8.kubernetes.client.server.mock.KubernetesMockServer;
import io.fabric8.mockwebserver.Context;
import okhttp3.mockwebserver.MockWebServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The API server of the stand-in program (--kubeconfig). An Imply pod carries the label
 * imply.io/imply_node_type (master, query, dataTier1, ...) and the env IMPLY_CLUSTER_ID,
 * IMPLY_CONFIG_SERVER_KEY and IMPLY_MANAGER_AGENT_INSTANCE_TYPE; the agent that runs it is tagged
 * with the cluster and node type, as a pod's agent is, and holds the pod's config-server request
 * body, so the manager adds it to the cluster and has it fetch its configuration and become the
 * node. When the pod goes, its agent stops and is no longer listed.
 */
class KubernetesApi
{
  private static final Logger log = LoggerFactory.getLogger(KubernetesApi.class);
  private static final ObjectMapper JSON = new ObjectMapper();
  static final String NODE_TYPE_LABEL = "imply.io/imply_node_type";

  private final KubernetesMockServer server;
  private final KubernetesClient client;
  /**
   * The agent a pod name last ran on, so that a recreated pod comes back on the same address.
   */
  private final Map<String, String> lastAddress = new HashMap<>();

  private KubernetesApi(KubernetesMockServer server)
  {
    this.server = server;
    this.client = server.createClient();
  }

  /**
   * Starts the API on 127.0.0.1:port (0: any free port) and writes a kubeconfig for it.
   */
  static KubernetesApi start(int port, Path kubeconfig) throws IOException
  {
    java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
    final KubernetesMockServer server = new KubernetesMockServer(
        new Context(), new MockWebServer(), new HashMap<>(), new KubernetesCrudDispatcher(), false
    );
    server.init(InetAddress.getByName("127.0.0.1"), port);
    final String url = String.format("http://127.0.0.1:%d", server.getPort());
    if (kubeconfig.getParent() != null) {
      Files.createDirectories(kubeconfig.getParent());
    }
    Files.writeString(kubeconfig, String.join(
        "\n",
        "apiVersion: v1",
        "kind: Config",
        "clusters:",
        "- name: standin",
        "  cluster:",
        "    server: " + url,
        "contexts:",
        "- name: standin",
        "  context:",
        "    cluster: standin",
        "    user: standin",
        "    namespace: default",
        "current-context: standin",
        "users:",
        "- name: standin",
        "  user: {}",
        ""
    ));
    log.info("Kubernetes API at [{}], kubeconfig [{}]", url, kubeconfig);
    return new KubernetesApi(server);
  }

  String getUrl()
  {
    return String.format("http://127.0.0.1:%d", server.getPort());
  }

  void stop()
  {
    client.close();
    server.destroy();
  }

  /**
   * Brings the pods in line with the workloads, then the agents in line with the pods.
   */
  synchronized void sync(Collection<Agent> agents)
  {
    for (Deployment deployment : client.apps().deployments().inAnyNamespace().list().getItems()) {
      ensurePods(deployment.getMetadata(), deployment.getSpec().getReplicas(), deployment.getSpec().getTemplate(), List.of());
    }
    for (StatefulSet statefulSet : client.apps().statefulSets().inAnyNamespace().list().getItems()) {
      ensurePods(
          statefulSet.getMetadata(),
          statefulSet.getSpec().getReplicas(),
          statefulSet.getSpec().getTemplate(),
          statefulSet.getSpec().getVolumeClaimTemplates()
      );
    }

    final Map<String, Pod> pods = client.pods().inAnyNamespace().withLabel(NODE_TYPE_LABEL).list().getItems()
                                        .stream()
                                        .collect(Collectors.toMap(x -> x.getMetadata().getUid(), x -> x));
    for (Agent agent : agents) {
      if (agent.getPod() != null && !pods.containsKey(agent.getPod())) {
        log.info("{}: its pod is gone", agent.getAddress());
        agent.unbind();
      }
    }
    for (Pod pod : pods.values()) {
      if (agents.stream().anyMatch(x -> pod.getMetadata().getUid().equals(x.getPod()))) {
        continue;
      }
      final List<Agent> free = agents.stream().filter(x -> x.getPod() == null).collect(Collectors.toList());
      final Agent agent = free.stream()
                              .filter(x -> x.getAddress().equals(lastAddress.get(pod.getMetadata().getName())))
                              .findFirst()
                              .orElse(free.isEmpty() ? null : free.get(0));
      if (agent == null) {
        log.warn("No free agent for pod [{}]", pod.getMetadata().getName());
        continue;
      }
      bind(agent, pod);
    }
  }

  /**
   * Pods NAME-0 ... NAME-(replicas-1) of a workload, from its template; with their claims
   * CLAIM-POD for a StatefulSet. Pods of a higher ordinal are deleted.
   */
  private void ensurePods(ObjectMeta owner, Integer replicas, PodTemplateSpec template, List<PersistentVolumeClaim> claims)
  {
    final int count = replicas == null ? 1 : replicas;
    final String namespace = owner.getNamespace();
    for (Pod pod : client.pods().inNamespace(namespace).withLabels(template.getMetadata().getLabels()).list().getItems()) {
      final String suffix = pod.getMetadata().getName().substring(Math.min(owner.getName().length(), pod.getMetadata().getName().length()));
      if (pod.getMetadata().getName().startsWith(owner.getName()) && suffix.matches("-\\d+") && Integer.parseInt(suffix.substring(1)) >= count) {
        client.pods().inNamespace(namespace).withName(pod.getMetadata().getName()).delete();
      }
    }
    for (int i = 0; i < count; i++) {
      final String name = String.format("%s-%d", owner.getName(), i);
      if (client.pods().inNamespace(namespace).withName(name).get() != null) {
        continue;
      }
      final PodBuilder pod = new PodBuilder()
          .withNewMetadata()
          .withName(name)
          .withNamespace(namespace)
          .withLabels(template.getMetadata().getLabels())
          .endMetadata()
          .withSpec(template.getSpec())
          .withNewStatus()
          .withPhase("Running")
          .endStatus();
      for (PersistentVolumeClaim claim : claims) {
        final String claimName = String.format("%s-%s", claim.getMetadata().getName(), name);
        if (client.persistentVolumeClaims().inNamespace(namespace).withName(claimName).get() == null) {
          client.persistentVolumeClaims().inNamespace(namespace).resource(
              new PersistentVolumeClaimBuilder(claim)
                  .editMetadata()
                  .withName(claimName)
                  .withNamespace(namespace)
                  .withLabels(template.getMetadata().getLabels())
                  .endMetadata()
                  .withNewStatus()
                  .withPhase("Bound")
                  .endStatus()
                  .build()
          ).create();
        }
        pod.editSpec()
           .addNewVolume()
           .withName(claim.getMetadata().getName())
           .withNewPersistentVolumeClaim()
           .withClaimName(claimName)
           .endPersistentVolumeClaim()
           .endVolume()
           .endSpec();
      }
      client.pods().inNamespace(namespace).resource(pod.build()).create();
      log.info("Created pod [{}]", name);
    }
  }

  /**
   * The agent takes the pod: tagged with its cluster and node type, and holding the request body
   * its node sends to the config server.
   */
  private void bind(Agent agent, Pod pod)
  {
    final Map<String, String> env = new HashMap<>();
    pod.getSpec().getContainers().stream()
       .flatMap(x -> x.getEnv().stream())
       .filter(x -> x.getValue() != null)
       .forEach(x -> env.put(x.getName(), x.getValue()));
    final String nodeType = pod.getMetadata().getLabels().get(NODE_TYPE_LABEL);
    final String clusterId = env.get("IMPLY_CLUSTER_ID");

    final Map<String, Object> tags = new LinkedHashMap<>();
    tags.put("clusterId", clusterId);
    tags.put("nodeTypes", List.of(nodeType));

    final Map<String, Object> body = new LinkedHashMap<>();
    body.put("clusterId", clusterId);
    body.put("instanceType", env.getOrDefault("IMPLY_MANAGER_AGENT_INSTANCE_TYPE", "onprem"));
    body.put("instanceTier", nodeType.startsWith("dataTier") ? Integer.parseInt(nodeType.substring(8)) : 0);
    body.put("instanceId", agent.getHostname());
    body.put("serviceTypes", List.of(nodeType.startsWith("data") ? "data" : nodeType));
    body.put("key", env.get("IMPLY_CONFIG_SERVER_KEY"));
    body.put("privateIpAddresses", List.of(agent.getAddress()));
    body.put("publicIpAddresses", List.of(agent.getAddress()));
    body.put("privateHostnames", List.of(agent.getHostname()));
    body.put("publicHostnames", List.of(agent.getHostname()));
    try {
      agent.bind(pod.getMetadata().getUid(), tags, JSON.writeValueAsString(body));
    }
    catch (IOException e) {
      log.warn("Failed to bind pod [{}] to agent [{}]", pod.getMetadata().getName(), agent.getAddress(), e);
      return;
    }
    lastAddress.put(pod.getMetadata().getName(), agent.getAddress());
    pod.getStatus().setPodIP(agent.getAddress());
    client.pods().inNamespace(pod.getMetadata().getNamespace()).resource(pod).updateStatus();
    log.info("Pod [{}] runs on agent [{}] as {} of cluster [{}]", pod.getMetadata().getName(), agent.getAddress(), nodeType, clusterId);
  }
}
