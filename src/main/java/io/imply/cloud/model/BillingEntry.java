/*
 * Builds and checks billing records for cluster operations, each pairing a principal, account and
 * request with a BillingState, a cluster and a time. Entries come either from the static of
 * factories, which reduce the cluster with simplifiedForBilling, or from Jackson through the
 * private constructor, which stores fields as given. validate can follow either path; it rejects a
 * missing field with IllegalArgumentException and returns the same entry, so creating and checking
 * can be chained.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.util.ToStringBuilder;

import org.joda.time.DateTime;

public class BillingEntry
{
  private final String principalId;
  private final String accountId;
  private final String requestId;
  private final BillingState state;
  private final Cluster cluster;
  private final DateTime timestamp;

  /**
   * Jackson's entry point; it does not simplify the cluster, so deserialized entries keep whatever
   * cluster the JSON held.
   */
  @JsonCreator
  private BillingEntry(
      @JsonProperty("principalId") String principalId,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("requestId") String requestId,
      @JsonProperty("state") BillingState state,
      @JsonProperty("cluster") Cluster cluster,
      @JsonProperty("timestamp") DateTime timestamp
  )
  {
    this.principalId = principalId;
    this.accountId = accountId;
    this.requestId = requestId;
    this.state = state;
    this.cluster = cluster;
    this.timestamp = timestamp;
  }

  @JsonProperty
  public String getPrincipalId()
  {
    return principalId;
  }

  @JsonProperty
  public String getAccountId()
  {
    return accountId;
  }

  @JsonProperty
  public String getRequestId()
  {
    return requestId;
  }

  @JsonProperty
  public BillingState getState()
  {
    return state;
  }

  @JsonProperty
  public Cluster getCluster()
  {
    return cluster;
  }

  @JsonProperty
  public DateTime getTimestamp()
  {
    return timestamp;
  }

  /**
   * The first failing check throws IllegalArgumentException with its quoted message; strings must
   * be non-null and non-empty, the other fields only non-null.
   */
  public BillingEntry validate()
  {
    Preconditions.checkArgument(principalId != null && !principalId.isEmpty(), "[principalId] cannot be empty");
    Preconditions.checkArgument(accountId != null && !accountId.isEmpty(), "[accountId] cannot be empty");
    Preconditions.checkArgument(requestId != null && !requestId.isEmpty(), "[requestId] cannot be empty");
    Preconditions.checkArgument(state != null, "[state] cannot be null");

    // The cluster null check has to stay ahead of the cluster getters below, which would otherwise
    // throw NullPointerException instead of giving this message.
    Preconditions.checkArgument(cluster != null, "[cluster] cannot be null");
    Preconditions.checkArgument(cluster.getClusterId() != null, "[cluster.clusterId] cannot be null");

    Preconditions.checkArgument(
        cluster.getDataInstanceTiers() != null && !cluster.getDataInstanceTiers().isEmpty(),
        "[cluster.dataInstanceTiers] cannot be null or empty"
    );
    Preconditions.checkArgument(cluster.getMasterInstanceCount() != null, "[cluster.masterInstanceCount] cannot be null");
    Preconditions.checkArgument(cluster.getMasterInstanceType() != null, "[cluster.masterInstanceType] cannot be null");

    Preconditions.checkArgument(cluster.getQueryInstanceCount() != null, "[cluster.queryInstanceCount] cannot be null");
    Preconditions.checkArgument(cluster.getQueryInstanceType() != null, "[cluster.queryInstanceType] cannot be null");

    Preconditions.checkArgument(timestamp != null, "[timestamp] cannot be null");
    return this;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("principalId", principalId)
        .append("accountId", accountId)
        .append("requestId", requestId)
        .append("state", state)
        .append("cluster", cluster)
        .append("timestamp", timestamp)
        .toString();
  }

  /**
   * Uses DateTime.now() in the default time zone as the timestamp.
   */
  public static BillingEntry of(String principalId, String accountId, String requestId, BillingState state, Cluster cluster)
  {
    return of(principalId, accountId, requestId, state, cluster, DateTime.now());
  }

  /**
   * A null cluster stays null so that validate can report it; otherwise only the reduced form from
   * simplifiedForBilling is stored. Nothing is checked here, so callers run validate separately.
   */
  public static BillingEntry of(String principalId, String accountId, String requestId, BillingState state, Cluster cluster, DateTime timestamp)
  {
    return new BillingEntry(
        principalId,
        accountId,
        requestId,
        state,
        cluster != null ? cluster.simplifiedForBilling() : null,
        timestamp
    );
  }
}
