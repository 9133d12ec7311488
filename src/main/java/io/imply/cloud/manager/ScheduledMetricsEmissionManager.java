/*
 * Once started, checks leadership at a fixed delay and, only on the leader node, asks
 * NoticeManager to queue a metrics-emission notice, which it skips when an equal notice is already
 * waiting.
 */
package io.imply.cloud.manager;

import io.imply.cloud.concurrent.Execs;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.lifecycle.LifecycleStop;
import io.imply.cloud.util.Logger;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import lombok.AccessLevel;
import lombok.RequiredArgsConstructor;

/**
 * The generated package-private constructor accepts the executor directly; the public injected
 * constructor supplies a single-threaded scheduled one.
 */
@RequiredArgsConstructor(access = AccessLevel.PACKAGE)
@ManageLifecycle
public class ScheduledMetricsEmissionManager
{
  private static final Logger log = Logger.from(ScheduledMetricsEmissionManager.class);

  private final ScheduledExecutorService executor;
  private final NoticeManager noticeManager;
  private final ManagerLeader managerLeader;
  private final ManagerConfig managerConfig;

  @Inject
  public ScheduledMetricsEmissionManager(
      NoticeManager noticeManager,
      ManagerLeader managerLeader,
      ManagerConfig managerConfig
  )
  {
    this(
        Execs.scheduledSingleThreaded("ScheduledMetricsEmission"),
        noticeManager,
        managerLeader,
        managerConfig
    );
  }

  @LifecycleStart
  public void start()
  {
    log.info("Starting ScheduledMetricsEmissionManager");
    // An initial delay of 0 runs the first check right at start, and each later run begins one
    // interval after the previous one ends.
    executor.scheduleWithFixedDelay(
        this::queueNotice,
        0,
        managerConfig.getMetricsEmissionInterval().toStandardDuration().getMillis(),
        TimeUnit.MILLISECONDS
    );
  }

  @LifecycleStop
  public void stop()
  {
    // shutdownNow cancels the pending run, and the executor cannot be started again.
    executor.shutdownNow();
  }

  private void queueNotice()
  {
    // Leadership is checked on every run, so a node that becomes leader starts queuing on its next
    // tick without a restart.
    if (!managerLeader.isLeader()) {
      log.debug("This node is skipping scheduled metrics emission because it is not the leader");
      return;
    }

    noticeManager.queueMetricsEmissionNotice();
  }
}
