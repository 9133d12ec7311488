/*
 * Describes a group of identical nodes: their instance type, how many there are, and the MICU each
 * uses per hour. The class itself accepts any values, including nulls. UsageReportIntervalEntry
 * rejects null or negative counts and rates when it is built.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportNodeEntry
{
  /**
   * Used as the grouping key when cluster entries sum instance-seconds per type.
   */
  private final String type;
  private final Integer count;
  private final Long perNodeHourlyMICU;

  @JsonCreator
  public UsageReportNodeEntry(
      @JsonProperty("type") String type,
      @JsonProperty("count") Integer count,
      @JsonProperty("perNodeHourlyMICU") Long perNodeHourlyMICU
  )
  {
    this.type = type;
    this.count = count;
    this.perNodeHourlyMICU = perNodeHourlyMICU;
  }

  @JsonProperty
  public String getType()
  {
    return type;
  }

  @JsonProperty
  public Integer getCount()
  {
    return count;
  }

  @JsonProperty
  public Long getPerNodeHourlyMICU()
  {
    return perNodeHourlyMICU;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("count", count)
        .append("perNodeHourlyMICU", perNodeHourlyMICU).toString();
  }

}
