/*
 * Builds and stores the staged plan that creates an on-prem cluster. innerHandle loads the cluster
 * and its node layout and lets the security helper possibly update the cluster. It then writes an
 * Info that moves the entity to CLUSTER_STAGED_CREATION_IN_PROGRESS, carrying the UpdateState from
 * generateCreationStages, and queues the next notice. The plan is a deque of stages in a fixed
 * order: optional metadata database and ZooKeeper checks, one request payload write per typed
 * node, a fetch-bundle and become-services pair per group of up to ten hosts, then optional
 * readiness waits. Timeouts and exceptions both end in a state that requires deletion.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.common.collect.Lists;
import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PlanClusterCreationNotice;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.stage.OnPremAwaitDataInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitMasterInstancesAvailableStage;
import io.imply.cloud.onprem.stage.OnPremAwaitQueryInstancesAvailableStage;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremCheckZooKeeperStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremMaybeCreateMetadataDatabaseStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.ClusterNodesHelper;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class OnPremPlanClusterCreationNotice extends PlanClusterCreationNotice implements OnPremHelpers
{
  /**
   * Holds the injected toolbox under its on-prem type, so on-prem-only getters such as the
   * security helper and the on-prem config can be reached.
   */
  private final OnPremManagerToolbox onPremManagerToolbox;
  private final ClusterDataManager clusterDataManager;

  @Inject
  public OnPremPlanClusterCreationNotice(
          final OnPremManagerToolbox toolbox
  )
  {
    super(toolbox);
    this.onPremManagerToolbox = toolbox;
    this.clusterDataManager = toolbox.getClusterDataManager();
  }

  @Override
  public void innerHandle()
  {
    // The notice's entity id is used as the cluster id. The layout is fetched with getOrNull, so
    // clusterNodes may be null; generateCreationStages handles that case.
    OnPremCluster cluster = onprem(clusterDataManager.get(info.getEntityId()));
    ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getOrNull(cluster.getClusterId());
    addInfoNotification("Planning cluster creation");

    // cluster is reassigned because the helper returns a cluster that may have been updated. The
    // plan and the recorded config server version below both come from the returned value, and the
    // helper's messages are shown as info notifications.
    cluster = onPremManagerToolbox.getOnPremClusterSecurityHelper().maybeUpdateSecurity(
            cluster,
            message -> addInfoNotification(message)
    );

    // The plan is built inside this call, so the new state, the pending stages and the cluster
    // version are written together in one Info.
    entityStateDataManager.insert(
            info,
            Info.builder()
                .withState(State.CLUSTER_STAGED_CREATION_IN_PROGRESS)
                .withUpdateState(generateCreationStages(cluster, clusterNodes))
                .withConfigServerClusterVersion(cluster.getVersion())
                .build()
    );
    addInfoNotification("Submitting cluster creation plan for execution");
    setQueueNextNotice();
  }

  private UpdateState generateCreationStages(OnPremCluster cluster, ClusterNodes clusterNodes)
  {
    // groveServer is read from the owning account, not the cluster, and is passed to every
    // payload, fetch and become-services stage.
    String groveServer = onprem(toolbox.getAccountDataManager().get(cluster.getAccountId())).getGroveServer();

    // creates and checks nodes
    // on-prem creation plan create metadata store and checks zookeeper prior to creating the cluster

    final Deque<Stage> creationPlan = new ArrayDeque<>();

    // Stages run in deque insertion order. The metadata database and ZooKeeper checks, when the
    // config does not skip them, therefore come before any node work.
    if (!onPremManagerToolbox.getOnPremManagerConfig().isSkipClusterMetadataStoreCheck()) {
      creationPlan.add(new OnPremMaybeCreateMetadataDatabaseStage(toolbox, cluster.getClusterId()));
    }

    if (!onPremManagerToolbox.getOnPremManagerConfig().isSkipClusterZkCheck()) {
      creationPlan.add(new OnPremCheckZooKeeperStage(toolbox, cluster.getClusterId()));
    }

    // If no layout is stored, or it has no nodes, the plan holds only the optional checks, or
    // nothing at all when both are skipped.
    if (clusterNodes != null &&
        clusterNodes.getNodes() != null &&
        !clusterNodes.getNodes().isEmpty()) {
      // Drops hosts whose configuration or node type set is null or empty. Such hosts get no
      // stages and are not counted in the readiness waits. The resulting map is keyed by host.
      final Map<String, NodeConfiguration> nodes =
              clusterNodes.getNodes()
                          .entrySet()
                          .stream()
                          .filter(x -> (x.getValue() != null && x.getValue().getNodeTypes() != null && !x.getValue().getNodeTypes().isEmpty()))
                          .collect(Collectors.toMap(
                                  Map.Entry::getKey,
                                  Map.Entry::getValue
                          ));

      // Queues one payload stage per host, and all payloads are queued before any bundle fetch.
      // The iteration order of the collected map is not guaranteed, so host order can differ
      // between runs.
      for (final Map.Entry<String, NodeConfiguration> entry : nodes.entrySet()) {
        final Set<ImplyNodeType> nodeTypes = entry.getValue().getNodeTypes();

        creationPlan.add(new OnPremWriteConfigServerRequestPayloadStage(
                toolbox,
                cluster.getClusterId(),
                nodeTypes,
                groveServer,
                entry.getKey(),
                cluster.getConfigServerKey()
        ));
      }

      final List<String> hosts = new ArrayList<>(nodes.keySet());
      // Lists.partition returns consecutive groups of at most 10 hosts. For example, 23 hosts give
      // groups of 10, 10 and 3, so three fetch/become pairs are queued.
      final List<List<String>> hostChunks = Lists.partition(hosts, 10);

      // fetch the config bundle and become services per chunk of hosts, once all request payloads are written
      for (final List<String> hostChunk : hostChunks) {
        // Each group is fetched and then turned into services before the next group's stages, so
        // hosts come up in groups of at most ten.
        creationPlan.add(new OnPremFetchConfigBundleStage(onPremManagerToolbox, cluster.getClusterId(), groveServer, hostChunk));
        creationPlan.add(new OnPremBecomeServicesStage(onPremManagerToolbox, cluster.getClusterId(), groveServer, hostChunk));
      }

      if (!toolbox.getManagerConfig().isSkipClusterReadyValidation()) {
        // The expected counts are the sizes of the master, data and query host lists that the
        // helper derives from the filtered nodes.
        creationPlan.add(new OnPremAwaitMasterInstancesAvailableStage(toolbox, cluster.getClusterId(), ClusterNodesHelper.getSortedMasterHosts(nodes).size()));
        creationPlan.add(new OnPremAwaitDataInstancesAvailableStage(onPremManagerToolbox, cluster.getClusterId(), ClusterNodesHelper.getSortedDataHosts(nodes).size()));
        creationPlan.add(new OnPremAwaitQueryInstancesAvailableStage(toolbox, cluster.getClusterId(), ClusterNodesHelper.getSortedQueryHosts(nodes).size()));
      }
    }

    // Numbers the stages from 1 in plan order. This runs only after every stage is added, so the
    // numbering covers the whole plan.
    toolbox.getStageHelper().tagWithStageNumbers(creationPlan, 1);

    // Starts from the existing UpdateState and replaces its pending stages with this plan. It also
    // empties the completed stages and resets timers and counters, so no progress from an earlier
    // attempt carries over.
    final UpdateState.Builder updateStateBuilder = UpdateState.builder(info.getUpdateState())
                                                             .pendingRollingStages(creationPlan)
                                                             .completedRollingStages(new ArrayDeque<>())
                                                             .currentState(State.CLUSTER_STAGED_CREATION_IN_PROGRESS)
                                                             .clearTimerAndCounters();

    return updateStateBuilder.build();
  }

  @Override
  protected State getTimeoutState()
  {
    // A timeout is treated the same as an exception.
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
    return Status.WARNING;
  }

}
