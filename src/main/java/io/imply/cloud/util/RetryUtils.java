package io.imply.cloud.util;

import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

/**
 * Retries a task while its failure passes a predicate: up to maxTries tries with a one-second
 * pause between them. A failure the predicate rejects, or the failure of the last try, is thrown
 * as it is.
 */
public class RetryUtils
{
  private static final Logger log = new Logger(RetryUtils.class);

  private static final long SLEEP_SECONDS = 1;

  @FunctionalInterface
  public interface Task<T>
  {
    T perform() throws Exception;
  }

  public static <T> T retry(Task<T> task, Predicate<Throwable> shouldRetry, int maxTries) throws Exception
  {
    int tries = 0;
    while (true) {
      tries++;
      try {
        return task.perform();
      }
      catch (Exception e) {
        if (tries >= maxTries || !shouldRetry.test(e)) {
          throw e;
        }
        log.warn(e, "Try %d of %d failed, retrying in %d s", tries, maxTries, SLEEP_SECONDS);
      }
      TimeUnit.SECONDS.sleep(SLEEP_SECONDS);
    }
  }
}
