/*
 * Lets callers create a scheduled executor with a chosen core pool size and name format.
 */
package io.imply.cloud.concurrent;

import java.util.concurrent.ScheduledExecutorService;

public interface ScheduledExecutorFactory
{
  ScheduledExecutorService create(int corePoolSize, String nameFormat);
}
