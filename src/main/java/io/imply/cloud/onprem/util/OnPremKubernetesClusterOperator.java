/*
 * Drives a cluster's lifecycle on Kubernetes by installing, upgrading and deleting one Helm
 * release per cluster. Each release name and namespace is derived from the cluster through
 * HelmUtils. The mutating calls only start the work and return PENDING. The caller then polls
 * getClusterOperationStatus with the current state, which checks the Helm release, then
 * deployments, then statefulsets, or counts the remaining pods for a delete. Any exception is
 * turned into a FAILED or PENDING result, never thrown back to the caller.
 */
package io.imply.cloud.onprem.util;

import com.google.inject.Inject;

import io.fabric8.kubernetes.api.model.Pod;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperationResult.Status;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.State;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.onprem.util.ExecUtils.ExecResult;
import io.imply.cloud.util.Logger;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.TimeoutException;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor(onConstructor_ = @Inject)
public class OnPremKubernetesClusterOperator implements ClusterOperator
{
  private static final Logger log = Logger.from(OnPremKubernetesClusterOperator.class);

  private final K8sUtilsProvider k8sUtilsProvider;
  private final ApplicationConfig applicationConfig;
  private final ConfiguratorManager configuratorManager;

  private final OnPremKubernetesManagerConfig onPremKubernetesManagerConfig;

  @Override
  public ClusterOperationResult createCluster(Cluster cluster, Account account)
  {
    try {
      // The namespace is worked out before the install so the namespace hook can prepare it; in
      // this class the hook does nothing.
      String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
      maybeCreateOrUpdateNamespace(clusterNamespace, account.getAccountId(), cluster.getClusterId());

      // The release name, namespace, value overrides and chart location all come from the cluster
      // and config, so a later upgrade or delete derives the same release and namespace again.
      k8sUtilsProvider.getHelmUtils(cluster).installHelmChart(
          k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
          k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig),
          configuratorManager.generateClusterHelmValueOverrides(cluster, account),
          onPremKubernetesManagerConfig.getHelmChartLocation()
      );
    }
    catch (Exception e) {
      log.error(e, "Failed to create cluster [%s].", cluster.getClusterId());
      // Any failure, including one from the namespace hook or from building the value overrides,
      // becomes FAILED carrying the exception message, which may be null.
      return new ClusterOperationResult(Status.FAILED, e.getMessage());
    }

    // PENDING because Helm has only accepted the chart; completion is found later by polling
    // getClusterOperationStatus.
    return new ClusterOperationResult(ClusterOperationResult.Status.PENDING, "cluster helm chart was just installed");
  }

  @Override
  public ClusterOperationResult updateCluster(Cluster cluster, Account account)
  {
    try {
      String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
      maybeCreateOrUpdateNamespace(clusterNamespace, account.getAccountId(), cluster.getClusterId());

      // Same sequence as createCluster, but it upgrades the existing release in place.
      k8sUtilsProvider.getHelmUtils(cluster).upgradeHelmChart(
          k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
          k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig),
          configuratorManager.generateClusterHelmValueOverrides(cluster, account),
          onPremKubernetesManagerConfig.getHelmChartLocation()
      );
    }
    catch (Exception e) {
      log.warn(e, "Failed to update cluster [%s].", cluster.getClusterId());
      return new ClusterOperationResult(ClusterOperationResult.Status.FAILED, e.getMessage());
    }

    return new ClusterOperationResult(ClusterOperationResult.Status.PENDING, "cluster helm chart was just upgraded");
  }

  @Override
  public ClusterOperationResult deleteCluster(Cluster cluster)
  {
    try {
      // The chart is removed first, then the PVCs. Errors from the PVC deletion call itself are
      // swallowed inside maybeDeletePVCs, so only the chart deletion or the name lookups can make
      // this return FAILED.
      k8sUtilsProvider.getHelmUtils(cluster).deleteHelmChart(
          k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
          k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig)
      );

      // delete the pvcs only if the cluster is being removed
      maybeDeletePVCs(cluster);
    }
    catch (Exception e) {
      log.warn(e, "Failed to delete cluster [%s].", cluster.getClusterId());
      return new ClusterOperationResult(ClusterOperationResult.Status.FAILED, e.getMessage());
    }

    return new ClusterOperationResult(ClusterOperationResult.Status.PENDING, "cluster helm chart was just deleted");
  }

  @Override
  public ClusterOperationResult getClusterOperationStatus(Cluster cluster, State currentState)
  {
    try {
      // CREATING, UPDATING and rolling-update states share the resource readiness check, and
      // DELETING counts the pods that remain. Any other state is FAILED. A null state makes the
      // switch throw NullPointerException, which the catch below turns into FAILED.
      switch (currentState) {
        case CREATING_CLUSTER_STACK:
        case UPDATING_CLUSTER_STACK:
        case CLUSTER_ROLLING_UPDATE_IN_PROGRESS:
          return getClusterCreateOrUpdateOperationStatus(cluster);
        case DELETING_CLUSTER_STACK:
          return getClusterDeleteOperationStatus(cluster);
        default:
          return new ClusterOperationResult(Status.FAILED, "unexpected state");
      }
    }
    catch (Exception e) {
      log.error(e, "Failed to get cluster status [%s].", cluster.getClusterId());
      return new ClusterOperationResult(ClusterOperationResult.Status.FAILED, e.getMessage());
    }
  }

  /**
   * Protected hook called before install and upgrade with the namespace and ids, so a subclass can
   * create or label the namespace.
   */
  protected void maybeCreateOrUpdateNamespace(String namespace, String accountId, String clusterId)
  {
    // No-op by default; subclasses may manage the namespace
  }

  @SuppressWarnings("ConstantConditions")
  private void maybeDeletePVCs(Cluster cluster)
  {

    // PVCs are removed only in Kubernetes mode when the app is neither SaaS nor IOW; otherwise the
    // volumes stay after the chart is gone.
    if (!applicationConfig.isKubernetesMode() || applicationConfig.isSaaS() || applicationConfig.isIOW()) {
      return;
    }

    String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
    String clusterReleaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig);

    try {
      // A PVC deletion failure is logged as a warning only, so the delete operation still reports
      // PENDING.
      k8sUtilsProvider.getKubernetesUtils(cluster).deletePVCsForRelease(clusterNamespace, clusterReleaseName);
    }
    catch (Exception e) {
      log.warn("Failed to delete PVCs for cluster [%s], message: '%s'", cluster.getClusterId(), e.getMessage());
    }
  }

  private ClusterOperationResult getClusterCreateOrUpdateOperationStatus(Cluster cluster)
  {
    try {
      // The name derivations and both utils lookups sit inside the try, so their failures are
      // classified by the catches below.
      final String clusterReleaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig);
      final String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
      final KubernetesUtils kubernetesUtils = k8sUtilsProvider.getKubernetesUtils(cluster);
      final HelmUtils helmUtils = k8sUtilsProvider.getHelmUtils(cluster);

      // always first check the state of the helm chart installation
      ExecResult execResult = helmUtils.checkReleaseExists(clusterReleaseName, clusterNamespace);
      // A non-zero exit from the Helm release check means the release cannot be read, so the
      // status is FAILED with Helm's output attached.
      if (0 != execResult.getExitValue()) {
        log.warn(String.format("Error when retrieving info for helm chart release [%s] found for cluster [%s] (clusterId: [%s]). %s",
                                clusterReleaseName, cluster.getName(), cluster.getClusterId(), execResult.getOutput()));
        return new ClusterOperationResult(
            Status.FAILED,
            String.format(
                "Error when retrieving info for helm chart release [%s] found for cluster [%s] (clusterId: [%s]). %s",
                clusterReleaseName, cluster.getName(), cluster.getClusterId(), execResult.getOutput())
        );
      }

      // next check the state of the resources

      ClusterOperationResult deploymentsResult = kubernetesUtils.getDeploymentsStatus(clusterReleaseName, clusterNamespace);
      // Deployments are checked before statefulsets, and the first result that is not COMPLETE is
      // returned unchanged, whether PENDING or FAILED.
      if (!Status.COMPLETE.equals(deploymentsResult.getStatus())) {
        return deploymentsResult;
      }

      ClusterOperationResult statefulsetsResult = getStatefulSetStatus(kubernetesUtils, cluster, clusterReleaseName, clusterNamespace);
      if (!Status.COMPLETE.equals(statefulsetsResult.getStatus())) {
        return statefulsetsResult;
      }
    }
    catch (KubernetesClientException e) {
      log.warn(e, "Failure occurred while checking status of cluster [%s]. %s", cluster.getClusterId(), e.getMessage());
      // Kubernetes API errors are treated as transient, so polling continues.
      return new ClusterOperationResult(ClusterOperationResult.Status.PENDING, e.getMessage());
    }
    catch (IOException | TimeoutException e) {
      log.warn(e, "Failure occurred while checking status of cluster [%s]. %s", cluster.getClusterId(), e.getMessage());
      // I/O and timeout errors from the Helm check end the operation as FAILED.
      return new ClusterOperationResult(Status.FAILED, e.getMessage());
    }
    catch (NullPointerException e) {
      // status not available yet, keep waiting
      log.warn(e, "Failed to get cluster state [%s].", cluster.getClusterId());
      // A NullPointerException is read as status fields not yet filled in by Kubernetes, so
      // polling continues.
      return new ClusterOperationResult(Status.PENDING, "Waiting for status");
    }

    // Reached only when the release exists and both deployments and statefulsets report COMPLETE.
    return new ClusterOperationResult(Status.COMPLETE, "Operation Complete");
  }

  private ClusterOperationResult getClusterDeleteOperationStatus(Cluster cluster)
  {
    try {
      // Only Kubernetes client errors are mapped to PENDING here; anything else reaches the catch
      // in getClusterOperationStatus and becomes FAILED.
      return getClusterPodsDeleteOperationStatus(cluster);
    }
    catch (KubernetesClientException e) {
      log.warn(e, "Failure occurred while checking status of cluster [%s]. %s", cluster.getClusterId(), e.getMessage());
      return new ClusterOperationResult(ClusterOperationResult.Status.PENDING, e.getMessage());
    }
  }

  private ClusterOperationResult getClusterPodsDeleteOperationStatus(Cluster cluster)
  {
    // Lists the pods still present for the cluster's release in its namespace.
    List<Pod> pods = k8sUtilsProvider.getKubernetesUtils(cluster).getPodsOfClusterRelease(
        k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig),
        k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig)
    );

    // failed pods are not counted as remaining
    long remainingPodCount = pods
        .stream()
        .filter(pod -> pod.getStatus() != null)
        .filter(pod -> {
          // Pods with no status and pods in phase Failed are dropped from the count. For example,
          // 3 pods where one is Failed and one has no status give a count of 1, which yields
          // PENDING with "[1] pod still exists".
          if ("Failed".equalsIgnoreCase(pod.getStatus().getPhase())) {
            log.warn("pod [%s] in failed state. %s.",
                     pod.getMetadata().getName(),
                     pod.getStatus().toString()
            );
            return false;
          } else {
            return true;
          }
        }).count()
    ;

    // An empty pod list also yields COMPLETE.
    if (remainingPodCount == 0) {
      return new ClusterOperationResult(Status.COMPLETE, "pods deleted");
    } else {
      return new ClusterOperationResult(
          Status.PENDING,
          String.format(
              "[%d] pod%s still exists",
              remainingPodCount,
              remainingPodCount > 1 ? "s" : ""
          )
      );
    }
  }

  /**
   * Protected so a subclass can change the statefulset check. The flag is true only when the
   * instance counts of all data tiers add up to 0; tiers of 2 and 1 sum to 3 and give false, and a
   * cluster with no data tiers gives true.
   */
  protected ClusterOperationResult getStatefulSetStatus(KubernetesUtils kubernetesUtils, Cluster cluster, String clusterReleaseName, String clusterNamespace)
  {
    return kubernetesUtils.getStatefulSetsStatus(
        clusterReleaseName,
        clusterNamespace,
        cluster.getDataInstanceTiers().values().stream().mapToInt(InstanceTier::getInstanceCount).sum() == 0
    );
  }
}
