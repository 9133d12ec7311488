/*
 * Waits until enough master nodes of a cluster answer both the coordinator and overlord status
 * checks, and restarts stuck nodes once half the stage timeout has passed. innerRun asks the Grove
 * server of the cluster's account for nodes and keeps those running Imply on this cluster with the
 * MASTER type. It probes each address through the Druid API client and logs the counts.
 * possiblyReloadNodes then reuses the unfiltered Grove node list together with the set of
 * unresponsive addresses gathered in innerRun.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.grove.Node;
import io.imply.cloud.grove.ServiceEntry;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.AwaitMasterInstancesAvailableStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.Logger;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitMasterInstancesAvailableStage extends AwaitMasterInstancesAvailableStage implements OnPremHelpers
{
  private final static Logger log = new Logger(OnPremAwaitMasterInstancesAvailableStage.class);

  /**
   * Minimum number of masters that must pass each check; it is compared with >=, so extra healthy
   * masters still succeed.
   */
  private final Integer numInstances;

  @JsonCreator
  public OnPremAwaitMasterInstancesAvailableStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("numInstances") Integer numInstances
  )
  {
    super(toolbox, clusterId, ImplyNodeType.MASTER);

    this.numInstances = numInstances;
  }

  @Override
  public boolean innerRun()
  {
    // getOrNull allows a missing cluster record; in that case the account lookup falls back to the
    // "onprem" account id.
    final Cluster cluster = toolbox.getClusterDataManager().getOrNull(getClusterId());
    final Account account = toolbox.getAccountDataManager().get(cluster != null
                                                                ? cluster.getAccountId()
                                                                : "onprem");
    final List<Node> groveNodes = toolbox.getGroveClient().getGroveNodes(account.getGroveServer(), true);
    // Only addresses are kept for probing; the full groveNodes list is kept separately for
    // possiblyReloadNodes.
    final List<String> hosts = groveNodes.stream()
                                         .filter(Node::isImplyRunning)
                                         .filter(x -> getClusterId().equals(x.getActiveClusterId()))
                                         .filter(x -> x.getImplyNodeTypes().stream().anyMatch(ImplyNodeType.MASTER::equals))
                                         .map(Node::getAddress)
                                         .collect(Collectors.toList());

    int coordinatorOKCount = 0;
    int overlordOKCount = 0;
    Set<String> unresponsiveNodes = new HashSet<>();

    // Each host is probed independently for coordinator and overlord; a host failing both checks
    // is still recorded once, since unresponsiveNodes is a Set.
    for (String host : hosts) {
      if (toolbox.getDruidApiClient().isCoordinatorStatusOK(host, getClusterId())) {
        coordinatorOKCount++;
      } else {
        unresponsiveNodes.add(host);
      }

      if (toolbox.getDruidApiClient().isOverlordStatusOK(host, getClusterId())) {
        overlordOKCount++;
      } else {
        unresponsiveNodes.add(host);
      }
    }

    log.info(
        "Waiting for at least [%d] master nodes available; found [%d] coordinator / [%d] overlord nodes (awaiting: %s)",
        numInstances,
        coordinatorOKCount,
        overlordOKCount,
        unresponsiveNodes
    );

    // Called on every poll before the result is computed, so unresponsive nodes can be restarted
    // even on a run that returns true.
    possiblyReloadNodes(cluster, groveNodes, unresponsiveNodes);

    // Example: numInstances 3 with 3 coordinators OK but only 2 overlords OK returns false.
    return coordinatorOKCount >= numInstances && overlordOKCount >= numInstances;
  }

  private void possiblyReloadNodes(
      Cluster cluster,
      final List<Node> groveNodes,
      Set<String> unresponsiveNodes
  )
  {
    // Half of the 30-minute completion timeout: 30 * 60 / 2 = 900 seconds.
    final int timeoutInSeconds = getCompletionTimeoutInMinutes() * 60 / 2;

    // Acts only once the stage start time plus 900 seconds is no longer in the future; before
    // that, unresponsive nodes are left alone.
    if (!getState().getStageStartTime()
                   .plusSeconds(timeoutInSeconds)
                   .isAfterNow()) {
      groveNodes.stream()
                .filter(node -> unresponsiveNodes.contains(node.getAddress()))
                .filter(node -> {
                  // A node is restarted only if its "imply" service entry reports a time above the
                  // 900-second threshold; nodes without that entry are skipped.
                  final Optional<ServiceEntry> entry = node.getServices()
                                                           .stream()
                                                           .filter(service -> "imply".equals(service.getName()))
                                                           .findFirst();
                  if (entry.isPresent()) {
                    return entry.get().getTimeInSeconds() > timeoutInSeconds;
                  }

                  return false;
                })
                .map(Node::getAddress)
                .forEach(addr -> toolbox.getNodeHelper().restartNode(cluster, addr));
    }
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
    // Pluralises on numInstances, e.g. 1 gives "master node" and 3 gives "master nodes".
    return String.format(
        "Waiting for [%d] master node%s to be available",
        numInstances,
        numInstances == 1 ? "" : "s"
    );
  }
}
