package io.imply.cloud.concurrent;

import io.imply.cloud.util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

/**
 * Fixed-delay scheduling driven by the task's own answer: the task runs after the initial delay,
 * then again one delay after each run ends, for as long as it returns {@link Signal#REPEAT}. An
 * exception from the task is logged and counts as REPEAT. Nothing more is scheduled once the
 * executor is shut down.
 */
public class ScheduledExecutors
{
  private static final Logger log = new Logger(ScheduledExecutors.class);

  public enum Signal
  {
    REPEAT,
    STOP
  }

  public static void scheduleWithFixedDelay(
      ScheduledExecutorService exec,
      Duration initialDelay,
      Duration delay,
      Callable<Signal> callable
  )
  {
    exec.schedule(
        new Runnable()
        {
          @Override
          public void run()
          {
            Signal signal;
            try {
              signal = callable.call();
            }
            catch (Exception e) {
              log.error(e, "Uncaught exception in scheduled task, repeating");
              signal = Signal.REPEAT;
            }

            if (signal == Signal.REPEAT && !exec.isShutdown()) {
              exec.schedule(this, delay.getMillis(), TimeUnit.MILLISECONDS);
            }
          }
        },
        initialDelay.getMillis(),
        TimeUnit.MILLISECONDS
    );
  }
}
