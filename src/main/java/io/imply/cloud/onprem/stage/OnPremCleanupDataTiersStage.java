/*
 * Removes the StatefulSets of a cluster's Helm release whose node-type label does not name one of
 * the cluster's running tiers. It loads the cluster and uses the per-cluster Helm utilities to
 * derive the release name and namespace. It turns the running tiers into a sorted array of
 * camel-cased names and lists the StatefulSets that match the release label but not those names.
 * It logs what it found, then deletes with the same selector. Every path returns true, so one run
 * finishes the stage.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremCleanupDataTiersStage extends BaseStage
{
  private static final Logger log = Logger.from(OnPremCleanupDataTiersStage.class);

  /**
   * Supplies the per-cluster Kubernetes client and Helm utilities used to build names and to query
   * and delete StatefulSets.
   */
  private final K8sUtilsProvider k8sUtilsProvider;

  /**
   * Jackson injects the toolbox and the provider, so only clusterId is read from JSON.
   */
  @JsonCreator
  public OnPremCleanupDataTiersStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId
  )
  {
    super(toolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
  }


  @Override
  public boolean innerRun()
  {
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    KubernetesClient client = k8sUtilsProvider.getKubernetesClient(cluster);

    // The release name and namespace come from the same cluster and application config, so the
    // query below stays inside this cluster's release.
    String releaseName = k8sUtilsProvider.getHelmUtils(cluster)
                                         .generateReleaseNameForCluster(cluster, toolbox.getApplicationConfig());

    String namespace = k8sUtilsProvider.getHelmUtils(cluster)
                                       .generateNamespaceForCluster(cluster, toolbox.getApplicationConfig());

    // Names of the tiers that should keep their StatefulSets. For example, if the running tiers
    // map to names A and B, a StatefulSet in the release labelled C is selected and later deleted.
    String[] desiredStatefulsetNames = toolbox.getClusterUpdateHelper().getRunningTiers(cluster)
                                              .stream().map(ImplyNodeType::camelCasedName)
                                              .sorted()
                                              .toArray(String[]::new);
    // In a Kubernetes notin selector, objects that lack the node-type label also match, so such
    // StatefulSets in the release are listed here as well.
    List<StatefulSet> removedStatefulsets = client.apps()
                                                  .statefulSets()
                                                  .inNamespace(namespace)
                                                  .withLabel("app.kubernetes.io/instance", releaseName)
                                                  .withLabelNotIn("imply.io/imply_node_type", desiredStatefulsetNames)
                                                  .list()
                                                  .getItems();
    // With nothing to remove, the stage succeeds without sending a delete request.
    if (removedStatefulsets.isEmpty()) {
      log.info("No orphaned statefulsets found to remove.");
      return true;
    }

    log.info(
        "Removing orphaned statefulsets: [%s]",
        removedStatefulsets.stream()
                           .map(statefulSet -> statefulSet.getMetadata().getName())
                           .collect(Collectors.joining(", "))
    );
    // The delete repeats the selector instead of passing the listed objects, so the server removes
    // whatever matches at delete time, which can differ from the logged list.
    client.apps()
          .statefulSets()
          .inNamespace(namespace)
          .withLabel("app.kubernetes.io/instance", releaseName)
          .withLabelNotIn("imply.io/imply_node_type", desiredStatefulsetNames)
          .delete();

    return true;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return "Removing any orphaned data tier statefulsets";
  }
}
