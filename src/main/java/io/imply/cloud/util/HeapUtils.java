/*
 * Parses a single JVM heap flag such as "-Xmx2g" or "Xms512m" into a byte count. A blank value or
 * any other text gives an empty Optional.
 */
package io.imply.cloud.util;

import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lombok.experimental.UtilityClass;

@UtilityClass
public class HeapUtils
{
  /**
   * matches() is used below, so the whole string must be one flag, with an optional leading dash,
   * Xms or Xmx, digits, and at most one unit letter in either case.
   */
  private static final Pattern HEAP_MATCHER = Pattern.compile("-?Xm[sx](\\d+)([bBkKmMgG])?");
  private static final long K = 1024;
  private static final long M = K * 1024;
  private static final long G = M * 1024;

  public static Optional<Long> heapToBytes(final String jvmConfig)
  {
    if (org.apache.commons.lang3.StringUtils.isBlank(jvmConfig)) {
      return Optional.empty();
    }

    final Matcher matcher = HEAP_MATCHER.matcher(jvmConfig);
    if (!matcher.matches()) {
      return Optional.empty();
    }

    // A digit run longer than a long can hold makes parseLong throw NumberFormatException.
    final long value = Long.parseLong(matcher.group(1));
    final String suffix = matcher.group(2);

    // With no unit letter the number is already in bytes.
    if (suffix == null) {
      return Optional.of(value);
    }

    final long toReturn;
    switch (org.apache.commons.lang3.StringUtils.toRootLowerCase(suffix)) {
      case "b":
        toReturn = value;
        break;
      case "k":
        // multiplyExact throws ArithmeticException on overflow instead of wrapping. For example,
        // "-Xmx2g" becomes 2 × 1073741824 = 2147483648.
        toReturn = Math.multiplyExact(value, K);
        break;
      case "m":
        toReturn = Math.multiplyExact(value, M);
        break;
      case "g":
        toReturn = Math.multiplyExact(value, G);
        break;
      default:
        toReturn = value;
        break;
    }

    return Optional.of(toReturn);
  }
}
