/*
 * Lists the three defaults update modes: DISABLED, ROLLING and HARD.
 */
package io.imply.cloud.model;

public enum DefaultsUpdateType
{
  DISABLED,
  ROLLING,
  HARD;
}
