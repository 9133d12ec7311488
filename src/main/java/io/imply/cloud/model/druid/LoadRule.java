/*
 * Holds one Druid load rule as a Jackson-mapped value: five named fields plus a map that catches
 * any other JSON keys, so unknown keys survive a read and a write. Lombok supplies getters,
 * equality over every field, and a builder whose toBuilder copies an existing rule; null fields
 * are left out of the output.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonAnySetter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;

@Getter
@EqualsAndHashCode
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@RequiredArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LoadRule
{
  @JsonProperty
  private final String type;

  @JsonProperty
  private final String interval;

  @JsonProperty
  private final String period;

  @JsonProperty
  private final Boolean includeFuture;

  @JsonProperty
  private final Map<String, Integer> tieredReplicants;

  /**
   * Ignored as a field, yet its entries are written back at the top level through the any-getter
   * and filled from unknown keys through the any-setter; the builder default gives each built rule
   * its own map.
   */
  @JsonIgnore
  @lombok.Builder.Default
  private Map<String, Object> additionalProperties = new HashMap<>();

  @JsonAnyGetter
  public Map<String, Object> getAdditionalProperties()
  {
    return this.additionalProperties;
  }

  @JsonAnySetter
  public void setAdditionalProperty(String key, Object value)
  {
    this.additionalProperties.put(key, value);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("interval", interval)
        .append("period", period)
        .append("includeFuture", includeFuture)
        .append("tieredReplicants", tieredReplicants)
        .append("additionalProperties", additionalProperties)
        .toString();
  }
}
