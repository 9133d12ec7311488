/*
 * Stops the Grove agents on the hosts of a deleted on-prem cluster, while sparing any host that
 * another live cluster still uses. Stop failures become a warning instead of blocking deletion. It
 * then records CLUSTER_STACK_DELETED and queues the next notice.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.exception.GroveAgentException;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremAccount;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class OnPremDeleteClusterStackNotice extends DeleteClusterStackNotice implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremDeleteClusterStackNotice.class);

  /**
   * The two data managers are copied from the toolbox at construction and used to resolve this
   * notice's cluster and its account.
   */
  private final AccountDataManager accountDataManager;
  private final ClusterDataManager clusterDataManager;

  @Inject
  public OnPremDeleteClusterStackNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
    this.accountDataManager = toolbox.getAccountDataManager();
    this.clusterDataManager = toolbox.getClusterDataManager();
  }

  @Override
  public void innerHandle()
  {
    final OnPremCluster cluster = onprem(clusterDataManager.get(info.getEntityId()));
    final OnPremAccount account = onprem(accountDataManager.get(cluster.getAccountId()));

    // Gathers the hosts of every other cluster that is still active, so those hosts are left
    // running.
    final HashSet<String> usedHosts = new HashSet<>();
    for (Cluster aCluster : toolbox.getClusterDataManager().getAll()) {
      if (aCluster.getClusterId().equals(cluster.getClusterId())) {
        continue;
      }

      // This local info shadows the notice's info field only inside the loop; after the loop, info
      // again means this cluster's state.
      final Info info = toolbox.getEntityStateDataManager().getOrNull(aCluster);
      // Clusters with no recorded state, or ones that are stopped, terminated or failed, free
      // their hosts for stopping.
      if (info == null || info.getState() == null || info.getState().isStoppedTerminatedOrFailed()) {
        continue;
      }

      // Any non-on-prem cluster in the store throws ISE, which aborts the whole deletion before
      // any agent is stopped.
      if (aCluster instanceof OnPremCluster) {
        usedHosts.addAll(onprem(toolbox).getClusterNodesHelper().getSortedHosts(aCluster.getClusterId()));
      } else {
        throw new ISE("Expecting object type [OnPremCluster] but found [%s]", aCluster.getClass().getName());
      }
    }

    // Example: this cluster has hosts [a, b, c] and another live cluster uses [b], so only [a, c]
    // are stopped.
    final List<String> hostsToStop = new ArrayList<>(onprem(toolbox).getClusterNodesHelper().getSortedHosts(cluster.getClusterId()));
    hostsToStop.removeAll(usedHosts);
    try {
      // If every host is shared, no grove-stop call is made at all.
      if (!hostsToStop.isEmpty()) {
        toolbox.getGroveClient().retryableSimpleRun(
            account.getGroveServer(),
            hostsToStop,
            "grove-stop",
            90,
            false
        );
      }
    }
    catch (GroveAgentException e) {
      log.info("One or more agents did not return a success response, continuing with stop: %s", e.getMessage());
      addWarningNotification("One or more agents did not stop cleanly: %s", e.getMessage());
    }
    entityStateDataManager.insert(
        info,
        OnPremInfo.builder()
            .withState(State.CLUSTER_STACK_DELETED)
            .build()
    );
    setQueueNextNotice();
  }

  @Override
  protected State getTimeoutState()
  {
    return getExceptionState();
  }

  /**
   * A failed delete is reported with WARNING severity, not CRITICAL.
   */
  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }

  @Override
  protected State getExceptionState()
  {
    return State.CLUSTER_DELETE_FAILED;
  }
}
