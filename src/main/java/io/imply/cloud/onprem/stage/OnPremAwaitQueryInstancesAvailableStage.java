/*
 * Waits until enough query nodes of a cluster pass the broker and router status checks, plus the
 * Pivot health check unless the application runs as SaaS or IOW. innerRun fetches Grove nodes from
 * the cluster's account and keeps those running Imply on this cluster with the QUERY type. It
 * passes them to one of two checkers that differ only in the Pivot probe. Each checker counts
 * per-service successes, logs the counts with the unresponsive addresses, and compares each count
 * with numInstances.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.grove.Node;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.AwaitQueryInstancesAvailableStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitQueryInstancesAvailableStage extends AwaitQueryInstancesAvailableStage implements OnPremHelpers
{
  private final static Logger log = new Logger(OnPremAwaitQueryInstancesAvailableStage.class);

  /**
   * Minimum per-service count of healthy query nodes; compared with >=.
   */
  private final Integer numInstances;

  @JsonCreator
  public OnPremAwaitQueryInstancesAvailableStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("numInstances") Integer numInstances
  )
  {
    super(toolbox, clusterId, ImplyNodeType.QUERY);

    this.numInstances = numInstances;
  }

  @Override
  public boolean innerRun()
  {
    // getOrNull allows a missing cluster record, in which case the "onprem" account id is used for
    // the Grove lookup.
    final Cluster cluster = toolbox.getClusterDataManager().getOrNull(getClusterId());
    final Account account = toolbox.getAccountDataManager().get(cluster != null
                                                                ? cluster.getAccountId()
                                                                : "onprem");
    // Filtering happens before the checkers, so they only ever see nodes running Imply for this
    // cluster with the QUERY type.
    final List<Node> groveNodes = toolbox.getGroveClient().getGroveNodes(account.getGroveServer(), true)
                                         .stream()
                                         .filter(Node::isImplyRunning)
                                         .filter(x -> getClusterId().equals(x.getActiveClusterId()))
                                         .filter(x -> x.getImplyNodeTypes().stream().anyMatch(ImplyNodeType.QUERY::equals))
                                         .collect(Collectors.toList());

    // Either the SaaS or the IOW flag is enough to skip the Pivot probe.
    if (toolbox.getApplicationConfig().isSaaS() || toolbox.getApplicationConfig().isIOW()) {
      return isBrokerReadyWithoutPivot(groveNodes);
    } else {
      return isBrokerReadyWithPivot(groveNodes);
    }
  }

  private boolean isBrokerReadyWithoutPivot(List<Node> groveNodes)
  {
    int brokerOKCount = 0;
    int routerOKCount = 0;
    Set<String> unresponsiveNodes = new HashSet<>();

    // Counts are per service, not per node: a node passing the broker check but failing the router
    // check adds to the broker count and to the unresponsive set.
    for (Node node : groveNodes) {
      if (toolbox.getDruidApiClient().isBrokerStatusOK(node.getAddress(), getClusterId())) {
        brokerOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }

      if (toolbox.getDruidApiClient().isRouterStatusOK(node.getAddress(), getClusterId())) {
        routerOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }
    }

    log.info(
        "Waiting for at least [%d] query nodes available; found [%d] broker / [%d] router (awaiting: %s)",
        numInstances,
        brokerOKCount,
        routerOKCount,
        unresponsiveNodes
    );

    // Example: numInstances 2 with 2 brokers and 1 router OK returns false.
    return brokerOKCount >= numInstances &&
           routerOKCount >= numInstances;
  }

  private boolean isBrokerReadyWithPivot(List<Node> groveNodes)
  {
    int brokerOKCount = 0;
    int routerOKCount = 0;
    int pivotOKCount = 0;
    Set<String> unresponsiveNodes = new HashSet<>();

    for (Node node : groveNodes) {
      if (toolbox.getDruidApiClient().isBrokerStatusOK(node.getAddress(), getClusterId())) {
        brokerOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }

      if (toolbox.getDruidApiClient().isRouterStatusOK(node.getAddress(), getClusterId())) {
        routerOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }

      // The Pivot probe also takes the node's manager cluster version alongside its address and
      // the cluster id.
      if (toolbox.getDruidApiClient().isPivotHealthOK(
          node.getAddress(),
          getClusterId(),
          node.getManagerClusterVersion()
      )) {
        pivotOKCount++;
      } else {
        unresponsiveNodes.add(node.getAddress());
      }
    }

    log.info(
        "Waiting for at least [%d] query nodes available; found [%d] broker / [%d] router / [%d] Pivot nodes " +
        "(awaiting: %s)",
        numInstances,
        brokerOKCount,
        routerOKCount,
        pivotOKCount,
        unresponsiveNodes
    );

    // All three counts must reach numInstances; e.g. with 2 required, brokers 2, routers 2 and
    // Pivot 1 returns false.
    return brokerOKCount >= numInstances &&
           routerOKCount >= numInstances &&
           pivotOKCount >= numInstances;
  }

  @JsonProperty
  public Integer getNumInstances()
  {
    return numInstances;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 30;
  }

  @JsonProperty
  public String getDescription()
  {
    // Pluralises on numInstances, e.g. 1 gives "query node" and 2 gives "query nodes".
    return String.format(
        "Waiting for [%d] query node%s to be available",
        numInstances,
        numInstances == 1 ? "" : "s"
    );
  }
}
