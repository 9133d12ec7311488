package io.imply.cloud.util;

import io.imply.cloud.model.PodResources;

public class MemoryUtils
{

  public static String getJemallocConf(PodResources podResources)
  {
    // Use a single jemalloc arena when the CPU request is below 1000.
    if (podResources != null && podResources.getCpuRequest() != null) {
      if (podResources.getCpuRequest() < 1000) {
        return String.format("narenas:%d", 1);
      }
    }
    // Null resources, a missing CPU request, or 1000 and above yield no options.
    return "";
  }
}
