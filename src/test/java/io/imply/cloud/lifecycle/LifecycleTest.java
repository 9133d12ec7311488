/*
 * Checks Lifecycle ordering. ManageLifecycle instances start in registration order,
 * ManageLifecycleLast ones start after all of them, and stop runs in reverse. Instances made
 * before the Lifecycle exists are still started, and one made after start is started at once. A
 * failed start stops only what had started, and an instance added while starting starts once.
 * Every Recorded subclass appends to one static list, which each test clears first.
 */
package io.imply.cloud.lifecycle;

import com.google.common.collect.ImmutableList;
import com.google.inject.Guice;
import com.google.inject.Injector;

import io.imply.cloud.guice.GuiceInjectors;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.guice.annotations.ManageLifecycleLast;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

public class LifecycleTest
{
  /**
   * The list is shared by all tests, so each test clears it before use.
   */
  private static final List<String> events = new ArrayList<>();

  public static class Recorded
  {
    @LifecycleStart
    public void start() throws Exception
    {
      events.add("start " + getClass().getSimpleName());
    }

    @LifecycleStop
    public void stop()
    {
      events.add("stop " + getClass().getSimpleName());
    }
  }

  /**
   * Server is made first but starts after Store and Cache, because its stage runs last.
   */
  @ManageLifecycleLast
  public static class Server extends Recorded
  {
  }

  @ManageLifecycle
  public static class Store extends Recorded
  {
  }

  @ManageLifecycle
  public static class Cache extends Recorded
  {
  }

  @ManageLifecycle
  public static class Late extends Recorded
  {
  }

  public static class Broken extends Recorded
  {
    /**
     * A single shared exception lets assertSame check that start rethrows this very instance and
     * not a wrapper.
     */
    static final IOException FAILURE = new IOException("cannot start");

    @Override
    @LifecycleStart
    public void start() throws Exception
    {
      throw FAILURE;
    }
  }

  @Test
  public void testManagedScopes() throws Exception
  {
    events.clear();
    final Injector injector = Guice.createInjector(GuiceInjectors.makeStartupModules());
    // Made before the Lifecycle exists: held by the scope until it does.
    injector.getInstance(Server.class);
    injector.getInstance(Store.class);
    final Lifecycle lifecycle = injector.getInstance(Lifecycle.class);
    // The second request for Cache adds no second start, so the scope keeps one instance.
    injector.getInstance(Cache.class);
    injector.getInstance(Cache.class);
    lifecycle.start();
    // Late, made after start, is started at once and is the first to stop.
    injector.getInstance(Late.class);
    lifecycle.stop();
    assertEquals(
        ImmutableList.of(
            "start Store", "start Cache", "start Server", "start Late",
            "stop Late", "stop Server", "stop Cache", "stop Store"
        ),
        events
    );
  }

  @Test
  public void testFailedStartStopsWhatStarted()
  {
    events.clear();
    final Lifecycle lifecycle = new Lifecycle();
    lifecycle.addManagedInstance(new Store(), Lifecycle.Stage.NORMAL);
    lifecycle.addManagedInstance(new Server(), Lifecycle.Stage.LAST);
    lifecycle.addManagedInstance(new Broken(), Lifecycle.Stage.NORMAL);
    // Broken sits in NORMAL, so it fails before the LAST stage and Server never starts or stops;
    // only Store, which had started, is stopped.
    assertSame(Broken.FAILURE, assertThrows(IOException.class, lifecycle::start));
    assertEquals(ImmutableList.of("start Store", "stop Store"), events);
  }

  @Test
  public void testHandlerAddedWhileStartingStartsOnce() throws Exception
  {
    events.clear();
    final Lifecycle lifecycle = new Lifecycle();
    // The handler adds Late while the lifecycle is starting, and the expected events show Late
    // started exactly once and stopped once.
    lifecycle.addHandler(new Lifecycle.Handler()
    {
      @Override
      public void start()
      {
        lifecycle.addManagedInstance(new Late(), Lifecycle.Stage.NORMAL);
      }

      @Override
      public void stop()
      {
      }
    });
    lifecycle.start();
    lifecycle.stop();
    assertEquals(ImmutableList.of("start Late", "stop Late"), events);
  }
}
