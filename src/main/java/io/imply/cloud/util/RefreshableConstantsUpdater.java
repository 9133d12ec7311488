package io.imply.cloud.util;

/**
 * Source of the refreshable constants (classpath resource, file, HTTP or S3), chosen by the
 * "refreshableConstants.type" property.
 */
public interface RefreshableConstantsUpdater
{
  /**
   * Loads the constants at start; a failure is thrown.
   */
  void seed();

  /**
   * Loads them again (some sources do nothing here). With failOnException a failure is thrown,
   * otherwise it is logged and the current values stay.
   */
  void refresh(boolean failOnException);
}
