/*
 * Plans a host-by-host agent update for an on-prem cluster. It loads the deployed cluster, its
 * account and its node map, then narrows the nodes to the hosts named in the update state when any
 * are named. From these it builds a queue of stages and stores them as the pending rolling stages
 * of the update state. Data hosts come first: each is drained and awaited before its agent is
 * replaced, and query and master hosts not already handled follow. When data hosts are updated and
 * the coordinator dynamic configuration can be read, throttling limits are raised before the
 * rolling stages and restored after them.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.notice.cluster.PlanAgentUpdateNotice;
import io.imply.cloud.manager.stage.AwaitMiddleManagerIdleStage;
import io.imply.cloud.manager.stage.AwaitSegmentsAvailableStage;
import io.imply.cloud.manager.stage.DisableMiddleManagerStage;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationStage;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationWithDetectedMasterStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.User;
import io.imply.cloud.onprem.stage.OnPremAwaitAgentReplacementStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;

/**
 * SWAN specific version of {@link PlanAgentUpdateNotice}
 *
 * 1. It uses {@link OnPremAwaitAgentReplacementStage} to replace agents host by host
 * 2. It temporarily modifies maxSegmentsToMove and replicationThrottleLimit while data hosts are updated
 */
public class OnPremPlanAgentUpdateNotice extends PlanAgentUpdateNotice implements OnPremHelpers
{
  private final static Logger log = new Logger(OnPremPlanAgentUpdateNotice.class);
  private final ClusterDataManager clusterDataManager;
  /**
   * OnPremAwaitAgentReplacementStage is given this on-prem toolbox, while the other stages get the
   * inherited toolbox.
   */
  private final OnPremManagerToolbox onPremManagerToolbox;

  @Inject
  public OnPremPlanAgentUpdateNotice(OnPremManagerToolbox onPremManagerToolbox)
  {
    super(onPremManagerToolbox);
    clusterDataManager = onPremManagerToolbox.getClusterDataManager();
    this.onPremManagerToolbox = onPremManagerToolbox;
  }

  @Override
  public void innerHandle()
  {
    addInfoNotification("Fetching initial cluster state");

    // The principal may be null; it is used only to build the audit author, and null is passed
    // when it is absent.
    final User principal = ThreadLocalContext.getPrincipal();
    // The plan is built from the deployed cluster and node versions, not the latest ones, so it
    // matches what is running.
    final Cluster cluster = clusterDataManager.getVersionOrNull(
        info.getEntityId(),
        info.getDeployedClusterVersion()
    );

    // Each missing record aborts with an ISE before any state is written, so nothing is planned or
    // queued.
    if (cluster == null) {
      throw new ISE(
          "Could not get deployedCluster [%s] for cluster [%s], cannot continue.",
          info.getDeployedClusterVersion(),
          info.getEntityId()
      );
    }
    final Account account = toolbox.getAccountDataManager().getOrNull(cluster.getAccountId());
    if (account == null) {
      throw new ISE(
          "Could not get account [%s] for cluster [%s], cannot continue.",
          cluster.getAccountId(),
          info.getEntityId()
      );
    }
    final ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getVersionOrNull(
        cluster.getClusterId(),
        info.getDeployedClusterNodesVersion()
    );
    if (clusterNodes == null) {
      throw new ISE(
          "Could not get nodes [%s] for cluster [%s], cannot continue.",
          info.getDeployedClusterNodesVersion(),
          info.getEntityId()
      );
    }

    final Deque<Stage> stages = new ArrayDeque<>();
    final Map<String, NodeConfiguration> nodes = clusterNodes.getNodes();
    // Master hosts come from the full node map rather than the filtered one, so Druid API calls
    // can reach the coordinator even when no master host is being updated.
    final Set<String> masterHosts = ImmutableSet.copyOf(ClusterNodesHelper.getSortedMasterHosts(nodes));
    // By default every node is updated.
    Map<String, NodeConfiguration> nodesToUpdate = ImmutableMap.copyOf(nodes);

    // CollectionUtils treats a null or empty host list as "update all". Otherwise only listed
    // hosts are kept, and names absent from the node map are dropped: hosts {a, x} with nodes {a,
    // b} yields {a}.
    if (CollectionUtils.isNotEmpty(info.getUpdateState().getHosts())) {
      nodesToUpdate =
          nodes.entrySet()
               .stream()
               .filter(x -> info.getUpdateState().getHosts().contains(x.getKey()))
               .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    }

    Optional<String> coordinatorDynamicConfiguration = Optional.empty();

    // The filtered set is empty when none of the listed hosts exist. In that case the agent is
    // marked updated and the method returns without queueing another notice.
    if (nodesToUpdate.isEmpty()) {
      entityStateDataManager.insert(info, Info.builder().withState(State.CLUSTER_AGENT_UPDATED).build());
      addInfoNotification("No changes to apply, cluster update complete");
      return;
    }

    // The configuration is fetched only when at least one data host is updated. Otherwise the
    // Optional stays empty, and neither the modify stage nor the restore stage is added.
    if (!ClusterNodesHelper.getSortedDataHosts(nodesToUpdate).isEmpty()) {
      // If the fetch fails this is empty, and the update proceeds without changing the throttling
      // limits.
      coordinatorDynamicConfiguration = getCoordinatorDynamicConfiguration(masterHosts);
      // modify maxSegmentsToMove to optimize segment relocation for rolling update
      coordinatorDynamicConfiguration.ifPresent(
          config -> stages.add(
              new ModifyCoordinatorDynamicConfigurationStage(
                  toolbox,
                  info.getEntityId(),
                  null,
                  masterHosts,
                  toolbox.getClusterUpdateHelper().generateModifiedCoordinatorDynamicConfiguration(
                      config,
                      200,
                      2000
                  ),
                  false,
                  DruidApiClient.generateAuditAuthor(
                      principal == null ? null : principal.getDetailedUserId()
                  ),
                  String.format(
                      "Temporarily setting [maxSegmentsToMove=%d] and [replicationThrottleLimit=%d] for rolling update",
                      200,
                      2000
                  )
              )
          )
      );
    }

    // Tracks hosts that already have a replacement stage, so a host holding several roles is
    // replaced only once. For example, a host with both data and query roles gets the data
    // sequence and is skipped in the query loop.
    final List<String> modified = new ArrayList<>();

    // Each data host gets four stages in this order: disable its middle manager, wait until it is
    // idle, wait for segments to be available, then wait for its agent replacement.
    ClusterNodesHelper.getSortedDataHosts(nodesToUpdate).forEach(
        host -> {
          stages.add(new DisableMiddleManagerStage(toolbox, cluster.getClusterId(), ImplyNodeType.DATA, host, masterHosts));
          stages.add(new AwaitMiddleManagerIdleStage(toolbox, cluster.getClusterId(), ImplyNodeType.DATA, host, masterHosts));
          stages.add(new AwaitSegmentsAvailableStage(toolbox, cluster.getClusterId(), ImplyNodeType.DATA, masterHosts, null));
          stages.add(new OnPremAwaitAgentReplacementStage(onPremManagerToolbox, cluster.getClusterId(), host));
          modified.add(host);
        }
    );

    // Query hosts are replaced after all data hosts, and master hosts after that.
    ClusterNodesHelper.getSortedQueryHosts(nodesToUpdate).forEach(
        host -> {
          if (modified.contains(host)) {
            return;
          }
          stages.add(new OnPremAwaitAgentReplacementStage(onPremManagerToolbox, cluster.getClusterId(), host));
          modified.add(host);
        }
    );

    ClusterNodesHelper.getSortedMasterHosts(nodesToUpdate).forEach(
        host -> {
          if (modified.contains(host)) {
            return;
          }
          stages.add(new OnPremAwaitAgentReplacementStage(onPremManagerToolbox, cluster.getClusterId(), host));
          modified.add(host);
        }
    );

    // restore modified coordinator dynamic configurations to its original value
    coordinatorDynamicConfiguration.ifPresent(
        config -> stages.add(
            new ModifyCoordinatorDynamicConfigurationWithDetectedMasterStage(
                toolbox,
                info.getEntityId(),
                null,
                config,
                true,
                DruidApiClient.generateAuditAuthor(
                    principal == null ? null : principal.getDetailedUserId()
                ),
                "Restoring [maxSegmentsToMove] and [replicationThrottleLimit] to original values after rolling update"
            )
        )
    );

    // Stages are numbered from 1 and the completed list is cleared. The original coordinator
    // configuration, or null, is kept in the update state alongside the plan.
    final UpdateState updateState = UpdateState.builder(info.getUpdateState())
                                               .pendingRollingStages(toolbox.getStageHelper().tagWithStageNumbers(stages, 1))
                                               .completedRollingStages(new ArrayDeque<>())
                                               .currentState(State.CLUSTER_AGENT_UPDATE_IN_PROGRESS)
                                               .clearTimerAndCounters()
                                               .cancelAllowed(true)
                                               .coordinatorDynamicConfiguration(coordinatorDynamicConfiguration.orElse(null))
                                               .build();

    // The in-progress state and the plan are written together.
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(State.CLUSTER_AGENT_UPDATE_IN_PROGRESS)
            .withUpdateState(updateState)
            .build()
    );

    log.info("Update plan: [%s]", updateState);
    addInfoNotification("Submitting plan for execution");
    // The next notice is queued only on this path; the empty-plan path returns without queueing
    // one.
    setQueueNextNotice();
  }

  /**
   * Reads the current coordinator dynamic configuration through Retryable. Any exception left
   * after the retries is logged at info level and yields an empty result, so a read failure never
   * stops planning.
   */
  private Optional<String> getCoordinatorDynamicConfiguration(Set<String> masterHosts)
  {
    try {
      return Optional.of(
          Retryable.of(
              () -> toolbox.getDruidApiClient().getCoordinatorDynamicConfiguration(masterHosts, info.getEntityId()),
              3,
              2,
              true
          )
      );
    } catch (Exception e) {
      log.info(
          e,
          "Failed to fetch coordinator dynamic configuration for cluster [%s], continuing without adjusting maxSegmentsToMove",
          info.getEntityId()
      );
      return Optional.empty();
    }
  }
}
