/*
 * Records the nodes a cluster ran during one interval and turns them into elapsed seconds and
 * MICU. The constructor rejects a null interval or node map and checks each node entry before
 * storing it. That is why the derived getters can unbox counts and rates without null checks.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import org.joda.time.Interval;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportIntervalEntry
{

  private final Interval interval;
  private final Map<ImplyNodeType, UsageReportNodeEntry> nodes;

  @JsonCreator
  public UsageReportIntervalEntry(
      @JsonProperty("interval") Interval interval,
      @JsonProperty("nodes") Map<ImplyNodeType, UsageReportNodeEntry> nodes
  )
  {
    this.interval = Preconditions.checkNotNull(interval);
    this.nodes = validateNodeEntries(Preconditions.checkNotNull(nodes));
  }

  @JsonProperty
  public Interval getInterval()
  {
    return interval;
  }

  @JsonProperty
  public Map<ImplyNodeType, UsageReportNodeEntry> getNodes()
  {
    return nodes;
  }

  @JsonProperty
  public Long getIntervalSeconds()
  {
    return UsageHelper.getIntervalSeconds(interval);
  }

  @JsonProperty
  public Long getIntervalMICU()
  {
    // Each node entry is prorated separately and rounded before its count multiplies in. For
    // example, 2 nodes at 1000 MICU per hour over 1800 seconds give 2 × round(1000 / 3600.0 ×
    // 1800) = 2 × 500 = 1000.
    return nodes.values()
                .stream()
                .mapToLong(x -> x.getCount() * UsageHelper.getIntervalMICU(x.getPerNodeHourlyMICU(), interval))
                .sum();
  }

  private Map<ImplyNodeType, UsageReportNodeEntry> validateNodeEntries(
      Map<ImplyNodeType, UsageReportNodeEntry> nodes
  )
  {
    // A null entry, a null count or rate, or any negative value throws IllegalStateException; zero
    // passes for both count and rate.
    nodes.values().forEach(x -> Preconditions.checkState(
        x != null && x.getCount() != null && x.getPerNodeHourlyMICU() != null &&
        x.getCount() >= 0 && x.getPerNodeHourlyMICU() >= 0,
        "[count] and [perNodeHourlyMICU] must be positive"
    ));
    return nodes;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("interval", interval)
        .append("nodes", nodes).toString();
  }
}
