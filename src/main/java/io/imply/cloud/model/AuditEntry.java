/*
 * Immutable record of one audited action: which principal did which action to which entity, in
 * which account and request, and when. Jackson builds it through the annotated constructor and
 * writes it back through getters with the same property names, so the JSON shape round-trips.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import org.joda.time.DateTime;

public class AuditEntry
{
  private final String principalId;
  private final String accountId;
  private final String requestId;
  private final String action;
  private final String entity;
  private final DateTime timestamp;

  /**
   * A property missing from the JSON arrives as null; nothing here checks or defaults any value.
   */
  @JsonCreator
  public AuditEntry(
      @JsonProperty("principalId") String principalId,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("requestId") String requestId,
      @JsonProperty("action") String action,
      @JsonProperty("entity") String entity,
      @JsonProperty("timestamp") DateTime timestamp
  )
  {
    this.principalId = principalId;
    this.accountId = accountId;
    this.requestId = requestId;
    this.action = action;
    this.entity = entity;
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
  public String getAction()
  {
    return action;
  }

  @JsonProperty
  public String getEntity()
  {
    return entity;
  }

  @JsonProperty
  public DateTime getTimestamp()
  {
    return timestamp;
  }

  /**
   * Unlike Account.toString, no field is masked here; all six values appear as they are.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("principalId", principalId)
        .append("accountId", accountId)
        .append("requestId", requestId)
        .append("action", action)
        .append("entity", entity)
        .append("timestamp", timestamp)
        .toString();
  }
}
