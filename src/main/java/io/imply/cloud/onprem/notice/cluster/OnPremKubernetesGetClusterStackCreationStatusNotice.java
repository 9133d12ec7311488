/*
 * Polls the cluster operator for the progress of a cluster stack create or update and moves the
 * cluster's stored state to match. innerHandle loads the cluster for the notice's entity id and
 * asks the ClusterOperator for the status of the operation tied to the current state. It then
 * records a failure state, leaves the state as it is while pending, or on completion advances to a
 * planning state and queues the next notice. Whether the run counts as a create or an update
 * depends only on whether the current state is CREATING_CLUSTER_STACK. On failure, a desired state
 * of CLUSTER_UPDATED gives a prompt-the-user state with warning status; any other desired state
 * marks the stack as requiring deletion with critical status.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.GetClusterStackCreationStatusNotice;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.Logger;

/**
 * Gets cluster stack creation or update status and queues the next notice.
 */
public class OnPremKubernetesGetClusterStackCreationStatusNotice extends GetClusterStackCreationStatusNotice
        implements OnPremHelpers
{
    private static final Logger log = Logger.from(OnPremKubernetesGetClusterStackCreationStatusNotice.class);
    private final ClusterDataManager clusterDataManager;
    /**
     * Supplies the operation status; it is injected directly rather than taken from the toolbox.
     */
    private final ClusterOperator clusterOperator;

    @Inject
    public OnPremKubernetesGetClusterStackCreationStatusNotice(
            OnPremManagerToolbox toolbox,
            ClusterOperator clusterOperator)
    {
        super(toolbox);
        this.clusterDataManager = toolbox.getClusterDataManager();
        this.clusterOperator = clusterOperator;
    }

    @SuppressWarnings("Duplicates")
    @Override
    public void innerHandle()
    {
        final String clusterId = info.getEntityId();
        final State currentState = info.getState();
        // Any state other than CREATING_CLUSTER_STACK is treated as an update; these three words
        // only choose the wording of notifications and logs.
        final String createOrUpdate = currentState.equals(State.CREATING_CLUSTER_STACK) ? "create" : "update";
        final String createdOrUpdated = currentState.equals(State.CREATING_CLUSTER_STACK) ? "created" : "updated";
        final String creatingOrUpdating = currentState.equals(State.CREATING_CLUSTER_STACK) ? "creating" : "updating";
        // getOrNull is used so that a missing record is reported as a failure below instead of
        // raising.
        final OnPremCluster cluster = onprem(clusterDataManager.getOrNull(clusterId));

        if (cluster == null) {
            addCriticalNotification("Failed to %s cluster [%s]. Cluster not found", createOrUpdate, clusterId);
            log.error("Failed to %s cluster [%s]. Cluster not found", createOrUpdate, clusterId);
            // A missing cluster is recorded as a failure without asking the operator, and no next
            // notice is queued.
            entityStateDataManager.insert(info, Info.builder().withState(getFailureState()).build());
            return;
        }

        // The current state is passed with the cluster, so the status returned is for the
        // operation belonging to that state.
        final ClusterOperationResult clusterOperationResult = clusterOperator.getClusterOperationStatus(cluster, currentState);

        switch (clusterOperationResult.getStatus()) {
            case FAILED:
                addCriticalNotification(
                        "Failed to %s cluster [%s]. %s",
                        createOrUpdate,
                        clusterId,
                        clusterOperationResult.getMessage()
                );
                log.error(
                        "Failed to %s cluster [%s]. %s",
                        createOrUpdate,
                        clusterId,
                        clusterOperationResult.getMessage()
                );
                // The failure state depends on the desired state (see getFailureState); nothing is
                // queued after a failure.
                entityStateDataManager.insert(info, Info.builder().withState(getFailureState()).build());
                break;
            // Pending writes no new state and queues nothing, so the stored state is unchanged.
            case PENDING:
                addInfoNotification("%s cluster [%s]. %s", creatingOrUpdating, clusterId, clusterOperationResult.getMessage());
                break;
            case COMPLETE:
                addInfoNotification("Successfully %s cluster [%s].", createdOrUpdated, clusterId);

                // A create moves to PLAN_CLUSTER_CREATION. An update moves to PLAN_CLUSTER_UPDATE
                // and copies the existing update state with its current state set to the same
                // value.
                if (currentState.equals(State.CREATING_CLUSTER_STACK)) {
                    entityStateDataManager.insert(info, Info.builder().withState(State.PLAN_CLUSTER_CREATION).build());
                } else {
                    entityStateDataManager.insert(
                            info, OnPremInfo.builder()
                                            .withState(State.PLAN_CLUSTER_UPDATE)
                                            .withUpdateState(
                                                    UpdateState.builder(info.getUpdateState())
                                                               .currentState(State.PLAN_CLUSTER_UPDATE)
                                                               .build()
                                            )
                                            .build()
                    );
                }

                // Only the complete case queues the next notice.
                setQueueNextNotice();
                break;
            // Any other status is ignored: no state is written and no notification is added.
            default:
        }
    }

    @Override
    protected State getTimeoutState()
    {
        // A timeout ends in the same state as an operation failure.
        return getFailureState();
    }

    @Override
    protected Status getFailureStatus()
    {
        // A null desired state is not equal to CLUSTER_UPDATED, so it falls through to CRITICAL.
        if (State.CLUSTER_UPDATED.equals(info.getDesiredState())) {
            return Status.WARNING;
        }
        return Status.CRITICAL;
    }

    @VisibleForTesting
    State getFailureState()
    {
        // Follows the same test as getFailureStatus, so a WARNING status always pairs with the
        // prompt-user state and CRITICAL with the deletion state.
        if (State.CLUSTER_UPDATED.equals(info.getDesiredState())) {
            return State.CLUSTER_UPDATE_FAILED_PROMPT_USER;
        }
        return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION;
    }
}
