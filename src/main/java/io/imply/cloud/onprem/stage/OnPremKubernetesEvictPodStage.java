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
import io.imply.cloud.util.Logger;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Evicts the given pod, or deletes it when deletion is forced.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremKubernetesEvictPodStage extends BaseStage
{
  private static final Logger log = Logger.from(OnPremKubernetesEvictPodStage.class);
  private final String podId;
  /**
   * May be null after deserialization. Callers read it through getForceDeletion, which treats null
   * as false.
   */
  private final Boolean forceDeletion;

  private final K8sUtilsProvider k8sUtilsProvider;

  @JsonCreator
  public OnPremKubernetesEvictPodStage(
      @JacksonInject ManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("podId") String podId,
      @JsonProperty("forceDeletion") Boolean forceDeletion
  )
  {
    super(toolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.podId = podId;
    this.forceDeletion = forceDeletion;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    ApplicationConfig applicationConfig = toolbox.getApplicationConfig();

    String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);

    try {
      // Forced mode deletes the pod directly and skips the eviction call.
      if (getForceDeletion()) {
        k8sUtilsProvider.getKubernetesUtils(cluster).deletePodForNamespace(clusterNamespace, podId);
        return true;
      }

      k8sUtilsProvider.getKubernetesUtils(cluster).evictPodForNamespace(clusterNamespace, podId);
      return true;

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
  public Boolean getForceDeletion()
  {
    // BooleanUtils.isTrue maps null and false to false. The getter therefore never returns null,
    // so NON_NULL still writes the field.
    return BooleanUtils.isTrue(forceDeletion);
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    if (getForceDeletion()) {
      return String.format("Deleting pod %s", podId);
    }
    return String.format("Evicting pod %s", podId);
  }
}
