package io.imply.cloud.util;

import io.imply.cloud.concurrent.Execs;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Singleton;

/**
 * Thread helpers: the static thread-name suffix for request-bound threads, and, as an injectable
 * instance, a one-shot delayed run on a daemon thread of its own.
 */
@Singleton
public class ThreadUtils
{
  private static final Logger log = new Logger(ThreadUtils.class);

  private final ScheduledExecutorService exec = Execs.scheduledSingleThreaded("ThreadUtils-setTimeout");

  /**
   * Appends the user and request ids to a thread name, leaving out a null one:
   * ("qtp-12", "u1", "ab12cd34") gives "qtp-12 #u1 ab12cd34".
   */
  public static String getExtendedThreadName(String threadName, String userId, String requestId)
  {
    final StringBuilder builder = new StringBuilder(threadName);
    if (userId != null) {
      builder.append(" #").append(userId);
    }
    if (requestId != null) {
      builder.append(' ').append(requestId);
    }
    return builder.toString();
  }

  /**
   * Runs the runnable once after the delay. An exception it throws is logged.
   */
  public void setTimeout(Runnable runnable, long delay, TimeUnit unit)
  {
    exec.schedule(
        () -> {
          try {
            runnable.run();
          }
          catch (Exception e) {
            log.error(e, "Exception in delayed task");
          }
        },
        delay,
        unit
    );
  }
}
