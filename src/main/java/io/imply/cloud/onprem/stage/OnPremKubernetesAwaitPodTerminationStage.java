package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.client.KubernetesClientException;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.Logger;

/**
 * Wait for the provided pod to be fully terminated on the host cluster
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremKubernetesAwaitPodTerminationStage extends BaseStage implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremKubernetesAwaitPodTerminationStage.class);
  /**
   * Serialized as podId; names the pod watched within the cluster namespace.
   */
  private final String podId;
  private final K8sUtilsProvider k8sUtilsProvider;

  @JsonCreator
  public OnPremKubernetesAwaitPodTerminationStage(
      @JacksonInject ManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("podId") String podId
  )
  {
    super(toolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.podId = podId;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    ApplicationConfig applicationConfig = toolbox.getApplicationConfig();

    String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster)
                                              .generateNamespaceForCluster(cluster, applicationConfig);

    try {
      // The result is negated: true means the pod is no longer reported as terminating.
      return !k8sUtilsProvider.getKubernetesUtils(cluster).isPodTerminatingInNamespace(clusterNamespace, podId);
    }
    catch (KubernetesClientException e) {
      log.warn(e, "Unable to evict pod [%s] in cluster [%s], operation will be retried", podId, getClusterId());
      return false;
    }
  }

  @JsonProperty
  public String getPodId()
  {
    return podId;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return String.format("Awaiting termination for pod %s", podId);
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // 60 * 10 = 600 minutes.
    return 60 * 10;
  }
}
