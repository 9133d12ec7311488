/*
 * Names a master unit type and how many units of it a cluster uses, as a Lombok-built value with
 * getters, equality and a builder. MasterUnitType produces it from an existing cluster and turns
 * it into an instance type and instance count.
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

@Getter
@EqualsAndHashCode
@Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class MasterUnitSpec
{
  /**
   * type is the key into the master unit type map, and count is in master units, which
   * MasterUnitType turns into per-instance CPU and memory.
   */
  @NotNull
  @JsonProperty(value = "type")
  protected final String type;
  @NotNull
  @JsonProperty(value = "count")
  protected final Integer count;

  /**
   * Because it is a Boolean object, it is left out of the JSON when unset.
   */
  @JsonProperty(value = "calculated")
  private final Boolean calculated;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("count", count)
        .append("calculated", calculated)
        .toString();
  }

}
