package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * Progress of one historical cloning another, one entry of the "cloneStatus" list that the
 * coordinator returns from /druid/coordinator/v1/config/cloneStatus. The state is a name such as
 * "IN_PROGRESS".
 */
@Getter
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class CloneStatus
{
  @JsonProperty
  private final String sourceServer;

  @JsonProperty
  private final String targetServer;

  @JsonProperty
  private final String state;

  @JsonProperty
  private final long segmentLoadsRemaining;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("sourceServer", sourceServer)
        .append("targetServer", targetServer)
        .append("state", state)
        .append("segmentLoadsRemaining", segmentLoadsRemaining)
        .toString();
  }
}
