/*
 * Converts between a per-pod disk size and a cluster-wide ratio of usable storage to CPU, and
 * back. Both directions use the same overhead factor from getOverheadPercentage, which depends on
 * the unit's CPU count times the replication factor, divided by its instance count. The instance
 * count must be non-zero, and so must the CPU count when going from disk to ratio.
 */
package io.imply.cloud.util;

import io.imply.cloud.model.DataUnitType;

public class DiskSizeUtils
{
  public static final Integer REPLICATION_FACTOR = 2;

  /**
   * Cluster total storage = storage per pod (minus overhead) x total pod count / replication factor.
   * The ratio is total storage / cpu.
   */
  public static Integer getCPUToDiskGBRatioFromDisk(
      Integer storagePerPodWithOverhead,
      DataUnitType dataUnit,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    // Strips the overhead before totalling. For example, 900 per pod with factor 8/9 gives
    // round(800.0) = 800.
    Integer storagePerPod = Math.round(storagePerPodWithOverhead * getOverheadPercentage(dataUnit, instanceTypeHelper));
    Integer totalReplicatedStorage = storagePerPod * dataUnit.getTotalInstanceCount();
    // Integer division truncates, so converting to a ratio and back may not land exactly on the
    // starting disk size.
    Integer totalStorage = (totalReplicatedStorage / REPLICATION_FACTOR);
    Integer cpuToDiskGBRatio = totalStorage / dataUnit.getCpu(instanceTypeHelper);
    return cpuToDiskGBRatio;
  }

  /**
   * see {@link #getCPUToDiskGBRatioFromDisk(Integer, DataUnitType, InstanceTypeHelper)}
   */
  public static Integer getDiskFromCPUToDiskGBRatio(
      Integer cpuToDiskGBRatio,
      DataUnitType dataUnitType,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    Integer totalStorage = cpuToDiskGBRatio * dataUnitType.getCpu(instanceTypeHelper);
    Integer totalReplicatedStorage = totalStorage * REPLICATION_FACTOR;
    Integer storagePerPod = (totalReplicatedStorage / dataUnitType.getTotalInstanceCount());
    // Dividing by the same factor adds the overhead back. For example, 800 / (8/9) rounds to 900.
    Integer storagePerPodWithOverhead = Math.round(storagePerPod / getOverheadPercentage(dataUnitType, instanceTypeHelper));
    return storagePerPodWithOverhead;
  }

  public static float getOverheadPercentage(
      DataUnitType dataUnit,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    // Integer division, so for example 16 CPU × 2 / 4 instances = 8. The checks below run from the
    // largest power of two down, so a factor of 8 matches the first branch rather than the %4 one.
    Integer storageFactor = dataUnit.getCpu(instanceTypeHelper) * REPLICATION_FACTOR / dataUnit.getTotalInstanceCount();
    if (storageFactor % 8 == 0) {
      return 8f / 9f;  // 0.88888889
    }
    if (storageFactor % 4 == 0) {
      return 4f / 5f;  // 0.8
    }
    if (storageFactor % 2 == 0) {
      return 2f / 3f;  // 0.66666666
    }
    return 1f / 2f; // 0.5
  }
}
