package io.imply.cloud.util;

import io.fabric8.kubernetes.api.model.Quantity;
import io.imply.cloud.model.PodResources;

import java.math.BigDecimal;

public class MemoryUtils
{

  public static String getJemallocConf(PodResources podResources)
  {
    // Use a single jemalloc arena when the CPU request is below 1000.
    if (podResources != null && podResources.getCpuRequest() != null) {
      if (Quantity.getAmountInBytes(Quantity.parse(podResources.getCpuRequest())).compareTo(BigDecimal.ONE) < 0) {
        return String.format("narenas:%d", 1);
      }
    }
    // Null resources, a missing CPU request, or 1000 and above yield no options.
    return "";
  }
}
