/*
 * Value describing a requested data unit by type name, unit count and CPU-to-disk ratio. Lombok
 * supplies getters, value equality and a builder. The private no-argument constructor leaves every
 * final field null so that Jackson can create an instance and then fill its fields, and null
 * fields are left out when serializing.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;
import io.smallrye.common.constraint.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * This class represents a data unit spec that will have a type, count, and CPU-to-disk ratio.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@Builder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DataUnitSpec
{
  @NotNull
  @JsonProperty("type")
  private final String type;
  @NotNull
  @JsonProperty("count")
  private final Integer count;
  @NotNull
  @JsonProperty("cpuToDiskGBRatio")
  private final Integer cpuToDiskGBRatio;

  /**
   * Lists all three fields; null values are passed to the builder as they are.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("count", count)
        .append("cpuToDiskGBRatio", cpuToDiskGBRatio)
        .toString();
  }
}
