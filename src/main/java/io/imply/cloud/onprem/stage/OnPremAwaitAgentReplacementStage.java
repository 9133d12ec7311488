/*
 * Waits for a replacement host to come online, then moves the original host's node configuration
 * to it in the cluster's stored node map, and generates follow-up stages for the move. innerRun
 * returns false to keep waiting until the replacement is a known, online grove node. On success it
 * saves a new ClusterNodes version and records that version in the entity state. The
 * generateStages field links the two methods: when the original host is already gone or a cattle
 * host timed out, generateStages() returns no stages. Otherwise generateStages() reads the node
 * map saved by innerRun, so it depends on innerRun having succeeded first.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.stage.AwaitAgentReplacementStage;
import io.imply.cloud.manager.util.StageGenerator;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.NodeConfiguration;
import io.imply.cloud.model.Stage;
import io.imply.cloud.onprem.stage.creation.OnPremBecomeServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.stage.creation.OnPremStopServicesStage;
import io.imply.cloud.onprem.stage.creation.OnPremWriteConfigServerRequestPayloadStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitAgentReplacementStage extends AwaitAgentReplacementStage implements OnPremHelpers,
  StageGenerator
{
  private static final Logger log = Logger.from(OnPremAwaitAgentReplacementStage.class);

  /**
   * Minutes after the stage start time after which a cattle host stops waiting for its
   * replacement.
   */
  private static final int CATTLE_TIMEOUT_MINS = 5;

  /**
   * Cleared by innerRun on the host-already-gone and cattle-timeout paths, and read by
   * generateStages().
   */
  private boolean generateStages = true;

  private final OnPremManagerToolbox onPremManagerToolbox;

  public OnPremAwaitAgentReplacementStage(OnPremManagerToolbox toolbox, String clusterId, String host)
  {
    this(toolbox, clusterId, host, null);
  }

  @JsonCreator
  public OnPremAwaitAgentReplacementStage(
    @JacksonInject OnPremManagerToolbox toolbox,
    @JsonProperty("clusterId") String clusterId,
    @JsonProperty("host") String host,
    @JsonProperty("replacement") String replacement
  )
  {
    super(toolbox, clusterId, host, replacement);
    this.onPremManagerToolbox = toolbox;
  }

  @Override
  public boolean innerRun()
  {
    // A missing cluster falls back to the account id "onprem" for the grove node lookup.
    Cluster cluster = this.toolbox.getClusterDataManager().getOrNull(this.getClusterId());
    Account account = this.toolbox.getAccountDataManager().get(cluster != null ? cluster.getAccountId() : "onprem");

    List<Node> groveNodes = this.toolbox.getGroveClient().getGroveNodes(account.getGroveServer(), true);

    ClusterNodes nodes = this.toolbox.getClusterNodesDataManager().get(this.getClusterId());
    Map<String,NodeConfiguration> nodeMap = nodes.getNodes();

    // Removing the host here both fetches its configuration and drops the original host from the
    // map that is saved after the swap.
    NodeConfiguration configuration = nodeMap.remove(this.getHost());

    if (configuration == null) {
      // this can happen if an intermediate attempt successfully swapped the original host for the replacement
      // if we get here yet can't find the original host, we can be safe in assuming the replacement is in place
      log.info("Host [%s] is no longer registered, skipping replacement", this.getHost());
      this.generateStages = false;
      return true;
    }

    if (BooleanUtils.isTrue(configuration.isCattle())) {
      // Example: a cattle host whose stage started at time t and is checked after t plus 5 minutes
      // completes without moving its configuration and without generating stages.
      if (this.getState().getStageStartTime().plusMinutes(CATTLE_TIMEOUT_MINS).isBeforeNow()) {
        // we've timed out waiting for a new host to come online to replace the cattle host
        this.generateStages = false;
        return true;
      }
    }

    // we don't want to attempt to swap a host in that is not a registered / online grove node
    if (this.getReplacement() == null) {
      return false;
    }

    // The replacement must match a grove node's address exactly; an unknown or offline node
    // returns false so the stage is run again.
    Optional<Node> possibleNode = groveNodes.stream()
                                       .filter(x -> this.getReplacement().equals(x.getAddress()))
                                       .findFirst();

    if (!possibleNode.isPresent()) {
      log.info("Host [%s] is not connected to grove", this.getReplacement());
      return false;
    }

    Node node = possibleNode.get();
    if (!node.isOnline()) {
      log.info("Host [%s] is not online", this.getReplacement());
      return false;
    }

    // The original configuration, node types included, is reused unchanged under the replacement's
    // address.
    nodeMap.put(this.getReplacement(), configuration);

    // The ClusterNodes returned by insert carries the new version that is recorded in the entity
    // state next.
    nodes = this.toolbox.getClusterNodesDataManager().insert(
      nodes.cloner().withNodes(nodeMap).build(),
      "SYSTEM_AGENT",
      true,
      false
    );

    toolbox.getEntityStateDataManager().insert(
      cluster,
      Info.builder()
          .withDeployedClusterNodesVersion(nodes.getVersion())
          .build()
    );

    return true;
  }

  @Override
  public List<Stage> generateStages()
  {
    if (!this.generateStages) {
      return Collections.emptyList();
    }

    Cluster cluster = this.toolbox.getClusterDataManager().get(this.getClusterId());
    // getIfNull substitutes "onprem" only when the account id is null; unlike innerRun, this uses
    // get rather than getOrNull for the cluster.
    Account account = this.toolbox.getAccountDataManager().get(ObjectUtils.getIfNull(cluster.getAccountId(), "onprem"));

    ClusterNodes nodes = this.toolbox.getClusterNodesDataManager().get(this.getClusterId());
    // Looked up under the replacement's key, which innerRun has just written into the saved node
    // map.
    NodeConfiguration configuration = nodes.getNodes().get(this.getReplacement());

    // The stages are built in this order: stop services on the old host, write the config server
    // payload for the replacement's node types, fetch the config bundle on the replacement, then
    // OnPremBecomeServicesStage for the replacement.
    ImmutableList.Builder<Stage> builder = ImmutableList.<Stage>builder()
        .add(new OnPremStopServicesStage(
            this.toolbox,
            this.getClusterId(),
            account.getGroveServer(),
            Collections.singletonList(this.getHost())
        ))
        .add(new OnPremWriteConfigServerRequestPayloadStage(
            this.toolbox,
            cluster.getClusterId(),
            configuration.getNodeTypes(),
            account.getGroveServer(),
            this.getReplacement(),
            cluster.getConfigServerKey()
        ))
        .add(new OnPremFetchConfigBundleStage(
            onprem(this.toolbox),
            cluster.getClusterId(),
            account.getGroveServer(),
            ImmutableList.of(this.getReplacement())
        ))
        .add(new OnPremBecomeServicesStage(
            onprem(this.toolbox),
            cluster.getClusterId(),
            account.getGroveServer(),
            ImmutableList.of(this.getReplacement())
        ));

    // At most one await stage is added, with data taking precedence over query and query over
    // master, so a host with both data and query types waits only on data nodes. The expected
    // count is the number of hosts of that role in the updated node map.
    if (configuration.getNodeTypes().stream().anyMatch(ImplyNodeType::isDataType)) {
      builder.add(new OnPremAwaitDataInstancesAvailableStage(
          this.onPremManagerToolbox,
          cluster.getClusterId(),
          ClusterNodesHelper.getSortedDataHosts(nodes.getNodes()).size()
      ));
    } else if (configuration.getNodeTypes().stream().anyMatch(ImplyNodeType.QUERY::equals)) {
      builder.add(new OnPremAwaitQueryInstancesAvailableStage(
          toolbox,
          cluster.getClusterId(),
          ClusterNodesHelper.getSortedQueryHosts(nodes.getNodes()).size()
      ));
    } else if (configuration.getNodeTypes().stream().anyMatch(ImplyNodeType.MASTER::equals)) {
      builder.add(new OnPremAwaitMasterInstancesAvailableStage(
          toolbox,
          cluster.getClusterId(),
          ClusterNodesHelper.getSortedMasterHosts(nodes.getNodes()).size()
      ));
    }
    return builder.build();
  }
}
