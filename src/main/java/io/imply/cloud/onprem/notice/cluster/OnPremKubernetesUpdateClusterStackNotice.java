package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.fabric8.kubernetes.client.KubernetesClientException;
import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.UpdateClusterStackNotice;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.DiffResultHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;
import io.imply.cloud.util.Retryable;

import java.util.Map;

import org.apache.commons.lang3.builder.DiffResult;

public class OnPremKubernetesUpdateClusterStackNotice extends UpdateClusterStackNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremKubernetesUpdateClusterStackNotice.class);
  private final ClusterOperator clusterOperator;
  protected final K8sUtilsProvider k8sUtilsProvider;

  @Inject
  public OnPremKubernetesUpdateClusterStackNotice(
      OnPremManagerToolbox toolbox,
      ClusterOperator clusterOperator,
      K8sUtilsProvider k8sUtilsProvider
  )
  {
    super(toolbox);
    this.clusterOperator = clusterOperator;
    this.k8sUtilsProvider = k8sUtilsProvider;
  }

  /**
   * Submits the chart/stack update request and checks that it is accepted.
   * Failures raise a critical notification and move the entity to the exception state.
   *
   * The config server cluster version is set to the deployed cluster version when the imply version changes,
   * otherwise to the current cluster version.
   */
  @Override
  public void innerHandle()
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());
    final Account account = toolbox.getAccountDataManager().get(cluster.getAccountId());

    // A null deployed version is looked up as version 0. If no cluster exists at that version, the
    // volume count and scale down checks below are both skipped.
    final Cluster deployedCluster = toolbox.getClusterDataManager().getVersionOrNull(
        cluster.getClusterId(),
        info.getDeployedClusterVersion() == null ? 0 : info.getDeployedClusterVersion()
    );

    int configServerClusterVersion;
    if (deployedCluster != null) {
      final DiffResult<Cluster> diffs = deployedCluster.diff(cluster);

      // an imply version change keeps the config server on the deployed cluster version
      configServerClusterVersion =
          DiffResultHelper.contains(diffs, "implyVersionFull") ? info.getDeployedClusterVersion() : cluster.getVersion();
    } else {
      configServerClusterVersion = cluster.getVersion();
    }

    // This is written before the StatefulSet deletion and the update are attempted, so it is
    // stored even when either of them fails.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withConfigServerClusterVersion(configServerClusterVersion)
            .build()
    );

    // Compares the proposed and deployed cluster to check whether the calculated number of EBS volumes
    // attached to data pods differs. If so, the StatefulSet has to be deleted and re-applied.
    final boolean hasVolumeCountChanged =
        deployedCluster != null && volumeCountChanged(cluster, deployedCluster);

    // True when any deployed data tier would get a smaller first value from its disk/base EBS size
    // pair.
    final boolean isScaleDownOperation =
        deployedCluster != null && scaleDownOperation(cluster, deployedCluster);

    String clusterNamespace = k8sUtilsProvider.getHelmUtils(cluster)
                                              .generateNamespaceForCluster(cluster, toolbox.getApplicationConfig());
    String clusterReleaseName = k8sUtilsProvider.getHelmUtils(cluster)
                                                .generateReleaseNameForCluster(cluster, toolbox.getApplicationConfig());

    // The StatefulSet deletion happens outside the Retryable block: it is a destructive action,
    // so it is not retried.
    if (hasVolumeCountChanged) {
      try {
        log.info(
            "Change requires orphaning pods and recreating StatefulSet for cluster %s",
            cluster.getClusterId()
        );
        k8sUtilsProvider.getKubernetesUtils(cluster)
                        .deleteStatefulSetWithOrphanForRelease(
                            clusterNamespace,
                            clusterReleaseName
                        );
      }
      catch (KubernetesClientException e) {
        log.error(e, "Exception while attempting to delete statefulset for cluster [%s]", cluster.getClusterId());
        // Aborts before any update is submitted. The config server version written above stays in
        // place.
        throw new RuntimeException(e);
      }
    }

    // Only the volume count case throws on FAILED. In every other case a FAILED result is returned
    // as a value rather than thrown, so only thrown failures are candidates for retry.
    ClusterOperationResult r = Retryable.of(
        () -> {
          ClusterOperationResult clusterOperationResult = applyClusterUpdate(cluster, account);

          /*
            If the volume count changed, the StatefulSet for this release was deleted above and applyClusterUpdate
            re-creates it. A failed update is therefore thrown so that it gets retried.
           */
          if (hasVolumeCountChanged && ClusterOperationResult.Status.FAILED.equals(clusterOperationResult.getStatus())) {
            throw new ISE("Failed to update cluster [%s]. %s", cluster.getClusterId(), clusterOperationResult.getMessage());
          }

          return clusterOperationResult;
        }
    );
    // FAILED can only reach this point when the volume count did not change, because a FAILED
    // result with a changed count is thrown inside the block.
    if (ClusterOperationResult.Status.FAILED.equals(r.getStatus())) {
      log.warn("Failed to update cluster [%s]. %s", cluster.getClusterId(), r.getMessage());
      addCriticalNotification("Failed to update cluster. %s", r.getMessage());
      entityStateDataManager.insert(info, Info.builder().withState(getExceptionState()).build());
    } else {
      // When the volume count changed, the recreated data pods need a managed rollout restart to attach
      // their volumes, unless a scale down operation is requested.
      if (hasVolumeCountChanged && !isScaleDownOperation) {
        log.info(
            "Change requires a managed rollout restart for pods of cluster  %s",
            cluster.getClusterId()
        );

        entityStateDataManager.insert(
            info,
            Info.builder()
                .withState(State.PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                .build()
        );
      } else {
        entityStateDataManager.insert(info, Info.builder().withState(State.UPDATING_CLUSTER_STACK).build());
      }
    }

    setQueueNextNotice();
  }

  /**
   * Called once per attempt, so a retried update also posts one info notification per attempt.
   */
  protected ClusterOperationResult applyClusterUpdate(Cluster cluster, Account account)
  {
    log.info("Submitting request to update cluster stack");
    addInfoNotification("Submitting request to update cluster stack");
    return clusterOperator.updateCluster(cluster, account);
  }

  /**
   * @return true if the calculated number of EBS volumes attached to data pods in the proposed cluster
   * differs from what is currently deployed
   */
  protected boolean volumeCountChanged(Cluster proposedCluster, Cluster deployedCluster)
  {
    // Only deployed tiers are checked, so a tier that exists only in the proposed cluster is
    // ignored. Each count is ceil(first / second): for example, proposed 1000/300 gives 4 and
    // deployed 900/300 gives 3, so the count changed. The double cast avoids integer division. A
    // second value of 0 gives Infinity, or NaN for 0/0, which the int cast turns into
    // Integer.MAX_VALUE or 0.
    return deployedCluster.getDataInstanceTiers().entrySet().stream()
                          .map(e -> toDiskPVCBaseSizePair(proposedCluster, deployedCluster, e))
                          .anyMatch(p -> {
                            Integer proposedEBSVolumeCount = (int) Math.ceil((double) (p.lhs.lhs) / p.lhs.rhs);
                            Integer deployedEBSVolumeCount = (int) Math.ceil((double) (p.rhs.lhs) / p.rhs.rhs);
                            return !proposedEBSVolumeCount.equals(deployedEBSVolumeCount);
                          });
  }

  /**
   * Compares only the first values of the pairs. A proposed value below the deployed one on any
   * deployed tier counts as a scale down.
   */
  protected boolean scaleDownOperation(Cluster proposedCluster, Cluster deployedCluster)
  {
    return deployedCluster.getDataInstanceTiers().entrySet().stream()
                          .map(e -> toDiskPVCBaseSizePair(proposedCluster, deployedCluster, e))
                          .anyMatch(p -> (p.lhs.lhs < p.rhs.lhs));
  }


  protected Pair<Pair<Integer, Integer>, Pair<Integer, Integer>> toDiskPVCBaseSizePair(
      final Cluster proposedCluster,
      final Cluster deployedCluster,
      Map.Entry<Integer, InstanceTier> e
  )
  {
    // A tier absent from the proposed cluster is being removed, so it is compared with itself: its
    // removal is neither a volume count change nor a scale down.
    InstanceTier proposedTier = proposedCluster.getDataInstanceTiers().getOrDefault(e.getKey(), e.getValue());
    return Pair.of(
        (toolbox.getClusterUpdateHelper().getDiskBaseEBSSizePair(proposedCluster, Map.entry(e.getKey(), proposedTier))),
        (toolbox.getClusterUpdateHelper().getDiskBaseEBSSizePair(deployedCluster, e))
    );
  }

  @Override
  protected State getTimeoutState()
  {
    // Timeouts are handled like exceptions here and end in CLUSTER_UPDATE_FAILED_PROMPT_USER.
    return getExceptionState();
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
  }
}
