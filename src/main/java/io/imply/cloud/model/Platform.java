/*
 * Enumerates platform values; ANY is commented as matching any platform.
 */
package io.imply.cloud.model;

public enum Platform {
  AWS,
  ONPREM,
  SAAS,
  IOW,
  ANY, // Any platform.
  UNKNOWN;
}
