/*
 * Lists the actions allowed on resources and lets Jackson build one from a string.
 */
package io.imply.cloud.security.druid;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.imply.cloud.util.StringUtils;

/**
 * Permitted actions for Druid resources.
 */
public enum Action
{
  READ,
  WRITE;

  @JsonCreator
  public static Action fromString(String value)
  {
    if (value == null) {
      return null;
    }

    // Any name other than READ or WRITE makes valueOf throw IllegalArgumentException.
    return Action.valueOf(StringUtils.toUpperCase(value));
  }
}
