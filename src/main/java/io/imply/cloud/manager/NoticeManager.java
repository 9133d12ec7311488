/*
 * Runs one worker thread that takes notices from a double-ended queue and handles them one at a
 * time, while other threads add notices at the head for priority or at the tail. Notices are
 * created through the Guice injector, and any notice class outside OperationsNotice must be
 * unscoped before it can be queued. lifecycleLock guards start and stop, addNoticeLock serializes
 * inserts against bulk removal, and handleNoticeLock is held while a notice is handled so
 * clearNoticesForEntityId can wait for it. start must run once before stop, and it also schedules
 * a periodic config refresh and background seeding of the refreshable constants.
 */
package io.imply.cloud.manager;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Scope;
import com.google.inject.spi.BindingScopingVisitor;

import io.imply.cloud.concurrent.Execs;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.lifecycle.LifecycleStop;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.manager.notice.operations.BulkUpdateNotice;
import io.imply.cloud.manager.notice.operations.CheckAccountGroveAgentsNotice;
import io.imply.cloud.manager.notice.operations.CheckGroveAgentsNotice;
import io.imply.cloud.manager.notice.operations.CheckInstanceHealthNotice;
import io.imply.cloud.manager.notice.operations.HandleFailingInstancesNotice;
import io.imply.cloud.manager.notice.operations.MonitorClusterHealthNotice;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.manager.notice.operations.ProcessEntitiesNotice;
import io.imply.cloud.manager.notice.operations.RefreshConfigNotice;
import io.imply.cloud.manager.notice.operations.ScheduledMetricsEmissionNotice;
import io.imply.cloud.manager.notice.operations.ScheduledProcessEntitiesNotice;
import io.imply.cloud.model.Info;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.RefreshableConstantsUpdater;
import io.imply.cloud.util.Retryable;
import io.imply.cloud.util.ThreadUtils;

import java.lang.annotation.Annotation;
import java.util.Map;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Maintains a queue of {@link Notice}s to be processed.
 */
@ManageLifecycle
public class NoticeManager
{
  private static final Logger log = new Logger(NoticeManager.class);

  private final RefreshableConstantsUpdater refreshableConstantsUpdater;
  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final ApplicationConfig applicationConfig;
  private final ManagerConfig managerConfig;
  private final Injector injector;

  private final Object lifecycleLock = new Object();
  private final Object handleNoticeLock = new Object();
  private final Object addNoticeLock = new Object();

  private final ExecutorService exec;
  private final ScheduledExecutorService scheduledExec;
  /**
   * Unbounded deque, so queueing never blocks or rejects; the gauge registered in the constructor
   * reads its size at each metrics report.
   */
  private final BlockingDeque<Notice> notices = new LinkedBlockingDeque<>();

  private volatile boolean started = false;
  /**
   * Volatile because clearNoticesForEntityId, on a caller's thread, may null this out between the
   * worker's poll and its handling; the worker reads the field again under handleNoticeLock, so a
   * notice cleared in that gap is skipped.
   */
  private volatile Notice notice; // The notice most recently taken from the queue by the main loop

  @Inject
  public NoticeManager(
      RefreshableConstantsUpdater refreshableConstantsUpdater,
      RefreshableConstantsConfig refreshableConstantsConfig,
      ApplicationConfig applicationConfig,
      ManagerConfig managerConfig,
      Injector injector,
      MetricRegistry metricRegistry
  )
  {
    this.refreshableConstantsUpdater = refreshableConstantsUpdater;
    this.refreshableConstantsConfig = refreshableConstantsConfig;
    this.applicationConfig = applicationConfig;
    this.managerConfig = managerConfig;
    this.injector = injector;
    // With one thread, notices are handled strictly one after another in deque order, so a slow
    // notice delays everything behind it.
    this.exec = Execs.singleThreaded("NoticeManager");
    // Shared by the periodic RefreshConfigNotice task and the delayed retries from
    // refreshConstantsAndRescheduleOnFailure.
    this.scheduledExec = Execs.scheduledMultiThreaded(3, "NoticeManager-Scheduled", null);

    metricRegistry.register(MetricRegistry.name(NoticeManager.class, "queueLength"), (Gauge<Integer>) notices::size);
  }

  @LifecycleStart
  public void start()
  {
    synchronized (lifecycleLock)
    {
      // Once stop has shut exec down it cannot be reused, so this check makes start after stop
      // fail with IllegalStateException instead of a rejected submit.
      Preconditions.checkState(!started, "already started");
      Preconditions.checkState(!exec.isShutdown(), "already stopped");

      // Seeds the constants before the loop exists; a failed seed does not fail start, because the
      // failure handler retries later on scheduledExec.
      refreshConstantsAndRescheduleOnFailure();

      exec.submit(
          () -> {
            // Exits only after stop shuts exec down; the 5-second poll timeout bounds how long an
            // idle loop takes to see that, while a busy loop sees it after the current notice
            // returns.
            while (!exec.isShutdown()) {
              final String originalThreadName = Thread.currentThread().getName();
              try {
                // Returns null after 5 idle seconds, which just goes round the loop again; the
                // field is set before taking handleNoticeLock so a concurrent clear can still drop
                // this notice.
                notice = notices.pollFirst(5, TimeUnit.SECONDS);

                synchronized (handleNoticeLock) {
                  /*
                    Handling under handleNoticeLock lets clearNoticesForEntityId() wait for the current notice
                    to finish and drop a polled notice before it is handled.
                  */

                  if (notice != null) {
                    // Tags the worker thread with the notice's requester and request ids so log
                    // lines written during handle carry them; the finally block restores the name.
                    Thread.currentThread().setName(
                        ThreadUtils.getExtendedThreadName(
                            originalThreadName,
                            notice.getRequesterId(),
                            notice.getRequestId()
                        )
                    );
                    log.debug(
                        "Processing [%s]%s",
                        notice.getClass().getSimpleName(),
                        notice.getInfo() != null &&
                            notice.getInfo().getEntityId() != null &&
                            notice.getInfo().getEntityType() != null ?
                            String.format(
                                " for entity [%s] (%s)",
                                notice.getInfo().getEntityId(),
                                notice.getInfo().getEntityType()
                            ) :
                            ""
                    );
                    // Runs under handleNoticeLock, so a caller of clearNoticesForEntityId blocks
                    // for as long as this takes.
                    notice.handle();

                    if (notice.isQueueNextNotice()) {
                      // Chains follow-up work: a ProcessEntitiesNotice for the same Info is put at
                      // the head, ahead of everything already waiting.
                      queueProcessNotice(notice.getInfo());
                    }
                  }
                }
              }
              catch (InterruptedException e) {
                log.info("Main processing loop interrupted");
                // The interrupt flag stays cleared; the loop condition alone decides whether to exit.
              }
              catch (Throwable e) {
                // Catches Throwable so one failing notice is logged and the loop moves on to the
                // next instead of ending the worker thread.
                log.warn(e, "NoticeManager failed to handle notice");
              }
              finally {
                Thread.currentThread().setName(originalThreadName);
              }
            }
          }
      );

      /*
        Periodically queue a config refresh
      */
      scheduledExec.scheduleAtFixedRate(
          () -> {
            try {
              // The initial delay equals the period, so the first refresh is queued one full
              // period after start; the catch matters because an exception escaping a
              // scheduleAtFixedRate task cancels every later run.
              queueNotice(injector.getInstance(RefreshConfigNotice.class), false);
            }
            catch (Throwable e) {
              log.error(e, "Exception thrown in notice scheduler");
            }
          },
          refreshableConstantsConfig.getPeriod().toStandardDuration().getMillis(),
          refreshableConstantsConfig.getPeriod().toStandardDuration().getMillis(),
          TimeUnit.MILLISECONDS
      );

      // Set only after both executors have work, so if anything above throws, started stays false.
      started = true;
      log.info("NoticeManager lifecycle start");
    }
  }

  @LifecycleStop
  public void stop()
  {
    synchronized (lifecycleLock) {
      Preconditions.checkState(started, "not started");

      // After shutdown the loop ends when its current iteration finishes, so notices still in the
      // deque are not handled.
      exec.shutdown();
      scheduledExec.shutdown();
      started = false;
      try {
        // Waits up to 4 minutes for the current notice to finish; scheduledExec is not awaited.
        if (!exec.awaitTermination(4, TimeUnit.MINUTES)) {
          log.warn("Failed to complete all notices");
        }
      }
      catch (InterruptedException ie) {
        // Restores the interrupt flag so the thread running stop can still see it.
        Thread.currentThread().interrupt();
      }

      log.info("NoticeManager has stopped");
    }
  }

  public void queueNotice(
      final Notice notice,
      boolean addToQueueHead
  )
  {
    queueNoticeInternal(notice, addToQueueHead);
  }

  public void queueNoticeAndAwaitCompletion(
      final Notice notice,
      boolean addToQueueHead,
      long timeoutMs
  )
  {
    CompletableFuture<Void> future = new CompletableFuture<>();
    // The notice's handling is expected to complete this future; blocking here is what turns the
    // asynchronous queue into a synchronous call.
    queueNoticeInternal(notice.withFuture(future), addToQueueHead);
    try {
      // On timeout the method just returns; the notice stays queued and may still run later.
      future.get(timeoutMs, TimeUnit.MILLISECONDS);
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    catch (TimeoutException e) {
      // noop
    }
    catch (ExecutionException e) {
      // Unchecked failures from the notice reach the caller unchanged, and checked ones are
      // wrapped in RuntimeException.
      Throwables.throwIfUnchecked(e.getCause());
      throw new RuntimeException(e.getCause());
    }
  }

  private void queueNoticeInternal(
      final Notice notice,
      boolean addToQueueHead
  )
  {
    Class<? extends Notice> clazz = notice.getClass();

    // OperationsNotice subclasses skip the check. Every other class must have no Guice scope,
    // meaning getInstance builds a new object each time; an eager singleton, scope or scope
    // annotation throws ISE to the caller and nothing is queued.
    if (!OperationsNotice.class.isAssignableFrom(clazz)) {
      injector.getBinding(clazz).acceptScopingVisitor(
          new BindingScopingVisitor<Object>()
          {
            @Override
            public Object visitEagerSingleton()
            {
              throw new ISE("%s cannot have a scope assigned!", clazz.getSimpleName());
            }

            @Override
            public Object visitScope(Scope scope)
            {
              throw new ISE("%s cannot have a scope assigned!", clazz.getSimpleName());
            }

            @Override
            public Object visitScopeAnnotation(Class<? extends Annotation> scopeAnnotation)
            {
              throw new ISE("%s cannot have a scope assigned!", clazz.getSimpleName());
            }

            @Override
            public Object visitNoScoping()
            {
              return null;
            }
          }
      );
    }

    // Shares addNoticeLock with clearNoticesForEntityId so an insert cannot land in the middle of
    // its remove pass.
    synchronized (addNoticeLock) {
      if (addToQueueHead) {
        notices.addFirst(notice);
      } else {
        notices.addLast(notice);
      }
    }
  }

  public void queueNotice(
      final Class<? extends Notice> clazz,
      final Info info,
      final Map<String, Object> customData,
      boolean addToQueueHead
  )
  {
    // Failures after this check are logged and swallowed, so callers get no signal that the notice
    // was not queued.
    Preconditions.checkNotNull(clazz);

    Class<? extends Annotation> annotatedType = info != null ? info.getAnnotatedType() : null;

    Notice notice = null;
    try {
      try {
        // When Info carries a binding annotation, the annotated binding of clazz is tried first;
        // if it is missing or fails, the exception is ignored and the plain binding at the next
        // step is used.
        if (annotatedType != null) {
          notice = injector.getInstance(Key.get(clazz, annotatedType));
        }
      }
      catch (Exception ignored) {
        // noop
      }

      if (notice == null) {
        notice = injector.getInstance(clazz);
      }

      // Info and customData are attached before queueing, so the injected instance carries the
      // caller's entity and data.
      queueNotice(notice.withInfo(info).withCustomData(customData), addToQueueHead);
    }
    catch (Exception e) {
      log.error(e, "Exception thrown while attempting to queue notice");
    }
  }

  public void queueProcessNotice(Info info)
  {
    // Marks the notice itself for head placement and also inserts it at the head now.
    queueNotice(injector.getInstance(ProcessEntitiesNotice.class).withAddToQueueHead(true).withInfo(info), true);
  }

  public void queueScheduledProcessNotice()
  {
    // Uses the deque's contains check, so at most one equal ScheduledProcessEntitiesNotice waits
    // at a time.
    queueSingletonNotice(ScheduledProcessEntitiesNotice.class);
  }

  public void queueCheckInstanceHealthNotice()
  {
    // Each of these queue methods checks a config flag first and does nothing when it is off; the
    // notice itself is deduplicated by queueSingletonNotice.
    if (!managerConfig.isSkipClusterHealthChecks()) {
      queueSingletonNotice(CheckInstanceHealthNotice.class);
    }
  }

  public void queueCheckGroveAgentsNotice()
  {
    if (applicationConfig.isGroveBased()) {
      queueSingletonNotice(CheckGroveAgentsNotice.class);
    }
  }

  public void queueCheckAccountGroveAgentsNotice(Info info)
  {
    // grove account agent checks only apply to grove based appliances
    if (!applicationConfig.isGroveBased()) {
      return;
    }

    try {
      // if we are about to do a global grove agent check, there's no point in queuing a per account check.
      // We can just wait for the global to finish.
      CheckGroveAgentsNotice notice = injector.getInstance(CheckGroveAgentsNotice.class);
      // contains relies on Notice equality with a fresh instance; when a global check is already
      // waiting, no per-account check is added.
      if (!notices.contains(notice)) {
        // skip if a CheckAccountGroveAgentsNotice for this account is already queued
        Boolean hasAccountNotice = notices.stream()
                                          .anyMatch(
                                              x -> CheckAccountGroveAgentsNotice.class.isAssignableFrom(x.getClass()) &&
                                                  x.getInfo().getEntityId().equals(info.getEntityId())
                                          );
        if (!hasAccountNotice) {
          queueNotice((injector.getInstance(CheckAccountGroveAgentsNotice.class)).withInfo(info), false);
        }
      }
    }
    catch (Exception e) {
      log.error(e, "Exception thrown while attempting to queue notice");
    }
  }

  public void queueHandleFailingInstancesNotice()
  {
    if (!applicationConfig.isGroveBased() && !managerConfig.isSkipClusterHealthChecks()) {
      queueSingletonNotice(HandleFailingInstancesNotice.class);
    }
  }

  public void queueBulkUpdateNotice()
  {
    if (applicationConfig.isSaaS()) {
      queueSingletonNotice(BulkUpdateNotice.class);
    }
  }

  public void queueMonitorClusterHealthNotice()
  {
    if (applicationConfig.isAWS()) {
      log.debug("Queueing MonitorClusterHealthNotice");
      queueSingletonNotice(MonitorClusterHealthNotice.class);
    }
  }

  public void queueMetricsEmissionNotice()
  {
    queueSingletonNotice(ScheduledMetricsEmissionNotice.class);
  }

  /**
   * Pauses the notice processing loop, clears any notices with the specified {@param entityId},
   * and optionally calls the provided {@param callback}.
   *
   * If the notice processing loop is presently processing a notice containing the specified {@param entityId},
   * it will be allowed to finish before {@param callback} is invoked.
   */
  public <T> T clearNoticesForEntityId(
      String entityId,
      Callable<T> callback
  )
  {
    // A null entityId returns null at once and the callback is not called.
    if (entityId == null) {
      return null;
    }

    // Taking handleNoticeLock waits for any notice in progress to finish and keeps the worker from
    // starting another until this method returns.
    synchronized (handleNoticeLock) {
      /*
        Clear all notices with a matching entityId, and do the same for the notice taken by the main loop if present,
        so that a notice polled but not yet handled is dropped as well.
      */
      synchronized (addNoticeLock) {
        // For example, with entityId "a", queued notices whose Info has entity id "a" are removed,
        // while those with another id or with no Info stay queued.
        notices.removeIf(x -> x.getInfo() != null && entityId.equals(x.getInfo().getEntityId()));
        if (notice != null && notice.getInfo() != null && entityId.equals(notice.getInfo().getEntityId())) {
          // Nulling the field makes the worker skip the notice it already polled, because it reads
          // this field again under handleNoticeLock.
          notice = null;
        }
      }

      if (callback == null) {
        return null;
      } else {
        try {
          // Runs with handleNoticeLock still held, so no notice is handled during the callback;
          // new notices can still be queued and wait until it returns.
          return callback.call();
        }
        catch (Exception e) {
          // Checked exceptions from the callback are wrapped in RuntimeException and unchecked
          // ones are rethrown as they are.
          Throwables.throwIfUnchecked(e);
          throw new RuntimeException(e);
        }
      }
    }
  }

  public void queueSingletonNotice(Class<? extends Notice> noticeClass)
  {
    try {
      Notice notice = injector.getInstance(noticeClass);
      // Deduplicates by the notice's equals against each queued item, so it depends on how the
      // notice class defines equality.
      if (!notices.contains(notice)) {
        queueNotice(notice, false);
      }
    }
    catch (Exception e) {
      log.error(e, "Exception thrown in notice scheduler");
    }
  }

  private void refreshConstantsAndRescheduleOnFailure()
  {
    // The failure handler schedules this same method again 30 seconds later on scheduledExec, so
    // retries go on in the background after start has returned.
    Retryable.of(
        refreshableConstantsUpdater::seed,
        2,
        2,
        e -> scheduledExec.schedule(this::refreshConstantsAndRescheduleOnFailure, 30, TimeUnit.SECONDS),
        true
    );
  }
}
