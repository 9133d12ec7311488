/*
 * Summarizes usage for all clusters over one report interval. The constructor requires a non-null
 * interval and cluster list. It then computes the total MICU and the per-type instance-seconds
 * once and stores them, whereas cluster entries recompute theirs on every call. Both totals come
 * only from each cluster's own intervals. The report interval is stored and serialized but does
 * not enter either sum.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.Interval;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportIntervalReport
{

  private final Interval interval;
  private final List<UsageReportClusterEntry> clusters;
  private final long totalMICU;
  private final List<UsageReportInstanceTypeEntry> totalInstanceUsage;

  @JsonCreator
  public UsageReportIntervalReport(
      @JsonProperty("interval") Interval interval,
      @JsonProperty("clusters") List<UsageReportClusterEntry> clusters
  )
  {
    this.interval = Preconditions.checkNotNull(interval);
    this.clusters = Preconditions.checkNotNull(clusters);
    // Each cluster's MICU is already the sum of its intervals' MICU, so this is a sum of sums, and
    // a cluster with null intervals adds zero.
    this.totalMICU = this.clusters.stream().mapToLong(UsageReportClusterEntry::getClusterMICU).sum();

    this.totalInstanceUsage = generateTotalInstanceUsageList(this.clusters);
  }

  @JsonProperty
  public Interval getInterval()
  {
    return interval;
  }

  @JsonProperty
  public List<UsageReportClusterEntry> getClusters()
  {
    return clusters;
  }

  @JsonProperty
  public Long getTotalMICU()
  {
    return totalMICU;
  }

  @JsonProperty
  public List<UsageReportInstanceTypeEntry> getTotalInstanceUsage()
  {
    return totalInstanceUsage;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("interval", interval)
        .append("clusters", clusters)
        .append("totalMICU", totalMICU)
        .append("totalInstanceUsage", totalInstanceUsage).toString();
  }

  private List<UsageReportInstanceTypeEntry> generateTotalInstanceUsageList(List<UsageReportClusterEntry> clusters)
  {
    // Merges each cluster's per-type seconds by type name, so 3600 seconds of a type in one
    // cluster and 1800 in another become a single 5400 entry. The list order follows HashMap
    // iteration.
    Map<String, Long> instanceUsage = new HashMap<>();
    for (UsageReportClusterEntry clusterEntry : clusters) {
      for (UsageReportInstanceTypeEntry instanceTypeEntry : clusterEntry.getClusterInstanceUsage()) {
        instanceUsage.compute(
            instanceTypeEntry.getType(),
            (k, v) -> v == null ? instanceTypeEntry.getSeconds() : v + instanceTypeEntry.getSeconds()
        );
      }
    }

    return instanceUsage.entrySet()
                        .stream()
                        .map(x -> new UsageReportInstanceTypeEntry(x.getKey(), x.getValue()))
                        .collect(Collectors.toList());
  }
}
