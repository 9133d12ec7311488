/*
 * Pairs an instance type name with a total number of instance-seconds. Cluster entries and
 * interval reports create one of these per type when they sum usage.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportInstanceTypeEntry
{
  private final String type;
  /**
   * Instance count times interval seconds, summed across intervals, so one instance running for an
   * hour contributes 3600.
   */
  private final Long seconds;

  @JsonCreator
  public UsageReportInstanceTypeEntry(
      @JsonProperty("type") String type,
      @JsonProperty("seconds") Long seconds
  )
  {
    this.type = type;
    this.seconds = seconds;
  }

  @JsonProperty
  public String getType()
  {
    return type;
  }

  @JsonProperty
  public Long getSeconds()
  {
    return seconds;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("seconds", seconds).toString();
  }
}
