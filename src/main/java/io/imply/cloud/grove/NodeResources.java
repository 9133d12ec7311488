/*
 * Describes a node's hardware as read from snake_case JSON keys: CPU count, total memory in whole
 * gigabytes and a list of disk partitions, each with device, mount point and size. Both classes
 * are immutable, and with NON_NULL inclusion any field left null is dropped on output.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeResources
{
  public static class DiskPartition
  {
    private final String device;
    private final String mountPoint;
    /**
     * Partition sizes are fractional gigabytes, while total memory below is a whole number of
     * gigabytes.
     */
    private final Float totalGb;

    @JsonCreator
    public DiskPartition(
        @JsonProperty("device") String device,
        @JsonProperty("mount_point") String mountPoint,
        @JsonProperty("total_gb") Float totalGb
    )
    {
      this.device = device;
      this.mountPoint = mountPoint;
      this.totalGb = totalGb;
    }

    @JsonProperty
    public String getDevice()
    {
      return device;
    }

    @JsonProperty
    public String getMountPoint()
    {
      return mountPoint;
    }

    @JsonProperty
    public Float getTotalGb()
    {
      return totalGb;
    }
  }

  private final Integer cpuCount;
  private final Integer totalMemGb;
  private final List<DiskPartition> diskPartitions;

  @JsonCreator
  public NodeResources(
      @JsonProperty("cpu_count") Integer cpuCount,
      @JsonProperty("total_mem_gb") Integer totalMemGb,
      @JsonProperty("disk_partitions") List<DiskPartition> diskPartitions
  )
  {
    this.cpuCount = cpuCount;
    this.totalMemGb = totalMemGb;
    this.diskPartitions = diskPartitions;
  }

  @JsonProperty
  public Integer getCpuCount()
  {
    return cpuCount;
  }

  @JsonProperty
  public Integer getTotalMemGb()
  {
    return totalMemGb;
  }

  @JsonProperty
  public List<DiskPartition> getDiskPartitions()
  {
    return diskPartitions;
  }
}
