/*
 * An immutable record of a broker's host, port and last sync time in epoch milliseconds, with
 * Lombok getters, equality and a toBuilder copy. JSON output leaves out whichever of the three are
 * null.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * The private no-arg constructor with force set assigns null to the final fields, giving Jackson
 * an instance to fill through the annotated fields.
 */
@Getter
@EqualsAndHashCode
@Builder(
    builderClassName = "Builder",
    toBuilder = true
)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SyncedBroker
{
  @JsonProperty
  private final String host;

  @JsonProperty
  private final Integer port;

  @JsonProperty
  private final Long lastSyncTimestampMillis;

  @Override
  public String toString() {
    return new ToStringBuilder(this)
            .append("host", host)
            .append("port", port)
            .append("lastSyncTimestampMillis", lastSyncTimestampMillis)
            .toString();
  }
}
