package io.imply.cloud.onprem.util;

import io.fabric8.kubernetes.api.model.Quantity;
import io.imply.cloud.model.PodResources;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Util class to handle quantities provided as strings.
 *
 * Notice:
 *
 * 1) We only deal with "pure" notations, which is to say: I make the assumption that nobody wants to do arithmetic
 * with quantities expressed as "2Ki" or "2E4".
 * The reason behind this is that we can't multiply those two by two and simply append a suffix.
 * You would have to calculate the new value and figure out what the appropriate suffix is for the new value.
 *
 *
 * 2) the basic unit is "byte".
 *
 */
public final class QuantityUtils
{

  private static final BigDecimal MILLI = BigDecimal.valueOf(1000L);
  private static final BigDecimal MEBI = BigDecimal.valueOf(1024L * 1024L);

  /**
   * Convenience method to return a long representing a quantity of cpus in Millicores.
   *
   * @param cpu A string involving cpu resources.
   * @return The normalized amount of cpu in Millis
   */
  public static long toMillicores(String cpu)
  {
    // getAmountInBytes yields the amount in base units, here cores. "500m" gives 500, "2" gives
    // 2000, and "1.5" gives 1500. Fractions of a millicore round half-up.
    return Quantity.getAmountInBytes(Quantity.parse(cpu))
                   .multiply(MILLI)
                   .setScale(0, RoundingMode.HALF_UP)
                   .longValue();
  }

  /**
   * Convenience method to return a long representing a quantity of memory in Mebibytes.
   *
   * @param memory A string involving memory quantity.
   * @return The normalized amount of memory in Mebibytes (1024*1024 bytes)
   */
  public static long toMebibytes(String memory)
  {
    // "1Gi" gives 1024. Decimal "1G" is 10^9 bytes, and 10^9 / 1048576 = 953.67, which rounds
    // half-up to 954.
    return Quantity.getAmountInBytes(Quantity.parse(memory))
                   .divide(MEBI, 0, RoundingMode.HALF_UP)
                   .longValue();
  }

  /**
   * Convenience method to scale cpu values.
   *
   * @param cpu The original cpu allocation.
   * @param factor The factor for the scaling operation
   * @return the scaled resource as a string.
   */
  public static String scaleCpu(String cpu, double factor)
  {
    // Output is always in millicores: "2" scaled by 0.5 gives "1000m".
    return Math.round(factor * toMillicores(cpu)) + "m";
  }

  /**
   * Util method to be used when converting from the old model, where osMemoryMB was expressed in using mega as spec'ed
   * by the SI system. K8S consistently uses "Mebi".
   *
   * @param megabytes: Expressed in base 10
   * @return The equivalent amount in base 2 in MebiBytes
   */
  public static long megaToMebiByte(long megabytes)
  {
    // 1000 MB is 10^9 bytes, and 10^9 / 1048576 = 953.67, which gives 954. 100 MB gives 95.
    return Math.round(megabytes * 1000.0 * 1000.0 / (1024.0 * 1024.0));
  }

  /**
   * Convenience method to figure out what, if any, jemalloc MALLOC_CONF is needed based on resources.
   *
   * @param podResources The pod resources for a given job.
   * @return The jemalloc MALLOC_CONF string, or the empty string "".
   */
  public static String getJemallocConf(PodResources podResources)
  {
    // A null resource object or null CPU request gives "" and adds no jemalloc setting.
    if (podResources != null && podResources.getCpuRequest() != null) {
      // A request under one full core, such as "500m", limits jemalloc to a single arena. "1" or
      // more gives "".
      if (QuantityUtils.toMillicores(podResources.getCpuRequest()) < 1000) {
        return String.format("narenas:%d", 1);
      }
    }
    return "";
  }
}
