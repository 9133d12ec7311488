/*
 * A vertically scaled query unit type whose CPU and memory are its own fields, returned without
 * consulting the instance type helper. It allows between 1 and 11 units. Instead of a single
 * instance type, it carries a list of supported instances.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
public class VerticalQueryUnitType extends QueryUnitType {

  @JsonProperty
  private Integer cpu;

  @JsonProperty
  private Integer memory;

  @JsonProperty
  @Getter
  private List<String> supportedInstances;

  /**
   * The helper argument is ignored, unlike lookups that go through the helper.
   */
  @Override
  public Integer getCpu(InstanceTypeHelper instanceTypeHelper) {
    return cpu;
  }

  @Override
  public Integer getMemory(InstanceTypeHelper instanceTypeHelper) {
    return memory;
  }

  @Override
  public Integer getMinCount() {
    return 1;
  }

  @Override
  public Integer getMaxCount() {
    return 11;
  }

  /**
   * Always null; the choices this type offers are in supportedInstances.
   */
  @Override
  public String getInstanceType() {
    return null;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .appendSuper(super.toString())
        .append("cpu", cpu)
        .append("memory", memory)
        .append("supportedInstances", supportedInstances)
        .toString();
  }

  @Override
  public Scalable.Scaling getScaling() {
    return Scalable.Scaling.VERTICAL;
  }
}
