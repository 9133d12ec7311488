/*
 * Lists the kinds of resource that actions apply to, built by Jackson from strings.
 */
package io.imply.cloud.security.druid;

import com.fasterxml.jackson.annotation.JsonCreator;

import io.imply.cloud.util.StringUtils;

/**
 * Type of resource that needs actions applied to them.
 */
public enum ResourceType
{
  DATASOURCE,
  VIEW,
  CONFIG,
  STATE,
  SYSTEM_TABLE,
  QUERY_CONTEXT,
  EXTERNAL;

  @JsonCreator
  public static ResourceType fromString(String value)
  {
    if (value == null) {
      return null;
    }

    // For example "datasource" goes through StringUtils.toUpperCase to DATASOURCE, while a null
    // value returns null above.
    return ResourceType.valueOf(StringUtils.toUpperCase(value));
  }
}
