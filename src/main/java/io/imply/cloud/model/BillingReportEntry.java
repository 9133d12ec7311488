/*
 * Carries one row of a billing report: vendor, region, cluster and account identity, a date string
 * and usage totals. Lombok generates the getters and a nested Builder, and each field serializes
 * to JSON under its own name.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.Builder;
import lombok.Getter;

/**
 * Lombok builds over all twelve fields; builder fields left unset stay null for the strings and
 * zero for the numbers.
 */
@Builder(builderClassName = "Builder")
@Getter
public class BillingReportEntry
{
  @JsonProperty
  private final String cloudVendor;
  @JsonProperty
  private final String region;
  @JsonProperty
  private final String clusterId;
  @JsonProperty
  private final String clusterName;
  @JsonProperty
  private final String accountId;
  @JsonProperty
  private final String accountName;
  @JsonProperty
  private final String clarityUser;
  @JsonProperty
  private final String date;

  @JsonProperty
  private final long totalCU;
  @JsonProperty
  private final double totalProcessorHours;
  @JsonProperty
  private final long maxVCPU;
  @JsonProperty
  private final long maxClusterSize;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("cloudVendor", cloudVendor)
        .append("region", region)
        .append("clusterId", clusterId)
        .append("clusterName", clusterName)
        .append("accountId", accountId)
        .append("accountName", accountName)
        .append("clarityUser", clarityUser)
        .append("date", date)
        .append("totalCU", totalCU)
        .append("totalProcessorHours", totalProcessorHours)
        .append("maxVCPU", maxVCPU)
        .append("maxClusterSize", maxClusterSize)
        .build();
  }
}
