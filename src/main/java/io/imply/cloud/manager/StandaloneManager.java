/*
 * Acts as the leader for a single-node setup: isLeader is always true and the current leader is
 * this node's own host and port. start schedules a ManagerRunnable over NoticeManager to run first
 * after the configured startup delay and then with the management period between runs. The started
 * flag, read and written under lock, makes repeated start or stop calls do nothing.
 */
package io.imply.cloud.manager;

import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.concurrent.ScheduledExecutorFactory;
import io.imply.cloud.concurrent.ScheduledExecutors;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.guice.annotations.Self;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.lifecycle.LifecycleStop;
import io.imply.cloud.server.ApplicationNode;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Pair;

import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import org.joda.time.Duration;

@ManageLifecycle
public class StandaloneManager implements ManagerLeader
{
  private static final Logger log = new Logger(StandaloneManager.class);

  private final ApplicationNode self;
  private final ManagerConfig config;
  private final NoticeManager noticeManager;

  private final Object lock = new Object();

  private final ScheduledExecutorService exec;
  private volatile boolean started = false;

  @Inject
  public StandaloneManager(
      ScheduledExecutorFactory scheduledExecutorFactory,
      @Self ApplicationNode self,
      ManagerConfig config,
      NoticeManager noticeManager
  )
  {
    this.self = self;
    this.config = config;
    this.noticeManager = noticeManager;

    // One thread, so runs of the scheduled task never overlap.
    exec = scheduledExecutorFactory.create(1, "StandaloneManager-Exec-%d");
  }

  @LifecycleStart
  public void start()
  {
    synchronized (lock) {
      if (started) {
        return;
      }
      started = true;

      // Called under lock after started is set to true, so the guard in startScheduler passes.
      startScheduler();
    }
  }

  @LifecycleStop
  public void stop()
  {
    synchronized (lock) {
      if (!started) {
        return;
      }
      started = false;
      // shutdownNow cancels the next scheduled run and interrupts one that is running.
      exec.shutdownNow();
    }
  }

  @Override
  public boolean isLeader()
  {
    return true;
  }

  @Override
  public String getCurrentLeader()
  {
    return self.getHostAndPort();
  }

  private void startScheduler()
  {
    if (!started) {
      return;
    }

    log.info("I will always and forever be the only leader, all must bow!");
    log.info("Starting management in [%s]", config.getStartupDelay().toStandardDuration());

    // Each pair holds a runnable and the delay between its runs; every pair in this list is
    // scheduled with the same startup delay.
    List<Pair<? extends ManagerRunnable, Duration>> managerRunnables = ImmutableList.of(
        Pair.of(new ManagerRunnable(noticeManager), config.getManagementPeriod().toStandardDuration())
    );

    for (Pair<? extends ManagerRunnable, Duration> managerRunnable : managerRunnables) {
      ScheduledExecutors.scheduleWithFixedDelay(
          exec,
          config.getStartupDelay().toStandardDuration(),
          managerRunnable.rhs,
          () -> {
            managerRunnable.lhs.run();
            // Returning REPEAT after each run keeps the task on its fixed-delay schedule.
            return ScheduledExecutors.Signal.REPEAT;
          }
      );
    }
  }
}
