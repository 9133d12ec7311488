/*
 * Polls Druid through the master hosts and finishes once every clone reports IN_PROGRESS with few
 * enough segment loads remaining and at least one synced broker is found. Each run fetches the
 * clone status, works out a tolerated remaining-load threshold from the execution count, and
 * returns true only when all checks pass; otherwise it returns false. With no clone status at all,
 * it finishes when the cluster has no datasources or none with non-realtime segments.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.druid.CloneStatus;
import io.imply.cloud.model.druid.SyncedBroker;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Set;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.Range;

public class AwaitCloneSegmentsAvailableStage extends MasterHostsStage
{
  private static final Logger log = Logger.from(AwaitCloneSegmentsAvailableStage.class);
  /**
   * Executions that must pass before any remaining segment loads are tolerated.
   */
  private static final int NUM_EXECUTIONS_BEFORE_ALLOWING_SEGMENTS_WAITING_TO_LOAD = 30;
  /**
   * Upper bound on the tolerated remaining-load threshold.
   */
  private static final int MAX_SEGMENTS_ALLOWED_TO_BE_LOADING = 20;
  private final Set<String> masterHosts;

  @JsonCreator
  public AwaitCloneSegmentsAvailableStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
  }

  @Override
  public boolean innerRun()
  {
    DruidApiClient druidApiClient = toolbox.getDruidApiClient();
    final Set<String> masterHosts = findMasterHosts();
    final List<CloneStatus> cloneStatus = druidApiClient.getCloneStatus(masterHosts, getClusterId());
    final int segmentLoadThreshold = getSegmentLoadThreshold();

    log.info(
        "Clone status for cluster [%s], execution [%d], loaded threshold [%d]: %s",
        getClusterId(),
        getExecutionCount(),
        segmentLoadThreshold,
        cloneStatus
    );

    // Null or empty status: the datasource checks decide, and the second request is made only when
    // the first list is not empty.
    if (CollectionUtils.isEmpty(cloneStatus)) {
      return druidApiClient.getDatasources(masterHosts, getClusterId()).isEmpty() ||
             druidApiClient.getDatasourcesWithNonRealtimeSegments(masterHosts, getClusterId()).isEmpty();
    }

    // Any clone not in IN_PROGRESS, or with more remaining loads than the threshold, keeps the
    // stage waiting.
    if (cloneStatus.stream().anyMatch(
        clone -> !"IN_PROGRESS".equals(clone.getState())
                      || clone.getSegmentLoadsRemaining() > segmentLoadThreshold)) {
      return false;
    }

    List<SyncedBroker> syncedBrokers = druidApiClient.getSyncedBrokers(masterHosts, getClusterId());
    // Clones alone are not enough; a null or empty broker list also keeps the stage waiting.
    if (CollectionUtils.isEmpty(syncedBrokers)) {
      log.warn("No synced brokers found for cluster [%s] with master hosts [%s].", getClusterId(), masterHosts);
      return false;
    } else {
      log.info("Synced brokers for cluster [%s]: %s", getClusterId(), syncedBrokers);
    }


    return true;
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Ten hours.
    return 60 * 10;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Waiting for all clones to become available";
  }

  /**
   * Threshold is 0 through execution 30 and then grows by one per execution, clamped to 0..20:
   * execution 10 gives fit(-20) = 0, execution 35 gives 5, and execution 70 gives fit(40) = 20.
   */
  private int getSegmentLoadThreshold()
  {
    // With no execution count yet, no remaining loads are tolerated.
    if (getExecutionCount() == null) {
      return 0;
    }
    return Range
        .of(0, MAX_SEGMENTS_ALLOWED_TO_BE_LOADING)
        .fit(getExecutionCount() - NUM_EXECUTIONS_BEFORE_ALLOWING_SEGMENTS_WAITING_TO_LOAD);
  }

}
