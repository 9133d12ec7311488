/*
 * Cancels an in-progress cluster agent update and puts the cluster back into normal service. It
 * loads the node layout at the deployed version and re-enables the middle manager on each data
 * host. If the update saved the coordinator's dynamic configuration, that configuration is written
 * back to the master hosts. It then records the CLUSTER_UPDATE_ROLLED_BACK state with the update
 * state cleared, and adds a notification. Each remote call goes through Retryable, and its
 * failures are reported through the warn callback.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.cluster.CancelClusterAgentsUpdateNotice;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.User;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.Set;

public class OnPremCancelClusterAgentsUpdateNotice extends CancelClusterAgentsUpdateNotice implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremCancelClusterAgentsUpdateNotice.class);

  /**
   * On-prem view of the same toolbox handed to super, narrowed once here with onprem(...) so later
   * calls need no cast.
   */
  private final OnPremManagerToolbox toolbox;

  @Inject
  public OnPremCancelClusterAgentsUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
    this.toolbox = onprem(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // Looks up the nodes recorded for the deployed version, not the newest version, because those
    // are the hosts the update was touching.
    final ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getVersionOrNull(
        info.getEntityId(),
        info.getDeployedClusterNodesVersion()
    );

    if (clusterNodes == null) {
      throw new ISE(
          "Could not get nodes [%s] for cluster [%s], cannot continue.",
          info.getDeployedClusterNodesVersion(),
          info.getEntityId()
      );
    }

    // ImmutableSet.copyOf keeps the sorted order of the helper's list and drops duplicate host
    // names.
    final Set<String> dataHosts = ImmutableSet.copyOf(ClusterNodesHelper.getSortedDataHosts(clusterNodes.getNodes()));
    final Set<String> masterHosts = ImmutableSet.copyOf(ClusterNodesHelper.getSortedMasterHosts(clusterNodes.getNodes()));

    // Each data host gets its own Retryable, so retries and warnings are tracked per host.
    dataHosts.forEach(dataHost -> Retryable.of(
        () -> {
          log.info("Enabling middle manager [%s]", dataHost);
          toolbox.getDruidApiClient().enableMiddleManager(dataHost, info.getEntityId());
        },
        3,
        1,
        e -> log.warn(e, "Failed to enable middle manager [%s] in cluster [%s]", dataHost, info.getEntityId()),
        true
    ));

    // The saved configuration exists only if the update stored one; with no update state or no
    // saved configuration, this step is skipped.
    if (info.getUpdateState() != null && info.getUpdateState().getCoordinatorDynamicConfiguration() != null) {
      // A null principal passes a null user id to generateAuditAuthor instead of failing.
      final User principal = ThreadLocalContext.getPrincipal();
      Retryable.of(
          () -> {
            log.info("Restoring [maxSegmentsToMove] and [replicationThrottleLimit] to original values after rolling update");
            toolbox.getDruidApiClient().setCoordinatorDynamicConfiguration(
                masterHosts,
                info.getUpdateState().getCoordinatorDynamicConfiguration(),
                info.getEntityId(),
                DruidApiClient.generateAuditAuthor(principal == null ? null : principal.getDetailedUserId()),
                "Restoring [maxSegmentsToMove] and [replicationThrottleLimit] to original values after rolling update"
            );
          },
          3,
          1,
          e -> log.warn(e, "Failed to reset coordinator dynamic configuration"),
          true
      );
    }

    // This runs after the restore above because clearExistingUpdateState drops the saved
    // configuration that the restore reads from info.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_UPDATE_ROLLED_BACK)
            .clearExistingUpdateState()
            .build()
    );
    addInfoNotification("Update cancelled");
    markNotificationsAsPrevious();
  }
}
