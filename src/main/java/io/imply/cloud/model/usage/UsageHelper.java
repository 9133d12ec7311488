/*
 * Prorates an hourly MICU rate to an interval using whole seconds, so 7200 per hour over 90
 * minutes gives 10800.
 */
package io.imply.cloud.model.usage;

import org.joda.time.Interval;

public class UsageHelper
{
  public static Long getIntervalMICU(Long hourlyMICU, Interval interval)
  {
    return Math.round(hourlyMICU / 3600.0 * getIntervalSeconds(interval));
  }

  public static Long getIntervalSeconds(Interval interval)
  {
    return interval.toDurationMillis() / 1000;
  }
}
