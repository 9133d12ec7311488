/*
 * Captures one billing event for a usage report: who made the request, its billing state and time,
 * and, for cluster starts and updates, the cluster's master, query and data-tier shape. Events are
 * built from a billing entry through fromBillingEntry, which copies each data tier through
 * InstanceTier.stripForBillingReport. The constructor also serves as the JSON creator. Because the
 * class leaves null fields out of JSON, events without cluster details serialize with only their
 * identity fields.
 */
package io.imply.cloud.model.usage;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.model.BillingEntry;
import io.imply.cloud.model.BillingState;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;
import java.util.stream.Collectors;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UsageReportEvent
{
  /**
   * Filled from the billing entry's principal ID in fromBillingEntry.
   */
  private final String userId;
  private final String requestId;
  private final BillingState billingState;
  private final DateTime timestamp;
  /**
   * This and the four cluster fields after it stay null unless the event is a cluster start or
   * update with a cluster attached.
   */
  private final String masterInstanceType;
  private final Integer masterInstanceCount;
  private final String queryInstanceType;
  private final Integer queryInstanceCount;
  /**
   * Holds the stripped tier forms under the same integer keys as the cluster's data tier map.
   */
  private final Map<Integer, InstanceTier> dataInstanceTiers;

  @JsonCreator
  public UsageReportEvent(
      @JsonProperty("userId") String userId,
      @JsonProperty("requestId") String requestId,
      @JsonProperty("billingState") BillingState billingState,
      @JsonProperty("timestamp") DateTime timestamp,
      @JsonProperty("masterInstanceType") String masterInstanceType,
      @JsonProperty("masterInstanceCount") Integer masterInstanceCount,
      @JsonProperty("queryInstanceType") String queryInstanceType,
      @JsonProperty("queryInstanceCount") Integer queryInstanceCount,
      @JsonProperty("dataInstanceTiers") Map<Integer, InstanceTier> dataInstanceTiers
  )
  {
    this.userId = userId;
    this.requestId = requestId;
    this.billingState = billingState;
    this.timestamp = timestamp;
    this.masterInstanceType = masterInstanceType;
    this.masterInstanceCount = masterInstanceCount;
    this.queryInstanceType = queryInstanceType;
    this.queryInstanceCount = queryInstanceCount;
    this.dataInstanceTiers = dataInstanceTiers;
  }

  @JsonProperty
  public String getUserId()
  {
    return userId;
  }

  @JsonProperty
  public String getRequestId()
  {
    return requestId;
  }

  @JsonProperty
  public BillingState getBillingState()
  {
    return billingState;
  }

  @JsonProperty
  public DateTime getTimestamp()
  {
    return timestamp;
  }

  @JsonProperty
  public String getMasterInstanceType()
  {
    return masterInstanceType;
  }

  @JsonProperty
  public Integer getMasterInstanceCount()
  {
    return masterInstanceCount;
  }

  @JsonProperty
  public String getQueryInstanceType()
  {
    return queryInstanceType;
  }

  @JsonProperty
  public Integer getQueryInstanceCount()
  {
    return queryInstanceCount;
  }

  @JsonProperty
  public Map<Integer, InstanceTier> getDataInstanceTiers()
  {
    return dataInstanceTiers;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("userId", userId)
        .append("requestId", requestId)
        .append("billingState", billingState)
        .append("timestamp", timestamp)
        .append("masterInstanceType", masterInstanceType)
        .append("masterInstanceCount", masterInstanceCount)
        .append("queryInstanceType", queryInstanceType)
        .append("queryInstanceCount", queryInstanceCount)
        .append("dataInstanceTiers", dataInstanceTiers).toString();
  }

  // cluster information is attached to the usage report event only for started or updated clusters
  public static UsageReportEvent fromBillingEntry(BillingEntry entry)
  {
    // A null entry yields an event with every field null, which serializes to an empty JSON object
    // under the NON_NULL rule.
    if (entry == null) {
      return new UsageReportEvent(
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null,
          null
      );
    }
    // Both conditions must hold. A start or update state without a cluster falls through to the
    // identity-only event below, so cluster getters are never called on null.
    if (ImmutableSet.of(BillingState.CLUSTER_STARTED, BillingState.CLUSTER_UPDATED)
                    .contains(entry.getState()) &&
        entry.getCluster() != null) {

      final Cluster cluster = entry.getCluster();
      return new UsageReportEvent(
          entry.getPrincipalId(),
          entry.getRequestId(),
          entry.getState(),
          entry.getTimestamp(),
          cluster.getMasterInstanceType(),
          cluster.getMasterInstanceCount(),
          cluster.getQueryInstanceType(),
          cluster.getQueryInstanceCount(),
          stripForUsageReport(cluster.getDataInstanceTiers())
      );
    }
    // Any other state, or a start or update with no cluster, keeps only the principal, request,
    // state and timestamp.
    return new UsageReportEvent(
        entry.getPrincipalId(),
        entry.getRequestId(),
        entry.getState(),
        entry.getTimestamp(),
        null,
        null,
        null,
        null,
        null
    );
  }

  // strips each InstanceTier down to its billing report form
  private static Map<Integer, InstanceTier> stripForUsageReport(Map<Integer, InstanceTier> instanceTierMap)
  {
    // A null tier map passes through as null, so the field is omitted from JSON. Collectors.toMap
    // rejects null values, so stripForBillingReport must return a non-null tier for each entry.
    // Keys come from a map, so no duplicate-key clash can arise.
    return instanceTierMap == null ? null :
        instanceTierMap.entrySet()
                       .stream()
                       .collect(Collectors.toMap(Map.Entry::getKey,
                                                 x -> InstanceTier.stripForBillingReport(x.getValue())
                       ));
  }

}
