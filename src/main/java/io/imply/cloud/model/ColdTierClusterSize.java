/*
 * Lists the cold tier cluster sizes, each pairing the name used in JSON with an ordinal size
 * number, and maps a name string back to its constant.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Arrays;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

public enum ColdTierClusterSize {

  @JsonProperty("")
  NONE("", 0),

  @JsonProperty("x_small")
  X_SMALL("x_small", 1),

  @JsonProperty("small")
  SMALL("small", 2),

  @JsonProperty("medium")
  MEDIUM("medium", 3),

  @JsonProperty("large")
  LARGE("large", 4),

  @JsonProperty("x_large")
  X_LARGE("x_large", 5),

  /**
   * The constant is X2_LARGE rather than matching its name "2x_large" because a Java identifier
   * cannot start with a digit.
   */
  @JsonProperty("2x_large")
  X2_LARGE("2x_large", 6);

  @Getter
  private final String name;

  @Getter
  private final Integer size;

  ColdTierClusterSize(String name, Integer size) {
    this.name = name;
    this.size = size;
  }

  /**
   * Null or empty input returns NONE without searching. Otherwise the first constant whose name
   * equals the input exactly and case-sensitively is returned, so "X_SMALL" or "xl" throws
   * IllegalArgumentException.
   */
  public static ColdTierClusterSize fromName(String name) {
    if (StringUtils.isEmpty(name)) {
      // Return NONE for null or empty names
      return NONE;
    }
    return Arrays.stream(ColdTierClusterSize.values())
        .filter(size -> size.name.equals(name))
        .findFirst()
        .orElseThrow(() -> new IllegalArgumentException(
            "The cold tier cluster size specified, '" + name + "', is not a known size."
        ));
  }
}
