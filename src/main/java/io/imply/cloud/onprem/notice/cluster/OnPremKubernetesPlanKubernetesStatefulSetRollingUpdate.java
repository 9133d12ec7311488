/*
 * Plans a pod-by-pod rolling restart of a cluster's data-tier Kubernetes StatefulSets and stores
 * the plan as pending stages. innerHandle compares the proposed cluster with the last deployed
 * version of it. When the coordinator dynamic config can be read, the plan is wrapped in stages
 * that temporarily set balancing limits and later restore them. For each data tier kept in the
 * proposal, innerHandle adds a group of evict, await termination, await data instances and await
 * segments stages for every deployed pod. The finished queue is written under state
 * KUBERNETES_STATEFULSET_ROLLING_UPDATE along with the proposed cluster's version.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.notice.cluster.PlanKubernetesStatefulSetRollingUpdate;
import io.imply.cloud.manager.stage.AwaitSegmentsAvailableWithDetectedMasterStage;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.User;
import io.imply.cloud.onprem.stage.OnPremAwaitDataInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremKubernetesAwaitPodTerminationStage;
import io.imply.cloud.onprem.stage.OnPremKubernetesEvictPodStage;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Optional;

public class OnPremKubernetesPlanKubernetesStatefulSetRollingUpdate extends PlanKubernetesStatefulSetRollingUpdate
{
    private static final Logger log = Logger.from(OnPremKubernetesPlanKubernetesStatefulSetRollingUpdate.class);
    protected final K8sUtilsProvider k8sUtilsProvider;
    /**
     * The same object as the base toolbox, kept with its on-prem type because
     * OnPremAwaitDataInstancesAvailableStage takes an OnPremManagerToolbox.
     */
    private final OnPremManagerToolbox onPremManagerToolbox;
    /**
     * For example, a set named X with ordinal 2 formats as X-2.
     */
    private static final String STATEFULSET_NAME_FORMAT = "%s-%d"; // pod-naming format within stateful set

    @Inject
    public OnPremKubernetesPlanKubernetesStatefulSetRollingUpdate(
            OnPremManagerToolbox toolbox,
            K8sUtilsProvider k8sUtilsProvider
    )
    {
        super(toolbox);
        this.k8sUtilsProvider = k8sUtilsProvider;
        this.onPremManagerToolbox = toolbox;
    }

    @Override
    public void innerHandle()
    {
        final Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());
        // A missing deployed version falls back to 0, which is then looked up like any other
        // version.
        int deployedClusterVersion = info.getDeployedClusterVersion() == null ? 0 : info.getDeployedClusterVersion();
        final Cluster deployedCluster = toolbox.getClusterDataManager()
                .getVersionOrNull(cluster.getClusterId(), deployedClusterVersion); // get the deployed version of cluster
        if (deployedCluster == null) {
            // Planning cannot go on without the deployed layout, because every pod count below
            // comes from it.
            throw new ISE("Deployed cluster cannot be null");
        }

        Deque<Stage> updatePlan = new ArrayDeque<>();

        addInfoNotification("Generating plan for rolling updating kubernetes statefulset");

        // if possible, adjust maxSegmentsToMove and replicationThrottleLimit while performing kubernetes statefulset rolling update
        // this could fail, but that won't stop the rolling update from proceeding
        User principal = ThreadLocalContext.getPrincipal();
        // When the fetch succeeds, a modified copy with maxSegmentsToMove 200 and
        // replicationThrottleLimit 2000 is produced; when it fails, the result is empty and both
        // coordinator stages are left out.
        Optional<String> coordinatorDynamicConfiguration = getCoordinatorDynamicConfiguration(cluster.getClusterId())
                .map(config -> toolbox.getClusterUpdateHelper().generateModifiedCoordinatorDynamicConfiguration(
                        config,
                        200,
                        2_000
                ));
        if (coordinatorDynamicConfiguration.isPresent()) {
            // Both coordinator stages receive the same modified config. They differ in the boolean
            // (false here, true in the restore stage at the end of the plan) and in their audit
            // message.
            updatePlan.add(
                    new ModifyCoordinatorDynamicConfigurationStage(
                            toolbox,
                            cluster.getClusterId(),
                            ImplyNodeType.MASTER,
                            ImmutableSet.of(),
                            coordinatorDynamicConfiguration.get(),
                            false,
                            DruidApiClient.generateAuditAuthor(principal == null ? null : principal.getDetailedUserId()),
                            String.format(
                                    "Temporarily setting [maxSegmentsToMove=%d] and [replicationThrottleLimit=%d] for kubernetes statefulset rolling update",
                                    200,
                                    2_000
                            )
                    )
            );
        }
        // Counts deployed instances only in tiers that stay in the proposal with a positive count.
        // For example, deployed A=3 and B=2 with proposed A=4 and B=0 gives 3, because B is
        // excluded.
        int totalDeployedInstancesForProposedTiers = deployedCluster.getDataInstanceTiers()
                                                                    .entrySet()
                                                                    .stream()
                                                                    .filter(e -> Optional.ofNullable(cluster.getDataInstanceTiers()
                                                                                              .get(e.getKey()))
                                                                                         .map(InstanceTier::getInstanceCount)
                                                                                         .orElse(0) > 0)
                                                                    .map(e -> e.getValue().getInstanceCount())
                                                                    .reduce(0, Integer::sum);
        // Tiers are visited in the deployed map's iteration order. A tier absent from the proposal
        // is skipped, but a tier proposed with 0 instances still gets stages for each of its
        // deployed pods.
        deployedCluster.getDataInstanceTiers()
                       .entrySet()
                       .stream()
                       .forEach(e -> {
                           final InstanceTier proposedTier = cluster.getDataInstanceTiers().get(e.getKey());
                           // current tier is removed
                           if (proposedTier == null) {
                               return;
                           }
                           // The pod count comes from the deployed tier. A tier going from 2 to 5
                           // instances restarts only pods 0 and 1; the proposed count is used only
                           // by shouldForceDelete.
                           final Integer proposedInstanceCount = proposedTier.getInstanceCount();
                           final Integer deployedInstanceCount = e.getValue().getInstanceCount();
                           generateStatefulSetUpdateStages(
                                   cluster.getClusterId(),
                                   toolbox.getClusterUpdateHelper().getStatefulsetNameFromTier(e.getKey(), cluster),
                                   deployedInstanceCount,
                                   totalDeployedInstancesForProposedTiers,
                                   ImplyNodeType.DATA,
                                   shouldForceDelete(proposedInstanceCount, deployedInstanceCount),
                                   updatePlan
                           );
                       });
        // restore original maxSegmentsToMove and replicationThrottleLimit values if modified above
        if (coordinatorDynamicConfiguration.isPresent()) {
            // Added after every tier's stages, so the restore sits at the end of the queue.
            updatePlan.add(
                    new ModifyCoordinatorDynamicConfigurationStage(
                            toolbox,
                            cluster.getClusterId(),
                            ImplyNodeType.MASTER,
                            ImmutableSet.of(),
                            coordinatorDynamicConfiguration.get(),
                            true,
                            DruidApiClient.generateAuditAuthor(principal == null ? null : principal.getDetailedUserId()),
                            "Restoring [maxSegmentsToMove] and [replicationThrottleLimit] to original values after kubernetes statefulset rolling update"
                    )
            );
        }

        // Replaces any pending stages with this plan, empties the completed list and clears timers
        // and counters.
        UpdateState updateState = UpdateState.builder(info.getUpdateState())
                                             .pendingRollingStages(updatePlan)
                                             .completedRollingStages(new ArrayDeque<>())
                                             .currentState(State.KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                                             .clearTimerAndCounters()
                                             .build();

        // The state, the plan and the proposed cluster's version are written in a single insert.
        entityStateDataManager.insert(
                info,
                Info.builder()
                    .withState(State.KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                    .withUpdateState(updateState)
                    .withConfigServerClusterVersion(cluster.getVersion())
                    .build()
        );
    }

    protected void generateStatefulSetUpdateStages(
            String clusterId,
            String statefulSetName,
            Integer stsDeployedInstanceCount,
            Integer totalDeployedInstanceCount,
            ImplyNodeType nodeType,
            Boolean forceDeletion,
            Deque<Stage> updatePlan
    )
    {
        // Adds four stages per pod in ordinal order from 0: evict it, await its termination, await
        // the data instance total, then await segments. A set with 3 deployed pods adds 12 stages.
        for (int i = 0; i < stsDeployedInstanceCount; i++) {
            updatePlan.add(new OnPremKubernetesEvictPodStage(
                    toolbox,
                    k8sUtilsProvider,
                    clusterId,
                    String.format(STATEFULSET_NAME_FORMAT, statefulSetName, i),
                    forceDeletion
            ));
            updatePlan.add(new OnPremKubernetesAwaitPodTerminationStage(
                    toolbox,
                    k8sUtilsProvider,
                    clusterId,
                    String.format(STATEFULSET_NAME_FORMAT, statefulSetName, i)
            ));
            // Waits on the cluster-wide total passed in, not on this set's count, so each pod's
            // restart is followed by a wait for every kept data instance.
            updatePlan.add(new OnPremAwaitDataInstancesAvailableStage(onPremManagerToolbox, clusterId, totalDeployedInstanceCount));
            updatePlan.add(new AwaitSegmentsAvailableWithDetectedMasterStage(
                    toolbox,
                    clusterId,
                    nodeType,
                    null
            ));
        }
    }

    protected Optional<String> getCoordinatorDynamicConfiguration(String clusterId)
    {
        try {
            // The fetch from the sorted master hosts is wrapped in Retryable; any exception that
            // escapes it is caught below and becomes an empty result.
            String coordinatorDynamicConfiguration = Retryable.of(
                    () -> toolbox.getDruidApiClient().getCoordinatorDynamicConfiguration(
                            toolbox.getClusterNodesHelper().getSortedMasterHosts(clusterId),
                            clusterId
                    ),
                    3,
                    2,
                    true
            );
            return Optional.of(coordinatorDynamicConfiguration);
        }
        catch (Exception e) {
            // Logged at info, and planning continues without the coordinator stages.
            log.info(
                    e,
                    "Failed to fetch coordinator dynamic configuration for cluster [%s], continuing kubernetes statefulset rolling update without adjusting maxSegmentsToMove",
                    clusterId
            );
            return Optional.empty();
        }
    }

    protected boolean shouldForceDelete(int proposedInstanceCount, int deployedInstanceCount)
    {
        // Returns true whatever the counts, so every evict stage planned by this class forces
        // deletion unless a subclass overrides this method.
        return true;
    }
}
