/*
 * Keeps handlers in one list per stage and starts them stage by stage, NORMAL before LAST. Each
 * handler that starts is recorded in one ordered list, and stop walks that list backwards. A
 * failing start stops everything already started and rethrows the handler's own exception. Once
 * stopped, the lifecycle takes no new handlers, and join lets a main thread wait for the stop,
 * which a shutdown hook also triggers. Objects without a Handler of their own are wrapped so that
 * their annotated public methods are called reflectively.
 */
package io.imply.cloud.lifecycle;

import com.google.common.base.Throwables;

import io.imply.cloud.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * Starts and stops the process's long-lived objects. Handlers start stage by stage in the order
 * they were added, and stop in the reverse order. A handler added once the lifecycle has started
 * is started at once.
 */
public class Lifecycle
{
  private static final Logger log = new Logger(Lifecycle.class);

  public enum Stage
  {
    NORMAL,
    LAST
  }

  /**
   * The constructor makes one list per stage, so handlers.get(stage) never returns null for a
   * Stage value.
   */
  private final Map<Stage, List<Handler>> handlers = new EnumMap<>(Stage.class);
  /**
   * Holds handlers in the order they actually started, across stages; one whose start threw is
   * never added, so it is never stopped.
   */
  private final List<Handler> startedHandlers = new ArrayList<>();
  /**
   * Released once by stop, which wakes every thread waiting in join.
   */
  private final CountDownLatch stopLatch = new CountDownLatch(1);
  private boolean started = false;
  private boolean stopped = false;

  public Lifecycle()
  {
    for (Stage stage : Stage.values()) {
      handlers.put(stage, new ArrayList<>());
    }
  }

  public void addHandler(Handler handler)
  {
    addHandler(handler, Stage.NORMAL);
  }

  public synchronized void addHandler(Handler handler, Stage stage)
  {
    if (stopped) {
      throw new IllegalStateException("Lifecycle has already stopped");
    }
    handlers.get(stage).add(handler);
    if (started) {
      startHandler(handler);
    }
  }

  /**
   * Manages an object by its {@link LifecycleStart} and {@link LifecycleStop} methods.
   */
  public <T> T addManagedInstance(T object, Stage stage)
  {
    addHandler(new AnnotationBasedHandler(object), stage);
    return object;
  }

  public synchronized void start() throws Exception
  {
    if (started) {
      throw new IllegalStateException("Lifecycle has already started");
    }
    // Set before the loop, so handlers added while starting are started at once by addHandler, and
    // a second call to start fails even if this one threw.
    started = true;
    try {
      for (Stage stage : Stage.values()) {
        // Handlers may add more handlers while starting, which addHandler starts at once: the list
        // is walked by index, past those.
        final List<Handler> stageHandlers = handlers.get(stage);
        for (int i = 0; i < stageHandlers.size(); i++) {
          // A handler added mid-start was already started by addHandler; this check keeps it from
          // starting twice.
          if (!startedHandlers.contains(stageHandlers.get(i))) {
            startHandler(stageHandlers.get(i));
          }
        }
      }
    }
    catch (RuntimeException e) {
      // Stops, in reverse order, the handlers that did start, then unwraps the exception that
      // startHandler wrapped, so callers see, say, the handler's IOException rather than a
      // RuntimeException.
      stop();
      Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
      throw e;
    }
  }

  public synchronized void stop()
  {
    if (stopped) {
      return;
    }
    stopped = true;
    // A failure in one handler's stop is only logged, so handlers started earlier are still
    // stopped.
    for (int i = startedHandlers.size() - 1; i >= 0; i--) {
      try {
        startedHandlers.get(i).stop();
      }
      catch (Exception e) {
        log.warn(e, "Lifecycle handler [%s] failed to stop", startedHandlers.get(i));
      }
    }
    startedHandlers.clear();
    stopLatch.countDown();
  }

  /**
   * Blocks until the lifecycle stops; a JVM shutdown stops it.
   */
  public void join() throws InterruptedException
  {
    // Each call adds another hook; stop returns at once when already stopped, so a hook running
    // after an explicit stop does nothing.
    Runtime.getRuntime().addShutdownHook(new Thread(this::stop, "lifecycle-shutdown"));
    stopLatch.await();
  }

  private void startHandler(Handler handler)
  {
    try {
      handler.start();
    }
    catch (Exception e) {
      throw new RuntimeException(e);
    }
    // Recorded only after start returns normally.
    startedHandlers.add(handler);
  }

  public interface Handler
  {
    void start() throws Exception;

    void stop();
  }

  private static class AnnotationBasedHandler implements Handler
  {
    private final Object object;

    AnnotationBasedHandler(Object object)
    {
      this.object = object;
    }

    @Override
    public void start() throws Exception
    {
      invokeAnnotated(LifecycleStart.class);
    }

    @Override
    public void stop()
    {
      try {
        invokeAnnotated(LifecycleStop.class);
      }
      catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    private void invokeAnnotated(Class<? extends java.lang.annotation.Annotation> annotation) throws Exception
    {
      // getMethods yields public methods, inherited ones included, in no set order, so several
      // annotated methods on one object run in no guaranteed order; each is invoked with no
      // arguments.
      for (Method method : object.getClass().getMethods()) {
        if (method.isAnnotationPresent(annotation)) {
          log.debug("Invoking %s on [%s]", method.getName(), object.getClass().getName());
          try {
            method.invoke(object);
          }
          catch (InvocationTargetException e) {
            // An Exception thrown by the method itself is rethrown unchanged; anything else, such
            // as an Error, leaves the InvocationTargetException to propagate.
            Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
            throw e;
          }
        }
      }
    }

    @Override
    public String toString()
    {
      return object.getClass().getName();
    }
  }
}
