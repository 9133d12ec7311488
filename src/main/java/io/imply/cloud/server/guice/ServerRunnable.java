/*
 * Runs a server process: builds the injector, initializes the lifecycle from it, then calls the
 * lifecycle's join, rethrowing unchecked failures unchanged and wrapping checked ones in
 * RuntimeException.
 */
package io.imply.cloud.server.guice;

import com.google.common.base.Throwables;
import com.google.inject.Injector;

import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.util.Logger;

public abstract class ServerRunnable extends GuiceRunnable
{
  public ServerRunnable(Logger log)
  {
    super(log);
  }

  /**
   * Runs the server.
   */
  @Override
  public void run()
  {
    Injector injector = makeInjector();
    Lifecycle lifecycle = initLifecycle(injector);

    try {
      lifecycle.join();
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
