/*
 * Builds the ordered list of stages that create a cluster and stores it as pending work.
 * innerHandle loads the cluster and writes CLUSTER_STAGED_CREATION_IN_PROGRESS together with the
 * generated stage queue and the cluster's version, then queues the next notice. The queue is
 * filled in a fixed order: metadata database stage, ZooKeeper check, then waits for master, data
 * and query instances. Each of these three groups is left out when its config flag says to skip
 * it. Timeouts and exceptions both end in CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION, reported
 * with warning status.
 */
package io.imply.cloud.onprem.notice.cluster;

import io.imply.cloud.manager.notice.cluster.PlanClusterCreationNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.stage.OnPremAwaitDataInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitMasterInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitQueryInstancesAvailableStage;
import io.imply.cloud.onprem.stage.creation.OnPremCheckZooKeeperStage;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.inject.Inject;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Generates plan to create cluster, then queues the staged creation for execution.
 */
public class OnPremKubernetesPlanClusterCreationNotice extends PlanClusterCreationNotice implements OnPremHelpers
{
    private final OnPremManagerToolbox toolbox;
    private final ClusterDataManager clusterDataManager;

    @Inject
    public OnPremKubernetesPlanClusterCreationNotice(OnPremManagerToolbox toolbox)
    {
        super(toolbox);
        this.toolbox = toolbox;
        this.clusterDataManager = toolbox.getClusterDataManager();
    }

    @Override
    public void innerHandle()
    {
        // get is used rather than getOrNull, so this notice expects the cluster record to exist.
        OnPremCluster cluster = onprem(clusterDataManager.get(info.getEntityId()));

        addInfoNotification("Planning cluster creation");
        // The plan is generated inside the insert, so the state, the stage queue and the recorded
        // config version are written together in one call.
        entityStateDataManager.insert(
                info,
                Info.builder()
                    .withState(State.CLUSTER_STAGED_CREATION_IN_PROGRESS)
                    .withUpdateState(generateCreationStages(cluster))
                    .withConfigServerClusterVersion(cluster.getVersion())
                    .build()
        );
        addInfoNotification("Submitting cluster creation plan for execution");
        setQueueNextNotice();
    }

    protected UpdateState generateCreationStages(OnPremCluster cluster)
    {
        // ArrayDeque keeps insertion order, so the plan holds stages in the order they are added
        // below.
        final Deque<Stage> creationPlan = new ArrayDeque<>();

        // Each skip flag drops its stage. With both flags set and ready validation skipped, the
        // plan is empty.
        if (!toolbox.getOnPremManagerConfig().isSkipClusterMetadataStoreCheck()) {
            creationPlan.add(
                    new OnPremMaybeCreateMetadataDatabaseStage(toolbox, cluster.getClusterId()));
        }

        if (!toolbox.getOnPremManagerConfig().isSkipClusterZkCheck()) {
            creationPlan.add(new OnPremCheckZooKeeperStage(toolbox, cluster.getClusterId()));
        }

        generateClusterReadyValidationStages(cluster, creationPlan);

        // Starts from the existing update state, then replaces the pending stages, empties the
        // completed list and clears timers and counters, so the new plan starts with no leftover
        // progress.
        UpdateState.Builder updateStateBuilder = UpdateState.builder(info.getUpdateState())
                                                            .pendingRollingStages(creationPlan)
                                                            .completedRollingStages(new ArrayDeque<>())
                                                            .currentState(State.CLUSTER_STAGED_CREATION_IN_PROGRESS)
                                                            .clearTimerAndCounters();
        return updateStateBuilder.build();
    }

    @Override
    protected void generateClusterReadyValidationStages(Cluster cluster, Deque<Stage> creationPlan)
    {
        // do not add cluster ready validation stages if this flag is on
        if (BooleanUtils.isTrue(toolbox.getManagerConfig().isSkipClusterReadyValidation())) {
            return;
        }

        // This point is reached when the flag is false or null, since BooleanUtils.isTrue treats
        // null as false. The three waits are added in order: masters, data, query.
        creationPlan.add(new OnPremAwaitMasterInstancesAvailableStage(toolbox, cluster.getClusterId(), cluster.getMasterInstanceCount()));
        // The data target is the sum of the instance counts of all data tiers; for example, tiers
        // of 3 and 2 instances give a target of 5.
        creationPlan.add(new OnPremAwaitDataInstancesAvailableStage(toolbox, cluster.getClusterId(), cluster.getDataInstanceTiers().entrySet().stream().mapToInt(o -> o.getValue().getInstanceCount()).sum()));
        creationPlan.add(new OnPremAwaitQueryInstancesAvailableStage(toolbox, cluster.getClusterId(), cluster.getQueryInstanceCount()));
    }

    @Override
    protected State getTimeoutState()
    {
        // A timeout uses the same state as an exception.
        return getExceptionState();
    }

    @Override
    protected State getExceptionState()
    {
        return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION;
    }

    @Override
    protected Status getFailureStatus()
    {
        // Failures of this notice are reported as WARNING, not CRITICAL.
        return Status.WARNING;
    }
}
