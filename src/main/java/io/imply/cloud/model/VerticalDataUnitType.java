/*
 * A vertically scaled data unit type whose CPU and memory come straight from its own fields rather
 * than being looked up through the instance type helper. It allows between 1 and 15 units. It also
 * bounds the ratio of disk size in GB to CPU.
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
public class VerticalDataUnitType extends DataUnitType {

  /**
   * Disk size cap in GB, used as the numerator of the upper ratio.
   */
  private static final int MAX_DISK_SIZE_GB = 3008;

  @JsonProperty
  private Integer cpu;

  @JsonProperty
  private Integer memory;

  @JsonProperty
  @Getter
  private List<String> supportedInstances;

  /**
   * The helper argument is ignored.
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
    return 15;
  }

  @Override
  public Integer getMaxCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper) {
    // Integer division, so the result truncates: with 8 CPUs, 3008 / 8 gives 376.
    return MAX_DISK_SIZE_GB / getCpu(instanceTypeHelper);
  }

  @Override
  public Integer getMinCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper) {
    // Memory per CPU, truncated, but never below 16. With 64 memory and 8 CPUs, 8 is raised to 16;
    // with 256 memory and 8 CPUs the result is 32.
    return Math.max(16, getMemory(instanceTypeHelper) / getCpu(instanceTypeHelper));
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
