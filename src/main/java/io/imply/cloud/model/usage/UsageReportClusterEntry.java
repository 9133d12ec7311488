/*
 * Holds one cluster's usage intervals and billing events as a JSON-mapped value. From the
 * intervals it derives two totals: the cluster's MICU, summed from each interval's own MICU, and
 * the instance-seconds for each instance type, gathered from every node entry of every interval.
 * Neither total is cached, so both are recomputed on each getter call. Both are also written out
 * as JSON properties next to the stored fields.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportClusterEntry
{
  private final String clusterId;
  private final String clusterName;
  private final List<UsageReportIntervalEntry> intervals;
  private final List<UsageReportEvent> events;

  @JsonCreator
  public UsageReportClusterEntry(
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("clusterName") String clusterName,
      @JsonProperty("intervals") List<UsageReportIntervalEntry> intervals,
      @JsonProperty("events") List<UsageReportEvent> events
  )
  {
    this.clusterId = clusterId;
    this.clusterName = clusterName;
    this.intervals = intervals;
    this.events = events;
  }

  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  @JsonProperty
  public String getClusterName()
  {
    return clusterName;
  }

  @JsonProperty
  public List<UsageReportIntervalEntry> getIntervals()
  {
    return intervals;
  }

  @JsonProperty
  public List<UsageReportEvent> getEvents()
  {
    return events;
  }

  @JsonProperty
  public Long getClusterMICU()
  {
    // A null intervals list counts as zero usage rather than failing, and an empty one sums to
    // zero too.
    return intervals == null ? 0L :
        intervals.stream().mapToLong(UsageReportIntervalEntry::getIntervalMICU).sum();
  }

  @JsonProperty
  public List<UsageReportInstanceTypeEntry> getClusterInstanceUsage()
  {
    if (intervals == null) {
      return ImmutableList.of();
    }

    // Keyed by the node entry's type string, so entries of the same type merge into one total even
    // across different intervals or node-type keys. For example, 2 nodes of a type over 3600
    // seconds plus 1 node of it over 1800 seconds gives 9000 seconds. The returned list follows
    // HashMap iteration order, which is not stable.
    Map<String, Long> instanceUsage = new HashMap<>();
    for (UsageReportIntervalEntry intervalEntry : this.intervals) {
      for (UsageReportNodeEntry nodeEntry : intervalEntry.getNodes().values()) {
        instanceUsage.compute(
            nodeEntry.getType(),
            (k, v) -> accumulateInstanceSeconds(
                v,
                nodeEntry.getCount(),
                intervalEntry.getIntervalSeconds()
            )
        );
      }
    }

    return instanceUsage.entrySet()
                        .stream()
                        .map(x -> new UsageReportInstanceTypeEntry(x.getKey(), x.getValue()))
                        .collect(Collectors.toList());
  }

  private Long accumulateInstanceSeconds(Long previous, int instanceCount, long intervalSeconds)
  {
    // The int count widens to long before multiplying, so the product is computed in long
    // arithmetic. A null previous value means this is the first entry seen for the type.
    final long instanceSeconds = instanceCount * intervalSeconds;
    return previous == null ? instanceSeconds : previous + instanceSeconds;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("clusterName", clusterName)
        .append("intervals", intervals)
        .append("events", events).toString();
  }
}
