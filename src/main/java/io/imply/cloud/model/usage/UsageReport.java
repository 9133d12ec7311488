package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import org.joda.time.DateTime;

// The object keeps the current per-cluster report in [currentByCluster],
// the interval usage information in [intervalReport],
// and a [currentHourlyMICU] value (the sum over [currentByCluster]) to indicate the current usage rate.
// The time at which this report is generated is kept in the [timestamp] field.

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReport
{
  private final String accountId;
  private final DateTime timestamp;
  private final List<UsageReportClusterEntry> currentByCluster;
  private final UsageReportIntervalReport intervalReport;
  private final Long currentHourlyMICU;

  /**
   * Only these four properties are read back. currentHourlyMICU is written out but is derived on
   * construction.
   */
  @JsonCreator
  public UsageReport(
      @JsonProperty("accountId") String accountId,
      @JsonProperty("timestamp") DateTime timestamp,
      @JsonProperty("currentByCluster") List<UsageReportClusterEntry> currentByCluster,
      @JsonProperty("intervalReport") UsageReportIntervalReport intervalReport
  )
  {
    this.accountId = accountId;
    this.timestamp = timestamp;
    this.currentByCluster = currentByCluster;
    this.intervalReport = intervalReport;
    // Not a JSON creator property, so it is always recomputed from currentByCluster and never read
    // from input. A null list gives 0, and so does an empty one. Each cluster contributes its
    // getClusterMICU, which is the sum over its intervals.
    this.currentHourlyMICU = currentByCluster == null ? 0L :
        currentByCluster.stream().mapToLong(UsageReportClusterEntry::getClusterMICU).sum();
  }

  @JsonProperty
  public String getAccountId()
  {
    return this.accountId;
  }

  @JsonProperty
  public DateTime getTimestamp()
  {
    return timestamp;
  }

  @JsonProperty
  public Long getCurrentHourlyMICU()
  {
    return currentHourlyMICU;
  }

  @JsonProperty
  public List<UsageReportClusterEntry> getCurrentByCluster()
  {
    return currentByCluster;
  }

  @JsonProperty
  public UsageReportIntervalReport getIntervalReport()
  {
    return intervalReport;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("timestamp", timestamp)
        .append("currentByCluster", currentByCluster)
        .append("intervalReport", intervalReport)
        .append("currentHourlyMICU", currentHourlyMICU).toString();
  }
}
