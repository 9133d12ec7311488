/*
 * Polls Druid's full load status until every tier in scope is either loaded down to a tolerated
 * remaining-segment count or has all of its historical hosts nearly full. Each run lists the
 * historicals, limited to tierName when it is set, and derives two limits from the execution
 * count: a remaining-load threshold and a cache-utilization cut-off. It then tests each tier in
 * the load status. Both limits loosen only after 30 executions, so early runs require a full load.
 * The computeUsingClusterView flag defaults to true and is passed to the load-status request.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.druid.SimpleComputeServer;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Getter;
import lombok.Setter;

import org.apache.commons.lang3.Range;

public class AwaitSegmentsAvailableStage extends MasterHostsStage
{

  private static final Logger log = new Logger(AwaitSegmentsAvailableStage.class);

  private static final int NUM_EXECUTIONS_BEFORE_ALLOWING_SEGMENTS_WAITING_TO_LOAD = 30;
  private static final int MAX_SEGMENTS_ALLOWED_TO_BE_LOADING_PER_DATASOURCE = 20;
  private static final double MIN_HISTORICAL_UTILIZATION_PERCENTAGE = 0.95;
  private final Set<String> masterHosts;
  private final String tierName;
  /**
   * Set to true in the constructor; Lombok generates the getter and setter, and innerRun passes
   * the getter's value to getFullLoadStatus.
   */
  @Setter @Getter
  private Boolean computeUsingClusterView;

  @JsonCreator
  public AwaitSegmentsAvailableStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts,
      @JsonProperty("tierName") String tierName
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
    this.tierName = tierName;
    this.computeUsingClusterView = true;
  }

  @Override
  public boolean innerRun()
  {
    DruidApiClient druidApiClient = toolbox.getDruidApiClient();
    // When tierName is set, hosts in other tiers are dropped; a null tierName keeps every host.
    final List<SimpleComputeServer> historicalHosts = druidApiClient.getHistoricalHosts(findMasterHosts(), getClusterId())
            .stream()
            .filter(host -> getTierName() == null || getTierName().equals(host.getTier()))
            .collect(Collectors.toList());
    final double historicalUtilizationPercent = getMinHistoricalUtilizationPercent();
    final Map<String, Map<String, Long>> fullLoadStatus = druidApiClient
            .getFullLoadStatus(findMasterHosts(), getClusterId(), getComputeUsingClusterView());
    final int segmentLoadThreshold = getSegmentLoadThreshold();

    log.info(
      "Full load status for cluster [%s], execution [%d], loaded threshold [%d]: %s",
      getClusterId(),
      getExecutionCount(),
      segmentLoadThreshold,
      fullLoadStatus
    );

    // An empty status ends the run here, and the second datasource request is made only when the
    // first list is not empty.
    if (fullLoadStatus.isEmpty()) {
      // With no load status reported, the cluster is done only if it has no datasources with
      // non-realtime segments to load.
      return druidApiClient.getDatasources(findMasterHosts(), getClusterId()).isEmpty() ||
             druidApiClient.getDatasourcesWithNonRealtimeSegments(findMasterHosts(), getClusterId()).isEmpty();
    }

    // Tiers other than tierName are skipped; with a null tierName every reported tier must pass.
    Stream<String> filteredLoadStatusKeys = fullLoadStatus
            .keySet()
            .stream()
            .filter(tier -> tierName == null || tier.equals(tierName));

    // A tier passes if each of its counts is within the threshold or if all of its hosts are at or
    // above the cut-off. For example, at execution 40 the threshold is 10, so counts {a=8, b=3}
    // pass. If the filter leaves no tier, allMatch on the empty stream returns true.
    return filteredLoadStatusKeys.allMatch(
        tier -> isTierLoadQueueSizeBelowThreshold(fullLoadStatus.get(tier), segmentLoadThreshold) ||
                areHostsMatchingThisTierAboveCapacity(tier, historicalHosts, historicalUtilizationPercent)
    );
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

  @JsonProperty
  public String getTierName()
  {
    return tierName;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Ten hours.
    return 60 * 10;
  }

  @Override
  public Integer getExecutionDelayInSeconds()
  {
    // The delay between runs is read from the application config.
    return toolbox.getApplicationConfig().getAwaitSegmentsAvailableDelay();
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return String.format(
        "Waiting for all segments to become available%s",
        tierName == null ? "" : String.format(" for tier [%s]", tierName)
    );
  }

  /**
   * Returns the segment cache utilization at which a tier's hosts count as full. It starts at 1.0 and drops
   * towards MIN_HISTORICAL_UTILIZATION_PERCENTAGE as executions pass.
   */
  private double getMinHistoricalUtilizationPercent()
  {
    // With no execution count yet, only hosts that are completely full qualify.
    if (getExecutionCount() == null) {
      return 1;
    }

    // The cut-off drops by 0.001 per execution after 30 and is clamped to 0.95..1.0. Execution 60
    // gives 1.0 - 0.03 = 0.97, execution 100 gives 0.93, clamped to 0.95, and execution 10 gives
    // 1.02, clamped to 1.0.
    double scaledUtilizationPercent = 1.0 - 0.001 * (getExecutionCount() - NUM_EXECUTIONS_BEFORE_ALLOWING_SEGMENTS_WAITING_TO_LOAD);
    return Range.between(MIN_HISTORICAL_UTILIZATION_PERCENTAGE, 1.0).fit(scaledUtilizationPercent);
  }

  private int getSegmentLoadThreshold()
  {
    if (getExecutionCount() == null) {
      return 0;
    }

    // Clamped to 0..20: 0 through execution 30, then one more per execution, so execution 45 gives
    // 15 and execution 80 gives 20.
    return Range
        .between(0, MAX_SEGMENTS_ALLOWED_TO_BE_LOADING_PER_DATASOURCE)
        .fit(getExecutionCount() - NUM_EXECUTIONS_BEFORE_ALLOWING_SEGMENTS_WAITING_TO_LOAD);
  }

  private boolean isTierLoadQueueSizeBelowThreshold(Map<String, Long> tierLoadStatus, int segmentLoadThreshold)
  {
    // Every datasource count in the tier must be at or below the threshold; an empty map passes.
    return tierLoadStatus.values().stream().allMatch(x -> x <= segmentLoadThreshold);
  }

  private boolean isHostAboveCapacity(SimpleComputeServer host, double capacityThreshold)
  {
    // True if currSize is at or near maxSize.
    return (double) host.getCurrSize() / host.getMaxSize() >= capacityThreshold;
  }

  private boolean areHostsMatchingThisTierAboveCapacity(
      String tier,
      List<SimpleComputeServer> historicalHosts,
      double capacityThreshold
  )
  {
    final List<SimpleComputeServer> matchingHosts = historicalHosts
            .stream()
            .filter(host -> host != null && host.getTier() != null && host.getTier().equals(tier))
            .collect(Collectors.toList());
    // A tier with no matching hosts never counts as full, so it can pass only through the load
    // threshold.
    final boolean isOverCapacity = !matchingHosts.isEmpty() &&
                                   matchingHosts.stream().allMatch(host -> isHostAboveCapacity(host, capacityThreshold));

    if (isOverCapacity) {
      log.info(
              "Historical tier [%s] for cluster [%s] has a segment cache utilization of at least [%5.3f%%].  Assuming it is fully utilized.",
              tier,
              getClusterId(),
              capacityThreshold * 100.0
      );
    }

    return isOverCapacity;
  }
}
