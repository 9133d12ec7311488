/*
 * Polls until enough data nodes of a cluster report healthy Druid services. innerRun narrows the
 * account's grove nodes to those running Imply, active on this cluster and holding a data-type
 * role. It then counts each node's health checks through the Druid API client. For SaaS or IOW
 * configurations only the historical status is counted; otherwise both the historical and the
 * middleManager counts must reach numInstances. A false result keeps the stage waiting, bounded by
 * the completion timeout from the on-prem manager config.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.stage.AwaitDataInstancesAvailableStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitDataInstancesAvailableStage extends AwaitDataInstancesAvailableStage implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremAwaitDataInstancesAvailableStage.class);

  /**
   * Minimum count that each checked service must reach; the comparison is >=, so extra healthy
   * nodes still pass.
   */
  private final Integer numInstances;
  private final OnPremManagerToolbox onPremManagerToolbox;

  @JsonCreator
  public OnPremAwaitDataInstancesAvailableStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("numInstances") Integer numInstances
  )
  {
    super(toolbox, clusterId, ImplyNodeType.DATA);
    this.onPremManagerToolbox = toolbox;
    this.numInstances = numInstances;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = this.toolbox.getClusterDataManager().getOrNull(this.getClusterId());
    Account account = this.toolbox.getAccountDataManager().get(cluster != null ? cluster.getAccountId() : "onprem");
    // Only nodes whose active cluster id equals this stage's cluster id are counted, so nodes from
    // other clusters on the same grove server are ignored.
    List<Node> groveNodes = this.toolbox.getGroveClient().getGroveNodes(account.getGroveServer(), true)
                                        .stream()
                                        .filter(Node::isImplyRunning)
                                        .filter(x -> this.getClusterId().equals(x.getActiveClusterId()))
                                        .filter(x -> x.getImplyNodeTypes().stream().anyMatch(ImplyNodeType::isDataType))
                                        .collect(Collectors.toList());

    if (this.toolbox.getApplicationConfig().isSaaS() || this.toolbox.getApplicationConfig().isIOW()) {
      return isDataReadyWithoutMM(groveNodes);
    } else {
      return isDataReadyWithMM(groveNodes);
    }
  }

  private boolean isDataReadyWithoutMM(List<Node> groveNodes)
  {
    int historicalOKCount = 0;
    Set<String> unresponsiveNodes = new HashSet<>();
    // Each node adds at most one to the count, and a failing node is listed by its address in the
    // log message.
    for (Node node : groveNodes) {
      if (this.toolbox.getDruidApiClient().isHistoricalStatusOK(node.getAddress(), this.getClusterId())) {
        historicalOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }
    }

    log.info(
        "Waiting for at least [%d] data nodes available; found [%d] historical (awaiting: %s)",
        this.numInstances,
        historicalOKCount,
        unresponsiveNodes
    );

    return historicalOKCount >= this.numInstances;
  }

  private boolean isDataReadyWithMM(List<Node> groveNodes)
  {
    int historicalOKCount = 0;
    int middleManagerOKCount = 0;
    Set<String> unresponsiveNodes = new HashSet<>();
    // Both checks run on every node, and a node failing either check appears once in the set.
    // Example: numInstances 3 with three nodes, all historicals OK and one middleManager down,
    // gives counts 3 and 2, so the result is false.
    for (Node node : groveNodes) {
      if (this.toolbox.getDruidApiClient().isHistoricalStatusOK(node.getAddress(), this.getClusterId())) {
        historicalOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }
      if (this.toolbox.getDruidApiClient().isMiddleManagerStatusOK(node.getAddress(), this.getClusterId())) {
        middleManagerOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }
    }

    log.info(
        "Waiting for at least [%d] data nodes available; found [%d] historical / [%d] middleManager nodes (awaiting: %s)",
        this.numInstances,
        historicalOKCount,
        middleManagerOKCount,
        unresponsiveNodes
    );
    return historicalOKCount >= this.numInstances && middleManagerOKCount >= this.numInstances;
  }

  @JsonProperty
  public Integer getNumInstances()
  {
    return numInstances;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // The timeout comes from the on-prem manager config rather than from the base stage.
    return onPremManagerToolbox.getOnPremManagerConfig().getDataInstanceAvailableTimeout().getMinutes();
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    // Example: numInstances 1 gives "Waiting for [1] data node to be available"; any other count
    // adds an "s".
    return String.format(
            "Waiting for [%d] data node%s to be available",
            this.getNumInstances(),
            this.getNumInstances() == 1 ? "" : "s"
    );
  }
}
