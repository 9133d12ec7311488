package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.Secret;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.KubernetesManifestUtils;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;

import java.util.ArrayList;
import java.util.List;

/**
 * Delete Imply Kubernetes manifests within the current namespace.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremDeleteKubernetesManifestsStage extends BaseStage
{
  private static final Logger log = Logger.from(OnPremDeleteKubernetesManifestsStage.class);
  private final K8sUtilsProvider k8sUtilsProvider;
  private final KubernetesManifestUtils kubernetesManifestUtils;
  /**
   * Serialized as isTerminalState; it is passed to generateRemovedManifests and also selects the
   * description text.
   */
  private final boolean isTerminalState;

  @JsonCreator
  public OnPremDeleteKubernetesManifestsStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JacksonInject KubernetesManifestUtils kubernetesManifestUtils,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("isTerminalState") boolean isTerminalState
  )
  {
    super(toolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.kubernetesManifestUtils = kubernetesManifestUtils;
    this.isTerminalState = isTerminalState;
  }

  @Override
  public boolean innerRun()
  {
    // lhs is the version being moved away from and rhs the version being moved to; see
    // getClusterPair.
    Pair<Cluster, Cluster> clusterPair = getClusterPair();
    Cluster currentCluster = clusterPair.lhs;
    Cluster desiredCluster = clusterPair.rhs;

    Account account = toolbox.getAccountDataManager().get(desiredCluster.getAccountId());

    // The namespace and client are taken from the desired cluster, while the secret name is
    // derived from the current one.
    String namespace = k8sUtilsProvider.getHelmUtils(desiredCluster)
                                       .generateNamespaceForCluster(desiredCluster, toolbox.getApplicationConfig());
    KubernetesClient client = k8sUtilsProvider.getKubernetesClient(desiredCluster);

    Secret deploymentSecret = client.secrets()
                                    .inNamespace(namespace)
                                    .withName(kubernetesManifestUtils.generateDataPlaneReleaseSecretName(currentCluster))
                                    .get();
    // A missing secret ends the stage as successful, so no manifests are deleted for that version.
    if (deploymentSecret == null) {
      log.warn("Could not find deployment secret for cluster version [%d], skipping deletion.", currentCluster.getVersion());
      return true;
    }

    // The manifests are copied into a new ArrayList so the secret can be appended without changing
    // the collection the utilities returned.
    List<HasMetadata> manifests = new ArrayList<>(
        kubernetesManifestUtils.generateRemovedManifests(deploymentSecret, desiredCluster, account, getIsTerminalState())
    );
    // The secret is deleted in the same request as the manifests it was used to compute.
    manifests.add(deploymentSecret);

    client.resourceList(manifests)
          .inNamespace(namespace)
          .delete();
    return true;
  }

  /**
   * Loads the proposed and deployed versions of the cluster. For a normal update with deployed v3
   * and proposed v4 the result is (v3, v4). On a rollback the pair is swapped to (v4, v3), so the
   * v4 secret is read and manifests are computed against v3.
   */
  private Pair<Cluster, Cluster> getClusterPair()
  {
    Info info = getInfo();
    Cluster proposed = toolbox.getClusterDataManager().getVersionOrNull(getClusterId(), info.getProposedClusterVersion());
    Cluster deployed = toolbox.getClusterDataManager().getVersionOrNull(getClusterId(), info.getDeployedClusterVersion());
    return info.getDesiredState().equals(io.imply.cloud.model.State.CLUSTER_UPDATE_ROLLED_BACK) ? Pair.of(proposed, deployed) : Pair.of(deployed, proposed);
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    // Terminal mode deletes all manifests; otherwise only the removed ones.
    return this.isTerminalState ? "Deleting all manifests" : "Deleting removed manifests";
  }

  @JsonProperty
  public boolean getIsTerminalState()
  {
    return isTerminalState;
  }
}
