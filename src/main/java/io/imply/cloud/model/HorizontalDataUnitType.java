/*
 * Describes a horizontally scaled data unit. CPU and memory are totals over its instance tiers:
 * each tier's instance type is looked up as a DATA node through InstanceTypeHelper and multiplied
 * by that tier's instance count. The CPU-to-disk ratio bounds are derived from those totals, so
 * every method taking the helper depends on the tiers inherited from DataUnitType.
 */
package io.imply.cloud.model;

import io.imply.cloud.util.DiskSizeUtils;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@EqualsAndHashCode(callSuper = true)
public class HorizontalDataUnitType extends DataUnitType
{
  /**
   * With the volume count below, this sets the largest total EBS disk at 16000 × 8 = 128000 GB,
   * which feeds the upper ratio bound.
   */
  private static final Integer MAX_EBS_VOLUME_SIZE_GB = 16000;
  private static final Integer MAX_EBS_VOLUME_COUNT = 8;

  @Override
  public Integer getCpu(InstanceTypeHelper instanceTypeHelper)
  {
    return getInstanceTiers()
        .entrySet()
        .stream()
        .filter(e -> e.getValue().getInstanceCount() > 0)
        .mapToInt(e -> {
          InstanceType instanceType = instanceTypeHelper.lookupSupportedInstanceType(ImplyNodeType.DATA, e.getValue().getInstanceType());
          // For example, a tier of 3 instances with 8 vCPU each adds 24 to the total.
          return instanceType.getvCpu() * e.getValue().getInstanceCount();
        })
        .sum();
  }

  @Override
  public Integer getMemory(InstanceTypeHelper instanceTypeHelper)
  {
    return getInstanceTiers()
        .entrySet()
        .stream()
        .filter(e -> e.getValue().getInstanceCount() > 0)
        .mapToInt(e -> {
          InstanceType instanceType = instanceTypeHelper.lookupSupportedInstanceType(ImplyNodeType.DATA, e.getValue().getInstanceType());
          return instanceType.getMemoryInGb() * e.getValue().getInstanceCount();
        })
        .sum();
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
  public Integer getMaxCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper)
  {
    // Capped by the ratio reachable with the largest total EBS disk (max volume size times max volume count).
    return Math.min(
        500,
        DiskSizeUtils.getCPUToDiskGBRatioFromDisk(MAX_EBS_VOLUME_SIZE_GB * MAX_EBS_VOLUME_COUNT, this, instanceTypeHelper)
    );
  }

  @Override
  public Integer getMinCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper)
  {
    // Uses integer division of total memory by total CPU, so 128 GB over 16 vCPU gives 8. At least
    // one tier needs instances, or the zero CPU total makes this throw ArithmeticException.
    return getMemory(instanceTypeHelper) / getCpu(instanceTypeHelper);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .appendSuper(super.toString())
        .toString();
  }

  @Override
  public Scalable.Scaling getScaling()
  {
    return Scalable.Scaling.HORIZONTAL;
  }
}
