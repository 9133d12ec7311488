package io.imply.cloud.concurrent;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;

/**
 * Factories for thread pools of named daemon threads. As with {@link ScheduledExecutorFactory},
 * the name is a format for the thread number: "Toolbox-%02d" gives Toolbox-00, Toolbox-01, ...;
 * a name without a %d is used as it is for every thread of the pool.
 */
public class Execs
{
  public static ExecutorService singleThreaded(String nameFormat)
  {
    return Executors.newSingleThreadExecutor(makeThreadFactory(nameFormat, null));
  }

  public static ExecutorService multiThreaded(int threads, String nameFormat)
  {
    return Executors.newFixedThreadPool(threads, makeThreadFactory(nameFormat, null));
  }

  public static ScheduledExecutorService scheduledSingleThreaded(String nameFormat)
  {
    return Executors.newSingleThreadScheduledExecutor(makeThreadFactory(nameFormat, null));
  }

  /**
   * @param priority the threads' priority (Thread.MIN_PRIORITY to MAX_PRIORITY); null keeps the
   *                 default
   */
  public static ScheduledExecutorService scheduledMultiThreaded(int threads, String nameFormat, Integer priority)
  {
    return Executors.newScheduledThreadPool(threads, makeThreadFactory(nameFormat, priority));
  }

  private static ThreadFactory makeThreadFactory(String nameFormat, Integer priority)
  {
    final ThreadFactoryBuilder builder = new ThreadFactoryBuilder().setDaemon(true).setNameFormat(nameFormat);
    if (priority != null) {
      builder.setPriority(priority);
    }
    return builder.build();
  }
}
