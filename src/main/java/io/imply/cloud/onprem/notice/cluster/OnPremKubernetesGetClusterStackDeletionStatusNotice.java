/*
 * Polls the cluster operator for the progress of a cluster stack deletion and records the outcome
 * in the cluster's stored state. innerHandle looks the cluster up by the notice's entity id. If
 * the record is gone, it assumes the stack is already deleted. Otherwise it maps the operator's
 * FAILED, PENDING or COMPLETE status to a failure state, to no change, or to CLUSTER_STACK_DELETED
 * plus a queued next notice. Timeouts and failures both end in
 * CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION, reported with critical status.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.GetClusterStackDeletionStatusNotice;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.Logger;

/**
 * Gets cluster stack deletion status and queues the next notice.
 */
public class OnPremKubernetesGetClusterStackDeletionStatusNotice extends GetClusterStackDeletionStatusNotice
        implements OnPremHelpers
{
    private static final Logger log = Logger.from(OnPremKubernetesGetClusterStackDeletionStatusNotice.class);

    private final ClusterDataManager clusterDataManager;
    private final ClusterOperator clusterOperator;

    @Inject
    public OnPremKubernetesGetClusterStackDeletionStatusNotice(
            OnPremManagerToolbox toolbox,
            ClusterOperator clusterOperator
    )
    {
        super(toolbox);

        this.clusterDataManager = toolbox.getClusterDataManager();
        this.clusterOperator = clusterOperator;
    }

    @Override
    public void innerHandle()
    {
        final String clusterId = info.getEntityId();
        final OnPremCluster cluster = onprem(clusterDataManager.getOrNull(clusterId));

        // Unlike the creation poller, this treats a missing cluster as success: the state becomes
        // CLUSTER_STACK_DELETED, but no next notice is queued.
        if (cluster == null) {
            addInfoNotification("Deleting cluster [%s]. Cluster not found. Assuming already deleted", clusterId);
            log.info("Deleting cluster [%s]. Cluster not found. Assuming already deleted", clusterId);

            entityStateDataManager.insert(info, Info.builder().withState(State.CLUSTER_STACK_DELETED).build());
            return;
        }

        // The notice's current state is passed along, so the status returned is for the operation
        // belonging to that state.
        final ClusterOperationResult clusterOperationResult = clusterOperator.getClusterOperationStatus(
                cluster,
                info.getState()
        );

        switch (clusterOperationResult.getStatus()) {
            case FAILED:
                addCriticalNotification(
                        "Failed to delete cluster [%s]. %s",
                        clusterId,
                        clusterOperationResult.getMessage()
                );
                log.error("Failed to delete cluster [%s]. %s", clusterId, clusterOperationResult.getMessage());
                // A failed deletion is recorded as still requiring deletion, and nothing is
                // queued.
                entityStateDataManager.insert(info, Info.builder().withState(getFailureState()).build());
                break;
            // Pending leaves the stored state untouched and queues nothing.
            case PENDING:
                addInfoNotification("Deleting cluster [%s]. %s", clusterId, clusterOperationResult.getMessage());
                break;
            case COMPLETE:
                addInfoNotification("Successfully deleted cluster [%s].", clusterId);
                log.info("Successfully deleted cluster [%s].", clusterId);
                entityStateDataManager.insert(info, Info.builder().withState(State.CLUSTER_STACK_DELETED).build());
                // Only completion reported by the operator queues the next notice; the
                // missing-cluster path above writes the same state without queuing.
                setQueueNextNotice();
                break;
            // Other statuses write nothing.
            default:
        }
    }

    @Override
    protected State getTimeoutState()
    {
        // A timeout shares the failure state.
        return getFailureState();
    }

    @Override
    protected Status getFailureStatus()
    {
        return Status.CRITICAL;
    }

    @VisibleForTesting
    State getFailureState()
    {
        return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION;
    }

}
