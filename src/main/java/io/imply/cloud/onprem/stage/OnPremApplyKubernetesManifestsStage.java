/*
 * Applies the generated Kubernetes manifests for one node type, and optionally one service type,
 * of a cluster into the cluster's namespace. innerRun builds every manifest from the cluster and
 * account and filters them, then splits them into workloads (Deployment or StatefulSet) and all
 * other objects. The other objects are applied first with createOrReplace. Workloads are either
 * createOrReplaced directly or, when orphanDeleteDeploymentBeforeApply is set, first deleted with
 * ORPHAN propagation and then created again with retries. The getters expose the settings as JSON
 * properties, and getDescription renders them for display.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.DeletionPropagation;
import io.fabric8.kubernetes.api.model.HasMetadata;
import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.KubernetesManifestUtils;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.core.Response;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremApplyKubernetesManifestsStage extends BaseStage
{
  private static final Logger log = Logger.from(OnPremApplyKubernetesManifestsStage.class);

  private final ImplyNodeType implyNodeType;

  /**
   * Boxed Boolean that innerRun and getDescription unbox directly, so it has to be non-null by the
   * time either is called.
   */
  private final Boolean orphanDeleteDeploymentBeforeApply;

  private final ServiceType serviceType;

  private final K8sUtilsProvider k8sUtilsProvider;
  private final KubernetesManifestUtils kubernetesManifestUtils;

  /**
   * Convenience constructor without a service type; it delegates with a null serviceType, which
   * also drops the service suffix from getDescription.
   */
  public OnPremApplyKubernetesManifestsStage(
      @JacksonInject OnPremManagerToolbox onPremManagerToolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JacksonInject KubernetesManifestUtils kubernetesManifestUtils,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("implyNodeType") ImplyNodeType implyNodeType,
      @JsonProperty("orphanDeleteDeploymentBeforeApply") Boolean orphanDeleteDeploymentBeforeApply
  )
  {
    this(
        onPremManagerToolbox,
        k8sUtilsProvider,
        kubernetesManifestUtils,
        clusterId,
        implyNodeType,
        orphanDeleteDeploymentBeforeApply,
        null
    );
  }

  @JsonCreator
  public OnPremApplyKubernetesManifestsStage(
    @JacksonInject OnPremManagerToolbox onPremManagerToolbox,
    @JacksonInject K8sUtilsProvider k8sUtilsProvider,
    @JacksonInject KubernetesManifestUtils kubernetesManifestUtils,
    @JsonProperty("clusterId") String clusterId,
    @JsonProperty("implyNodeType") ImplyNodeType implyNodeType,
    @JsonProperty("orphanDeleteDeploymentBeforeApply") Boolean orphanDeleteDeploymentBeforeApply,
    @JsonProperty("serviceType") ServiceType serviceType
  )
  {
    super(onPremManagerToolbox, clusterId);
    this.k8sUtilsProvider = k8sUtilsProvider;
    this.kubernetesManifestUtils = kubernetesManifestUtils;
    this.implyNodeType = implyNodeType;
    this.orphanDeleteDeploymentBeforeApply = orphanDeleteDeploymentBeforeApply;
    this.serviceType = serviceType;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = this.toolbox.getClusterDataManager().get(this.getClusterId());
    Account account = this.toolbox.getAccountDataManager().get(cluster.getAccountId());
    KubernetesClient client = this.k8sUtilsProvider.getKubernetesClient(cluster);
    String namespace = this.k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(
        cluster,
        this.toolbox.getApplicationConfig()
    );

    List<HasMetadata> allManifests = this.kubernetesManifestUtils.generateManifests(cluster, account);
    List<HasMetadata> nodeTypeManifests = this.kubernetesManifestUtils.filterManifestsByType(
        allManifests,
        this.implyNodeType,
        this.serviceType
    );

    // Collectors.partitioningBy always produces both the true and false keys, so the two lookups
    // below return lists, possibly empty, rather than null.
    Map<Boolean, List<HasMetadata>> partitioned = nodeTypeManifests.stream()
                                                                   .collect(Collectors.partitioningBy(m -> m
                                                                       instanceof Deployment || m instanceof StatefulSet));

    List<HasMetadata> deploymentManifests = partitioned.get(true);
    List<HasMetadata> nonDeploymentManifests = partitioned.get(false);

    log.info("Applying non-deployment manifests for [%s]", this.implyNodeType);
    // Non-workload objects go in before any workload is deleted or created, and they are applied
    // even when no workload matches the filter.
    client.resourceList(nonDeploymentManifests).inNamespace(namespace).createOrReplace();

    // With no workloads the stage ends here, so the orphan-delete flag has no effect in that case.
    if (deploymentManifests.size() == 0) {
      return true;
    }

    // ORPHAN propagation deletes the Deployment or StatefulSet objects but leaves their dependent
    // objects in place, so the running pods are not removed before the new workloads are created.
    if (this.orphanDeleteDeploymentBeforeApply) {
      log.info("Orphan deleting deployment manifests for [%s]", this.implyNodeType);
      try {
        client.resourceList(deploymentManifests)
              .inNamespace(namespace)
              .withPropagationPolicy(DeletionPropagation.ORPHAN)
              .delete();
      }
      catch (KubernetesClientException e) {
        // A manifest that is not found is treated as already deleted; any other failure is rethrown.
        if (Response.Status.NOT_FOUND.getStatusCode() != e.getCode()) {
          throw e;
        }
        log.warn(
            "Unable to find deployment manifests for [%s] while deleting, assuming the manifest was already deleted.",
            this.implyNodeType
        );
      }
    }

    log.info("Applying deployment manifests for [%s]", this.implyNodeType);

    // After an orphan delete the manifests are created with retries
    if (this.orphanDeleteDeploymentBeforeApply) {
      // A plain create is used after the orphan delete, and it is retried through Retryable.of
      // with the arguments 5, 5, true, because create fails while an object of the same name still
      // exists.
      Retryable.of(
          () -> client.resourceList(deploymentManifests).inNamespace(namespace).create(),
          5,
          5,
          true
      );
    } else {
      // Without the delete step, createOrReplace updates existing workloads in place and creates
      // any that are missing.
      client.resourceList(deploymentManifests).inNamespace(namespace).createOrReplace();
    }

    return true;
  }

  @JsonProperty
  public ImplyNodeType getImplyNodeType()
  {
    return implyNodeType;
  }

  @JsonProperty
  public Boolean getOrphanDeleteDeploymentBeforeApply()
  {
    return orphanDeleteDeploymentBeforeApply;
  }

  @JsonProperty
  public ServiceType getServiceType()
  {
    return serviceType;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    // UNKNOWN always renders "[common]". Otherwise, for example, a node type with service type S
    // and the flag set renders "Applying manifests for [<camelCasedName>/<S name>] after orphan
    // delete".
    if (ImplyNodeType.UNKNOWN.equals(implyNodeType)) {
      return "Applying manifests for [common]";
    } else {
      return String.format(
          "Applying manifests for [%s%s]%s",
          this.implyNodeType.camelCasedName(),
          serviceType == null ? "" : String.format("/%s", this.getServiceType().getName()),
          this.orphanDeleteDeploymentBeforeApply ? " after orphan delete" : ""
      );
    }
  }
}
