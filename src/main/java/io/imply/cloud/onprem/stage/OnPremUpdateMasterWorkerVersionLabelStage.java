/*
 * Marks the cluster's master Kubernetes Deployments with a worker version label so that they roll
 * out again. innerRun loads the cluster and uses the injected provider to get a Kubernetes client
 * and the Helm namespace and release name. It then selects the master Deployments of that release,
 * narrowed to overlord ones when master pod splitting is on. Each match is edited so that both the
 * Deployment and its pod template carry the label. clusterId and workerVersion come from JSON, and
 * the getter writes workerVersion back out so the stage can be stored and rebuilt.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentBuilder;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.imply.cloud.FeatureFlags;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremUpdateMasterWorkerVersionLabelStage extends BaseStage
{
  /**
   * Injected rather than serialized, and consulted twice per run, for the client and for the Helm
   * naming helpers.
   */
  private final K8sUtilsProvider k8sUtilsProvider;

  /**
   * Used as the value of the imply.io/worker_version label; addToLabels puts it into the label
   * map, so an existing value under that key is replaced.
   */
  private final String workerVersion;

  @JsonCreator
  public OnPremUpdateMasterWorkerVersionLabelStage(
      @JacksonInject OnPremManagerToolbox toolbox,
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
  public boolean innerRun() throws Exception
  {
    // The cluster record drives the client choice, the namespace, the release name and the feature
    // flag checks below.
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    KubernetesClient client = k8sUtilsProvider.getKubernetesClient(cluster);
    String namespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );
    String releaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );

    // The selector only fetches when list() is called; each chained withLabel adds a requirement,
    // so a Deployment must carry both the master node type and this release's instance label.
    FilterWatchListDeletable<Deployment, DeploymentList, RollableScalableResource<Deployment>> workerLabelDeployments =
        client.apps()
              .deployments()
              .inNamespace(namespace)
              .withLabel("imply.io/imply_node_type", ImplyNodeType.MASTER.camelCasedName())
              .withLabel("app.kubernetes.io/instance", releaseName);

    // Only select to update overlord when using master pod splitting
    if (FeatureFlag.enabledForCluster(
        cluster,
        FeatureFlags.IMMUTABLE_CONTAINERS,
        toolbox.getRefreshableConstants()
    ) && FeatureFlag.enabledForCluster(
        cluster,
        FeatureFlags.SINGLE_SERVICE_MASTER_PODS,
        toolbox.getRefreshableConstants()
    )) {
      // Adding the service type label keeps only overlord Deployments; if either flag is off,
      // every master Deployment of the release is updated.
      workerLabelDeployments = workerLabelDeployments
          .withLabel("imply.io/imply_service_type", ServiceType.OVERLORD.getName());
    }
    // The list is read once and each item is then edited by name, so Deployments created between
    // the list and the edits are skipped; an empty list changes nothing and the stage still
    // succeeds.
    workerLabelDeployments.list().getItems()
                       .stream()
                       .forEach(deployment ->
                                    client
                                        .apps()
                                        .deployments()
                                        .inNamespace(namespace)
                                        .withName(deployment.getMetadata().getName())
                                        // Add label to the pod template spec too, to ensure a rolling upgrade
                                        .edit(d -> new DeploymentBuilder(d)
                                            .editMetadata()
                                            .addToLabels("imply.io/worker_version", workerVersion)
                                            .endMetadata()
                                            .editSpec()
                                            .editTemplate()
                                            .editMetadata()
                                            .addToLabels("imply.io/worker_version", workerVersion)
                                            .endMetadata()
                                            .endTemplate()
                                            .endSpec()
                                            .build()));
    // Success does not depend on how many Deployments matched; client failures surface as
    // exceptions instead.
    return true;
  }

  @JsonProperty
  public String getWorkerVersion()
  {
    return workerVersion;
  }

  @JsonProperty
  public String getDescription()
  {
    return "Updating worker version";
  }
}
