/*
 * Waits until no pods remain for one Imply node type of a cluster's Helm release. Each innerRun
 * resolves the namespace and release name through the Helm utilities and lists pods by node-type
 * and instance labels. It returns true only when that list is empty. While pods remain, it posts a
 * notification with the count and returns false.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Notification;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitPodsDeletedStage extends BaseStage
{
  private final K8sUtilsProvider k8sUtilsProvider;
  /**
   * Node type whose pods must disappear; its camel-cased name is the value of the
   * imply.io/imply_node_type label filter.
   */
  private final ImplyNodeType implyNodeType;

  @JsonCreator
  public OnPremAwaitPodsDeletedStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("implyNodeType") ImplyNodeType implyNodeType
  )
  {
    super(toolbox, clusterId);

    this.k8sUtilsProvider = k8sUtilsProvider;
    this.implyNodeType = implyNodeType;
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

    // Unlike the deployment stage, no service-type filter is applied, so pods of every service
    // type for this node type are counted. Pods in any phase, including ones still terminating,
    // count too.
    final long podCount = client.pods()
                                .inNamespace(namespace)
                                .withLabel("imply.io/imply_node_type", implyNodeType.camelCasedName())
                                .withLabel("app.kubernetes.io/instance", releaseName)
                                .list()
                                .getItems()
                                .stream()
                                .count();

    if (podCount > 0) {
      // One notification per poll that still finds pods, e.g. "[Await 2/5] 4 pods are still
      // running for <node type>".
      toolbox.getNotificationDataManager().insert(
          Notification.of(
              String.format(
                  "[Await %d/%d] %d pods are still running for %s",
                  getInfo().getUpdateState().getCurrentStageNumber(),
                  getInfo().getUpdateState().getTotalStageCount(),
                  podCount,
                  getImplyNodeType().camelCasedName()
              ),
              null,
              Notification.Level.INFO,
              Notification.Source.MANAGER,
              getInfo().getKey()
          )
      );

      return false;
    }

    return true;
  }

  @JsonProperty
  public ImplyNodeType getImplyNodeType()
  {
    return implyNodeType;
  }

  @JsonProperty
  public String getDescription()
  {
    // Example output: "Waiting for [<node type>] pods to be terminated".
    return String.format("Waiting for [%s] pods to be terminated", implyNodeType.camelCasedName());
  }
}
