/*
 * Waits until exactly the desired number of pods of one Imply node type in a cluster's Helm
 * release are running with all containers ready. innerRun resolves the namespace and release name
 * and lists pods by node-type and instance labels. It then filters the pods by phase and container
 * readiness and compares the resulting count with desiredReplicaCount.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.ContainerStatus;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitPodsReadyStage extends BaseStage
{
  private final K8sUtilsProvider k8sUtilsProvider;
  private final ImplyNodeType implyNodeType;
  /**
   * Exact target, not a minimum: innerRun only returns true when the ready count equals it.
   */
  private final Integer desiredReplicaCount;

  /**
   * Compared case-insensitively against each pod's status phase.
   */
  private static final String RUNNING_PHASE = "Running";

  @JsonCreator
  public OnPremAwaitPodsReadyStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("implyNodeType") ImplyNodeType implyNodeType,
      @JsonProperty("desiredReplicaCount") Integer desiredReplicaCount
  )
  {
    super(toolbox, clusterId);

    this.k8sUtilsProvider = k8sUtilsProvider;
    this.implyNodeType = implyNodeType;
    this.desiredReplicaCount = desiredReplicaCount;
  }

  @Override
  public boolean innerRun()
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    final String namespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );
    final String releaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );
    final KubernetesClient client = k8sUtilsProvider.getKubernetesClient(cluster);

    // Count the running pods whose containers are all ready
    final long podCount = client.pods()
                                .inNamespace(namespace)
                                .withLabel("imply.io/imply_node_type", implyNodeType.camelCasedName())
                                .withLabel("app.kubernetes.io/instance", releaseName)
                                .list()
                                .getItems()
                                .stream()
                                .filter(p -> RUNNING_PHASE.equalsIgnoreCase(p.getStatus().getPhase()))
                                .filter(p -> p.getStatus()
                                              .getContainerStatuses()
                                              .stream()
                                              .allMatch(ContainerStatus::getReady))
                                .count();

    // The Integer is unboxed and widened to long for an exact match; with a desired 3, both 4
    // ready pods and 2 ready pods return false.
    return podCount == desiredReplicaCount;
  }

  @JsonProperty
  public ImplyNodeType getImplyNodeType()
  {
    return implyNodeType;
  }

  @JsonProperty
  public Integer getDesiredReplicaCount()
  {
    return desiredReplicaCount;
  }

  @JsonProperty
  public String getDescription()
  {
    // Example output: "Waiting for [3] [<node type>] pods to be ready".
    return String.format("Waiting for [%d] [%s] pods to be ready", desiredReplicaCount, implyNodeType.camelCasedName());
  }
}
