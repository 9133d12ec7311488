package io.imply.cloud.util;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Runs a task up to maxTries times, sleeping sleepSeconds between tries, and retries on any
 * Exception. When every try fails, the last exception goes to onFailure if one is given (and
 * nothing is thrown; a value-returning task then returns null); otherwise it is rethrown,
 * unchecked ones as they are and checked ones wrapped in a RuntimeException. Each failed try is
 * logged at WARN, or at DEBUG when quiet is set (for callers that report the failure themselves).
 * An interrupt during a sleep ends the retries at once, as if that try had been the last.
 */
public class Retryable
{
  private static final Logger log = new Logger(Retryable.class);

  public static final int DEFAULT_MAX_TRIES = 3;
  public static final int DEFAULT_SLEEP_SECONDS = 1;

  /**
   * A task without a result.
   */
  @FunctionalInterface
  public interface VoidTask
  {
    void run() throws Exception;
  }

  public static <T> T of(Callable<T> task)
  {
    return of(task, DEFAULT_MAX_TRIES, DEFAULT_SLEEP_SECONDS);
  }

  public static <T> T of(Callable<T> task, int maxTries, int sleepSeconds)
  {
    return of(task, maxTries, sleepSeconds, false);
  }

  public static <T> T of(Callable<T> task, int maxTries, int sleepSeconds, boolean quiet)
  {
    return of(task, maxTries, sleepSeconds, null, quiet);
  }

  public static void of(VoidTask task, int maxTries, int sleepSeconds, Consumer<Exception> onFailure, boolean quiet)
  {
    of(
        () -> {
          task.run();
          return null;
        },
        maxTries,
        sleepSeconds,
        onFailure,
        quiet
    );
  }

  public static <T> T of(
      Callable<T> task,
      int maxTries,
      int sleepSeconds,
      Consumer<Exception> onFailure,
      boolean quiet
  )
  {
    Exception failure;
    int tries = 0;
    while (true) {
      tries++;
      try {
        return task.call();
      }
      catch (Exception e) {
        failure = e;
      }

      if (tries >= maxTries) {
        break;
      }
      if (quiet) {
        log.debug(failure, "Try %d of %d failed, retrying in %d s", tries, maxTries, sleepSeconds);
      } else {
        log.warn(failure, "Try %d of %d failed, retrying in %d s", tries, maxTries, sleepSeconds);
      }
      try {
        TimeUnit.SECONDS.sleep(sleepSeconds);
      }
      catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        break;
      }
    }

    if (onFailure != null) {
      onFailure.accept(failure);
      return null;
    }
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    }
    throw new RuntimeException(failure);
  }
}
