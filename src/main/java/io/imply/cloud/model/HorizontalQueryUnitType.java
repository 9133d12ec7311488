/*
 * Describes a horizontally scaled query unit made of one instance type repeated getInstanceCount()
 * times. CPU and memory are that type's figures, looked up as a QUERY node, multiplied by the
 * count, and it reports count limits of 2 and 50.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@Getter
@EqualsAndHashCode(callSuper = true)
public class HorizontalQueryUnitType extends QueryUnitType
{
  @JsonProperty
  private String instanceType;

  @Override
  public Integer getCpu(InstanceTypeHelper instanceTypeHelper)
  {
    InstanceType instanceType = instanceTypeHelper.lookupSupportedInstanceType(ImplyNodeType.QUERY, getInstanceType());
    // For example, 3 instances of a 4 vCPU type give 12; getMemory follows the same pattern with
    // memory in GB.
    return instanceType.getvCpu() * getInstanceCount();
  }

  @Override
  public Integer getMemory(InstanceTypeHelper instanceTypeHelper)
  {
    InstanceType instanceType = instanceTypeHelper.lookupSupportedInstanceType(ImplyNodeType.QUERY, getInstanceType());
    return instanceType.getMemoryInGb() * getInstanceCount();
  }

  @Override
  public Integer getMinCount()
  {
    return 2;
  }

  @Override
  public Integer getMaxCount()
  {
    return 50;
  }

  @Override
  public String toString()
  {
    // Appends the inherited fields before this class's own instance type.
    return new ToStringBuilder(this)
        .appendSuper(super.toString())
        .append("instanceType", instanceType)
        .toString();
  }

  @Override
  public Scalable.Scaling getScaling()
  {
    return Scalable.Scaling.HORIZONTAL;
  }
}
