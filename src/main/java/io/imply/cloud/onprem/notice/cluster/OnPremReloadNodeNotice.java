/*
 * Reloads a single node of an on-prem cluster by running a short stage plan at once instead of
 * queuing it. The host comes from the notice's custom data. The plan writes the node's config
 * server request payload (skipped in Kubernetes mode), fetches its config bundle and turns it into
 * services. A failed run places the host in a cooldown kept in a static map shared by all
 * instances. Later notices that ask for the cooldown then skip that host until the count runs out.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.ReloadNodeNotice;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.Status;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OnPremReloadNodeNotice extends ReloadNodeNotice implements OnPremHelpers
{
  private final static Logger log = new Logger(OnPremReloadNodeNotice.class);
  /**
   * Maps each host to the number of cycles it still has to be skipped. The map is static, so the
   * count survives from one notice instance to the next.
   */
  private static final Map<String, Integer> FAILURE_COOLDOWN_MAP = new HashMap<>();
  /**
   * Each failure sets the count to 5, so the next five cooldown-requesting notices for that host
   * are skipped. The counts 5, 4, 3, 2 and 1 are each skipped and decremented, and processing
   * resumes at 0.
   */
  private static final int FAILURE_COOLDOWN_CYCLES = 5;

  public static final String NODE_ADDRESS_KEY = "nodeAddress";
  public static final String USE_FAILURE_COOLDOWN_KEY = "useFailureCooldown";

  private final OnPremManagerToolbox onPremManagerToolbox;

  @Inject
  public OnPremReloadNodeNotice(final OnPremManagerToolbox toolbox)
  {
    super(toolbox);
    this.onPremManagerToolbox = toolbox;
  }

  @Override
  public void innerHandle()
  {
    final String host = getCustomData(NODE_ADDRESS_KEY, String.class);
    final Boolean useFailureCooldown = getCustomData(USE_FAILURE_COOLDOWN_KEY, Boolean.class);

    // A missing host is an error. A missing or false cooldown flag only disables the cooldown.
    if (host == null) {
      throw new ISE("Could not fetch " + NODE_ADDRESS_KEY + " from customData");
    }

    // When the cooldown is requested, a node whose last reload failed is skipped for a number of cycles
    if (useFailureCooldown
        != null && useFailureCooldown && FAILURE_COOLDOWN_MAP.get(host) != null && FAILURE_COOLDOWN_MAP.get(host) > 0) {
      log.info("Skipping processing of node [%s] which is in failure cooldown: %d", host, FAILURE_COOLDOWN_MAP.get(
              host));
      // The count drops only on skipped calls that have the flag set. Notices without the flag
      // neither skip nor decrement, and an entry at zero stays in the map.
      FAILURE_COOLDOWN_MAP.compute(host, (k, v) -> v - 1);
      return;
    }

    final OnPremCluster cluster = onprem(toolbox.getClusterDataManager().get(info.getEntityId()));
    final String groveServer = onprem(toolbox.getAccountDataManager().get(cluster.getAccountId())).getGroveServer();
    final ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().get(cluster.getClusterId());

    // A host that is missing from the stored layout, or that has no node types, is logged and
    // dropped without entering the cooldown.
    if (clusterNodes.getNodes() == null || clusterNodes.getNodes().get(host) == null) {
      log.error("Node [%s] was not part of expected cluster [%s]", host, cluster.getClusterId());
      return;
    }
    final Set<ImplyNodeType> nodeTypes = clusterNodes.getNodes().get(host).getNodeTypes();
    if (nodeTypes == null || nodeTypes.isEmpty()) {
      log.error("Node [%s] is not assigned an Imply node type", host);
      return;
    }

    final List<Stage> reloadPlan = new ArrayList<>();
    // No config server request payload is written in Kubernetes mode
    if (!toolbox.getApplicationConfig().isKubernetesMode()) {
      reloadPlan.add(new OnPremWriteConfigServerRequestPayloadStage(
              toolbox,
              cluster.getClusterId(),
              nodeTypes,
              groveServer,
              host,
              cluster.getConfigServerKey()
      ));
    }
    // The fetch and become-services stages take host lists; a singleton list limits them to this
    // node.
    reloadPlan.add(new OnPremFetchConfigBundleStage(onPremManagerToolbox, cluster.getClusterId(), groveServer, Collections.singletonList(
            host
    )));
    reloadPlan.add(new OnPremBecomeServicesStage(onPremManagerToolbox, cluster.getClusterId(), groveServer, Collections.singletonList(
            host
    )));

    // Only a false result starts the cooldown. Success leaves the map untouched, and with the flag
    // set the host's entry is then absent or zero.
    if (!executeStagesImmediately(reloadPlan)) {
      FAILURE_COOLDOWN_MAP.put(host, FAILURE_COOLDOWN_CYCLES);
    }
  }

  @Override
  protected Status getFailureStatus()
  {
    return Status.WARNING;
  }
}
