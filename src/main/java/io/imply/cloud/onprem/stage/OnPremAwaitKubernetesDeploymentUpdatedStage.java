/*
 * Polls the Kubernetes workload that runs one Imply node type of a cluster until its rollout
 * reports complete. Each innerRun resolves the cluster's namespace and Helm release name, then
 * lists the matching labelled workloads: StatefulSets for data node types, Deployments for all
 * others. KubernetesUtils turns each into a ClusterOperationResult. Exactly one match is required,
 * and a FAILED result throws. Any other result is posted as a notification before innerRun reports
 * whether the status is COMPLETE. The optional service type narrows the label selector, which
 * keeps service-specific workloads and the untyped one apart.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.fabric8.kubernetes.api.model.apps.Deployment;
import io.fabric8.kubernetes.api.model.apps.DeploymentList;
import io.fabric8.kubernetes.api.model.apps.StatefulSet;
import io.fabric8.kubernetes.api.model.apps.StatefulSetList;
import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.dsl.FilterWatchListDeletable;
import io.fabric8.kubernetes.client.dsl.RollableScalableResource;
import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.KubernetesUtils;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;

import java.util.List;
import java.util.stream.Collectors;

import org.joda.time.Period;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitKubernetesDeploymentUpdatedStage extends BaseStage
{
  /**
   * Supplies the per-cluster Helm utilities, Kubernetes client and KubernetesUtils used on every
   * poll.
   */
  private final K8sUtilsProvider k8sUtilsProvider;
  private final ImplyNodeType implyNodeType;
  /**
   * Null means the workload without any imply.io/imply_service_type label is awaited; because of
   * NON_NULL it is left out of the JSON when null.
   */
  private final ServiceType serviceType;

  /**
   * Form for the case without a service type; it delegates with a null serviceType, which selects
   * the unlabelled workload.
   */
  public OnPremAwaitKubernetesDeploymentUpdatedStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("implyNodeType") ImplyNodeType implyNodeType
  )
  {
    this(toolbox, k8sUtilsProvider, clusterId, implyNodeType, null);
  }

  @JsonCreator
  public OnPremAwaitKubernetesDeploymentUpdatedStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject K8sUtilsProvider k8sUtilsProvider,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("implyNodeType") ImplyNodeType implyNodeType,
      @JsonProperty("serviceType") ServiceType serviceType
  )
  {
    super(toolbox, clusterId);

    this.k8sUtilsProvider = k8sUtilsProvider;
    this.implyNodeType = implyNodeType;
    this.serviceType = serviceType;
  }

  @Override
  public boolean innerRun()
  {
    final List<ClusterOperationResult> results = getClusterOperationResults();

    // Zero matches and several matches are both errors rather than a reason to keep waiting, e.g.
    // a selector that picks up two workloads throws immediately.
    if (results.size() != 1) {
      throw new ISE(
          "Found [%d] deployments for imply node type [%s], must be exactly 1",
          results.size(),
          getImplyNodeType().camelCasedName()
      );
    }

    final ClusterOperationResult result = results.get(0);

    // A failed rollout aborts the stage by throwing with the status message instead of returning
    // false.
    if (ClusterOperationResult.Status.FAILED.equals(result.getStatus())) {
      throw new RuntimeException(result.getMessage());
    }

    // Posted on every poll, so a stage that waits across many runs produces one notification per
    // run, e.g. "[Await 3/7] <status message>".
    toolbox.getNotificationDataManager().insert(
        Notification.of(
            String.format(
                "[Await %d/%d] %s",
                getInfo().getUpdateState().getCurrentStageNumber(),
                getInfo().getUpdateState().getTotalStageCount(),
                result.getMessage()
            ),
            null,
            Notification.Level.INFO,
            Notification.Source.MANAGER,
            getInfo().getKey()
        )
    );

    // Any status other than COMPLETE and FAILED returns false.
    return ClusterOperationResult.Status.COMPLETE.equals(result.getStatus());
  }

  private List<ClusterOperationResult> getClusterOperationResults()
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    // The namespace and release name are both derived from the cluster and application config; the
    // release name feeds the app.kubernetes.io/instance label filter.
    final String namespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );
    final String releaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(
        cluster,
        toolbox.getApplicationConfig()
    );
    final KubernetesClient client = k8sUtilsProvider.getKubernetesClient(cluster);
    final KubernetesUtils utils = k8sUtilsProvider.getKubernetesUtils(cluster);

    // Data node types are matched against StatefulSets and every other type against Deployments;
    // both branches build the same label selector.
    if (getImplyNodeType().isDataType()) {
      FilterWatchListDeletable<StatefulSet, StatefulSetList, RollableScalableResource<StatefulSet>> statefulset =
          client.apps().statefulSets()
                .inNamespace(namespace)
                .withLabel("imply.io/imply_node_type", getImplyNodeType().camelCasedName())
                .withLabel("app.kubernetes.io/instance", releaseName);
      if (getServiceType() != null) {
        statefulset = statefulset.withLabel("imply.io/imply_service_type", serviceType.getName());
      } else {
        // Without a service type the selector requires the label to be absent, so service-specific
        // StatefulSets sharing the node type and release are not counted toward the single match
        // innerRun requires.
        statefulset = statefulset.withoutLabel("imply.io/imply_service_type");
      }

      return statefulset.list()
                        .getItems()
                        .stream()
                        .map(s -> utils.getStatefulSetStatus(s))
                        .collect(Collectors.toList());
    } else {
      FilterWatchListDeletable<Deployment, DeploymentList, RollableScalableResource<Deployment>> deployment =
          client.apps().deployments()
                .inNamespace(namespace)
                .withLabel("imply.io/imply_node_type", getImplyNodeType().camelCasedName())
                .withLabel("app.kubernetes.io/instance", releaseName);
      if (getServiceType() != null) {
        deployment = deployment.withLabel("imply.io/imply_service_type", serviceType.getName());
      } else {
        // Same absent-label rule as the StatefulSet branch, applied to Deployments.
        deployment = deployment.withoutLabel("imply.io/imply_service_type");
      }

      return deployment.list()
                       .getItems()
                       .stream()
                       .map(d -> utils.getDeploymentStatus(d))
                       .collect(Collectors.toList());
    }
  }

  @JsonProperty
  public ImplyNodeType getImplyNodeType()
  {
    return implyNodeType;
  }

  @JsonProperty
  public ServiceType getServiceType()
  {
    return serviceType;
  }

  @JsonProperty
  public String getDescription()
  {
    // Example: with service type named <svc> the text reads "Waiting for deployment manifests for
    // [<node>/<svc>] to rollout"; with no service type the slash part is dropped.
    return String.format(
        "Waiting for deployment manifests for [%s%s] to rollout",
        getImplyNodeType().camelCasedName(),
        serviceType == null ? "" : String.format("/%s", getServiceType().getName())
    );
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // P3D converts with standard 24-hour days: 3 * 24 * 60 = 4320 minutes.
    return new Period("P3D").toStandardMinutes().getMinutes();
  }
}
