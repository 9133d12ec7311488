package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.api.model.PodList;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.Logger;

import java.util.List;

import org.apache.commons.lang3.Strings;

/**
 * Wait for the provided imply-worker-version to not be running or pending on any Peons
 * that exist within the namespace.
 */
public class OnPremKubernetesAwaitPeonVersionStage extends BaseStage implements OnPremHelpers
{
  /**
   * These task types are handed to the pod query as the types to exclude; subclasses can swap them
   * by overriding getExcludedTaskTypes.
   */
  public static final ImmutableList<String> EXCLUDED_TASK_TYPES = ImmutableList.of(
      "compact",
      "index",
      "index_parallel",
      "index_hadoop",
      "kill",
      "move",
      "archive",
      "restore",
      "single_phase_sub_task",
      "index_sub",
      "partial_index_generate",
      "partial_dimension_cardinality",
      "partial_range_index_generate",
      "partial_dimension_distribution",
      "partial_index_generic_merge",
      "query_controller",
      "query_worker",
      "query_worker_persistent"
  );
  private static final Logger log = Logger.from(OnPremKubernetesAwaitPeonVersionStage.class);
  private final K8sUtilsProvider k8sUtilsProvider;
  /**
   * Serialized as workerVersion; pods labelled with exactly this value never hold the stage open.
   */
  private final String workerVersion;

  @JsonCreator
  public OnPremKubernetesAwaitPeonVersionStage(
      @JacksonInject ManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("workerVersion") String workerVersion
  )
  {
    super(toolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.workerVersion = workerVersion;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    ApplicationConfig applicationConfig = toolbox.getApplicationConfig();

    String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
    PodList peonPods = k8sUtilsProvider.getKubernetesUtils(cluster).getRunningDruidJobPods(
        clusterNamespace,
        workerVersion,
        getExcludedTaskTypes()
    );

    // A pod with no worker_version label yields null, which is not equal, so it still counts if it
    // is Pending or Running. For example, with workerVersion "2", a Running pod labelled "1" is
    // kept and a Running pod labelled "2" is dropped.
    List<String> pods = peonPods.getItems().stream().filter(p -> {
      String version = p.getMetadata().getLabels().get("imply.io/worker_version");
      if (workerVersion.equals(version)) {
        return false;
      }
      // The phase match ignores case. A pod without a status maps to Unknown and is not counted.
      return Strings.CI.equalsAny(getPhase(p), "Pending", "Running");
    }).map(p -> p.getMetadata().getName()).toList();

    log.info("Peons not running latest worker version %s", pods);
    // Returns false while any older-version pod is still pending or running.
    return pods.isEmpty();
  }

  /**
   * Converts the immutable list to the array form the pod query takes.
   */
  protected String[] getExcludedTaskTypes()
  {
    return EXCLUDED_TASK_TYPES.toArray(new String[0]);
  }

  private String getPhase(Pod pod)
  {
    if (pod.getStatus() == null) {
      return "Unknown";
    }

    return pod.getStatus().getPhase();
  }

  @JsonProperty
  public String getWorkerVersion()
  {
    return workerVersion;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Waiting for tasks to complete";
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // 60 * 5 = 300 minutes.
    return 60 * 5;
  }
}
