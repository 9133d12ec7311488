// Stand-in for the helm command that onprem/util/HelmUtils runs through ExecUtils in Kubernetes mode
// (status, install, upgrade [--install], uninstall, template, get manifest), run by the script
// stubs/bin/helm. Its "chart" renders the release's workloads from the values OnPremKubernetesConfiguratorManager
// writes, into the Kubernetes API of the kubeconfig (KubernetesApi in the stand-in program).
package standin;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import io.fabric8.kubernetes.api.model.EnvVar;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.PersistentVolumeClaim;
import io.fabric8.kubernetes.api.model.PodTemplateSpec;
import io.fabric8.kubernetes.api.model.PodTemplateSpecBuilder;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.api.model.SecretBuilder;
import io.fabric8.kubernetes.api.model.ServiceBuilder;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentStatusBuilder;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetBuilder;
import io.fabric8.kubernetes.api.model.apps.StatefulSetStatusBuilder;
import io.fabric8.kubernetes.client.Config;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.fabric8.kubernetes.client.utils.Serialization;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * helm [--kube-context C] [--kubeconfig P] COMMAND ... as HelmUtils calls it. A release is kept as
 * Helm 3 keeps it, in a Secret "sh.helm.release.v1.RELEASE.vN" (labels owner=helm, name=RELEASE)
 * holding the manifest. The chart: a Deployment RELEASE-imply-master and RELEASE-imply-query (with
 * a Service), a StatefulSet RELEASE-imply-data, -two, -three, -N for data tiers 1, 2, 3 and N > 3,
 * each for a node type whose values have a replicaCount above 0, with their ready status; the
 * stand-in API makes their pods. Exit code 0 on success, 1 with a message otherwise.
 */
public class Helm
{
  private static final ObjectMapper YAML = new ObjectMapper(new YAMLFactory());
  private static final String INSTANCE = "app.kubernetes.io/instance";
  private static final String NAME = "app.kubernetes.io/name";

  public static void main(String[] argv) throws Exception
  {
    final List<String> args = new ArrayList<>();
    final Map<String, String> flags = new HashMap<>();
    for (int i = 0; i < argv.length; i++) {
      // Each value flag keeps only its last value, so a repeated -f/--values file replaces the
      // earlier one instead of being merged as Helm merges several values files. Flags not in this
      // list, such as --namespace or --set, are stored as "true" and their argument becomes a
      // positional arg, while Helm applies them.
      if (List.of("--kube-context", "--kubeconfig", "-n", "-f", "--values", "--release-name").contains(argv[i])) {
        flags.put(argv[i].equals("--values") ? "-f" : argv[i], argv[++i]);
      } else if (argv[i].startsWith("--")) {
        flags.put(argv[i], "true");
      } else {
        args.add(argv[i]);
      }
    }
    // --kube-context is only read together with --kubeconfig. Without --kubeconfig the current
    // context is used even when --kube-context is given, unlike Helm, which switches to that
    // context.
    final Config config = flags.containsKey("--kubeconfig")
                          ? Config.fromKubeconfig(flags.get("--kube-context"), Files.readString(Paths.get(flags.get("--kubeconfig"))), null)
                          : Config.autoConfigure(null);
    final String namespace = flags.getOrDefault("-n", "default");
    int exit;
    try (KubernetesClient client = new KubernetesClientBuilder().withConfig(config).build()) {
      exit = new Helm(client, namespace).run(args, flags);
    }
    System.exit(exit);
  }

  private final KubernetesClient client;
  private final String namespace;

  private Helm(KubernetesClient client, String namespace)
  {
    this.client = client;
    this.namespace = namespace;
  }

  private int run(List<String> args, Map<String, String> flags) throws Exception
  {
    final String command = args.isEmpty() ? "" : args.get(0);
    final String release = "template".equals(command) ? flags.get("--release-name") : args.size() > 1 ? args.get(args.size() > 2 && "get".equals(command) ? 2 : 1) : null;
    final Secret stored = release == null ? null : getRelease(release);
    switch (command) {
      case "status":
        if (stored == null) {
          return fail("Error: release: not found");
        }
        System.out.printf("NAME: %s%nNAMESPACE: %s%nSTATUS: deployed%nREVISION: %s%n", release, namespace, stored.getMetadata().getLabels().get("version"));
        return 0;
      case "install":
      case "upgrade":
        if ("install".equals(command) && stored != null) {
          return fail("Error: INSTALLATION FAILED: cannot re-use a name that is still in use");
        }
        if ("upgrade".equals(command) && stored == null && !flags.containsKey("--install")) {
          return fail(String.format("Error: UPGRADE FAILED: \"%s\" has no deployed releases", release));
        }
        final List<HasMetadata> objects = render(release, values(flags));
        // Besides creating the objects, apply writes a ready status on each workload. Helm never
        // writes workload status; the cluster's controllers set it.
        apply(release, objects);
        final int revision = stored == null ? 1 : Integer.parseInt(stored.getMetadata().getLabels().get("version")) + 1;
        // The previous revision's Secret is deleted, so only one revision is kept. Helm keeps the
        // release history and relabels older revisions as superseded.
        if (stored != null) {
          client.secrets().inNamespace(namespace).resource(stored).delete();
        }
        client.secrets().inNamespace(namespace).resource(
            new SecretBuilder()
                .withNewMetadata()
                .withName(String.format("sh.helm.release.v1.%s.v%d", release, revision))
                .addToLabels(Map.of("owner", "helm", "name", release, "status", "deployed", "version", String.valueOf(revision)))
                .endMetadata()
                .addToData("release", Base64.getEncoder().encodeToString(manifest(objects).getBytes(StandardCharsets.UTF_8)))
                .build()
        ).create();
        System.out.printf("Release \"%s\" has been %s. REVISION: %d%n", release, stored == null ? "installed" : "upgraded", revision);
        return 0;
      case "uninstall":
        if (stored == null) {
          return fail(String.format("Error: uninstall: Release not loaded: %s: release: not found", release));
        }
        deleteExcept(release, List.of());
        // Pods are deleted here directly; Helm deletes only the chart's objects and leaves pods to
        // the cluster's garbage collection.
        client.pods().inNamespace(namespace).withLabel(INSTANCE, release).delete();
        client.secrets().inNamespace(namespace).resource(stored).delete();
        System.out.printf("release \"%s\" uninstalled%n", release);
        return 0;
      case "template":
        System.out.print(manifest(render(release, values(flags))));
        return 0;
      case "get":
        if (stored == null) {
          return fail("Error: release: not found");
        }
        // Every get subcommand prints the manifest, so get values or get all print the same text,
        // unlike Helm.
        System.out.print(new String(Base64.getDecoder().decode(stored.getData().get("release")), StandardCharsets.UTF_8));
        return 0;
      default:
        return fail(String.format("Error: unknown command \"%s\" for \"helm\" (stand-in)", command));
    }
  }

  private static int fail(String message)
  {
    // Errors go to standard output, while Helm writes them to standard error.
    System.out.println(message);
    return 1;
  }

  private Secret getRelease(String release)
  {
    return client.secrets().inNamespace(namespace).withLabels(Map.of("owner", "helm", "name", release)).list().getItems()
                 .stream().findFirst().orElse(null);
  }

  private static JsonNode values(Map<String, String> flags) throws Exception
  {
    return flags.containsKey("-f") ? YAML.readTree(Paths.get(flags.get("-f")).toFile()) : YAML.createObjectNode();
  }

  private static String manifest(List<HasMetadata> objects)
  {
    return objects.stream().map(Serialization::asYaml).collect(Collectors.joining());
  }

  /**
   * The chart: the release's workloads from the values of each node type.
   */
  private List<HasMetadata> render(String release, JsonNode values)
  {
    final List<HasMetadata> objects = new ArrayList<>();
    final Map<String, JsonNode> nodeTypes = new LinkedHashMap<>();
    List.of("master", "query", "dataTier1", "dataTier2", "dataTier3").forEach(x -> nodeTypes.put(x, values.path(x)));
    for (int i = 0; i < values.path("additionalDataTiers").size(); i++) {
      nodeTypes.put("dataTier" + (i + 4), values.path("additionalDataTiers").get(i));
    }
    final String clusterId = values.path("agents").path("clusterName").asText(release);
    nodeTypes.forEach((nodeType, node) -> {
      final int replicas = node.path("replicaCount").asInt(0);
      if (replicas <= 0) {
        return;
      }
      final boolean data = nodeType.startsWith("dataTier");
      final int tier = data ? Integer.parseInt(nodeType.substring(8)) : 0;
      final String name = data
                          ? release + "-imply-data" + (tier == 1 ? "" : tier == 2 ? "-two" : tier == 3 ? "-three" : "-" + tier)
                          : release + "-imply-" + nodeType;
      final Map<String, String> labels = Map.of(INSTANCE, release, NAME, data ? "imply-data" : "imply-" + nodeType, KubernetesApi.NODE_TYPE_LABEL, nodeType);
      final List<EnvVar> env = new ArrayList<>();
      env.add(new EnvVar("IMPLY_CLUSTER_ID", clusterId, null));
      node.path("extraEnv").forEach(x -> env.add(new EnvVar(x.path("name").asText(), x.path("value").asText(), null)));
      final PodTemplateSpec template = new PodTemplateSpecBuilder()
          .withNewMetadata().withLabels(labels).endMetadata()
          .withNewSpec()
          .withNodeSelector(YAML.convertValue(node.path("nodeSelector"), new TypeReference<Map<String, String>>() {}))
          .addNewContainer().withName("imply").withImage("imply-agent").withEnv(env).endContainer()
          .endSpec()
          .build();
      if (data) {
        final List<PersistentVolumeClaim> claims = new ArrayList<>();
        node.path("extraVolumeClaimTemplates").forEach(x -> claims.add(YAML.convertValue(x, PersistentVolumeClaim.class)));
        objects.add(new StatefulSetBuilder()
                        .withNewMetadata().withName(name).withNamespace(namespace).withLabels(labels).endMetadata()
                        .withNewSpec()
                        .withReplicas(replicas)
                        .withServiceName(name)
                        .withNewSelector().withMatchLabels(labels).endSelector()
                        .withTemplate(template)
                        .withVolumeClaimTemplates(claims)
                        .withNewUpdateStrategy().withType("RollingUpdate").withNewRollingUpdate().withPartition(0).endRollingUpdate().endUpdateStrategy()
                        .endSpec()
                        .build());
      } else {
        objects.add(new DeploymentBuilder()
                        .withNewMetadata().withName(name).withNamespace(namespace).withLabels(labels).endMetadata()
                        .withNewSpec()
                        .withReplicas(replicas)
                        .withNewSelector().withMatchLabels(labels).endSelector()
                        .withTemplate(template)
                        .endSpec()
                        .build());
      }
      if ("query".equals(nodeType)) {
        objects.add(new ServiceBuilder()
                        .withNewMetadata().withName(name).withNamespace(namespace).withLabels(labels).endMetadata()
                        .withNewSpec().withSelector(labels).addNewPort().withName("router").withPort(8888).endPort().endSpec()
                        .build());
      }
    });
    return objects;
  }

  /**
   * Creates or updates each object, with a ready status for its new generation, and deletes the
   * release's workloads and services that are no longer rendered.
   */
  private void apply(String release, List<HasMetadata> objects)
  {
    deleteExcept(release, objects.stream().map(x -> x.getKind() + "/" + x.getMetadata().getName()).collect(Collectors.toList()));
    for (HasMetadata object : objects) {
      final HasMetadata existing = client.resource(object).get();
      final HasMetadata applied;
      if (existing == null) {
        applied = client.resource(object).create();
      } else {
        object.getMetadata().setResourceVersion(existing.getMetadata().getResourceVersion());
        object.getMetadata().setAnnotations(existing.getMetadata().getAnnotations());
        applied = client.resource(object).update();
      }
      final long generation = applied.getMetadata().getGeneration() == null ? 1 : applied.getMetadata().getGeneration();
      if (applied instanceof Deployment) {
        final Deployment deployment = (Deployment) applied;
        final int replicas = deployment.getSpec().getReplicas();
        deployment.setStatus(new DeploymentStatusBuilder()
                                 .withObservedGeneration(generation)
                                 .withReplicas(replicas).withUpdatedReplicas(replicas).withReadyReplicas(replicas).withAvailableReplicas(replicas)
                                 .addNewCondition().withType("Progressing").withStatus("True").withReason("NewReplicaSetAvailable").endCondition()
                                 .addNewCondition().withType("Available").withStatus("True").endCondition()
                                 .build());
        client.apps().deployments().resource(deployment).updateStatus();
      } else if (applied instanceof StatefulSet) {
        final StatefulSet statefulSet = (StatefulSet) applied;
        final int replicas = statefulSet.getSpec().getReplicas();
        final String revision = String.format("%s-%d", statefulSet.getMetadata().getName(), generation);
        statefulSet.setStatus(new StatefulSetStatusBuilder()
                                  .withObservedGeneration(generation)
                                  .withReplicas(replicas).withReadyReplicas(replicas).withCurrentReplicas(replicas).withUpdatedReplicas(replicas)
                                  .withCurrentRevision(revision).withUpdateRevision(revision)
                                  .build());
        client.apps().statefulSets().resource(statefulSet).updateStatus();
      }
    }
  }

  /**
   * Deletes the release's Deployments, StatefulSets and Services not named in keep (KIND/NAME),
   * except those annotated helm.sh/resource-policy=keep.
   */
  private void deleteExcept(String release, List<String> keep)
  {
    final List<HasMetadata> objects = new ArrayList<>();
    objects.addAll(client.apps().deployments().inNamespace(namespace).withLabel(INSTANCE, release).list().getItems());
    objects.addAll(client.apps().statefulSets().inNamespace(namespace).withLabel(INSTANCE, release).list().getItems());
    objects.addAll(client.services().inNamespace(namespace).withLabel(INSTANCE, release).list().getItems());
    for (HasMetadata object : objects) {
      final Map<String, String> annotations = object.getMetadata().getAnnotations();
      if (!keep.contains(object.getKind() + "/" + object.getMetadata().getName())
          && (annotations == null || !"keep".equals(annotations.get("helm.sh/resource-policy")))) {
        client.resource(object).delete();
      }
    }
  }
}
