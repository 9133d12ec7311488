/*
 * Creates an on-prem Kubernetes cluster stack through the ClusterOperator. It loads the cluster
 * and its account and may update the cluster's security settings first. It then submits the create
 * request and records either the next state or the exception state. The next notice is queued in
 * both cases, so the state written here decides what runs next.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.notice.cluster.CreateClusterStackNotice;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.Logger;

public class OnPremKubernetesCreateClusterStackNotice extends CreateClusterStackNotice implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremKubernetesCreateClusterStackNotice.class);

  private final ClusterOperator clusterOperator;
  private final ClusterDataManager clusterDataManager;
  private final AccountDataManager accountDataManager;

  @Inject
  public OnPremKubernetesCreateClusterStackNotice(
      OnPremManagerToolbox toolbox,
      ClusterOperator clusterOperator
  )
  {
    super(toolbox);
    this.clusterDataManager = toolbox.getClusterDataManager();
    this.accountDataManager = toolbox.getAccountDataManager();
    this.clusterOperator = clusterOperator;
  }

  @Override
  public void innerHandle()
  {
    Cluster cluster = clusterDataManager.get(info.getEntityId());
    Account account = accountDataManager.get(cluster.getAccountId());

    // The cluster is replaced by the helper's result, so the create request carries any security
    // changes; the helper's messages become info notifications.
    cluster = onprem(toolbox).getOnPremClusterSecurityHelper().maybeUpdateSecurity(
        onprem(cluster),
        this::addInfoNotification
    );

    log.info("Submitting request to create cluster stack");
    addInfoNotification("Submitting request to create cluster stack");
    ClusterOperationResult clusterOperationResult = clusterOperator.createCluster(cluster, account);

    // Only a FAILED status counts as failure; any other status is treated as a submitted request.
    if (ClusterOperationResult.Status.FAILED.equals(clusterOperationResult.getStatus())) {
      log.warn("Failed to create cluster [%s]. %s", cluster.getClusterId(), clusterOperationResult.getMessage());
      addCriticalNotification("Failed to create cluster. %s", clusterOperationResult.getMessage());
      entityStateDataManager.insert(info, Info.builder()
          .withState(getExceptionState())
          .build());
    } else {
      // Example: a non-FAILED result writes CREATING_CLUSTER_STACK, unless a subclass overrides
      // getNextState.
      entityStateDataManager.insert(info, Info.builder().withState(getNextState()).build());
    }

    setQueueNextNotice();
  }

  /**
   * Protected hook for the state written after a successful submission.
   */
  protected State getNextState()
  {
    return State.CREATING_CLUSTER_STACK;
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.CRITICAL;
  }

  @Override
  protected State getExceptionState()
  {
    // On an exception, the cluster goes to a state that marks its partly built stack for deletion.
    return State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION;
  }
}
