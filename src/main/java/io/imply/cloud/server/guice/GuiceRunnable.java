/*
 * Builds a Guice injector for a command and then starts that injector's lifecycle. Callers use
 * makeInjector first and pass its result to initLifecycle. makeInjector puts the fixed server
 * modules and the subclass's modules into one list. It then lays the overrides of every
 * ApplicationModule in that list over the combined bindings. initLifecycle creates the registered
 * classes before starting the Lifecycle.
 */
package io.imply.cloud.server.guice;

import com.codahale.metrics.MetricRegistry;
import com.codahale.metrics.health.HealthCheckRegistry;
import com.google.common.base.Throwables;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;
import com.google.inject.util.Modules;

import io.imply.cloud.guice.ApplicationModule;
import io.imply.cloud.guice.GuiceInjectors;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.guice.annotations.Self;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.resteasy.RestEasyModule;
import io.imply.cloud.server.ApplicationNode;
import io.imply.cloud.server.jetty.JettyServerInitializer;
import io.imply.cloud.server.jetty.JettyServerInitializerImpl;
import io.imply.cloud.server.jetty.JettyServerModule;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * A command that runs on an injector of its own: the startup modules, the server modules and the
 * command's {@link #getModules()}, with the overrides of the application modules applied.
 */
public abstract class GuiceRunnable implements Runnable
{
  /**
   * Given by the subclass; used only by initLifecycle, for the start message and the failure.
   */
  private final Logger log;

  public GuiceRunnable(Logger log)
  {
    this.log = log;
  }

  protected abstract List<? extends Module> getModules();

  public Injector makeInjector()
  {
    // Copied into a fresh list so that the adds below leave the list returned by
    // makeStartupModules untouched.
    final List<Module> modules = new ArrayList<>(GuiceInjectors.makeStartupModules());
    modules.add(new JettyServerModule());
    modules.add(new ServerServletModule());
    modules.add(new RestEasyModule());
    // Binds these keys as singletons, so every injection point (including each @Self
    // ApplicationNode) shares one instance for the whole injector.
    modules.add(
        binder -> {
          binder.bind(ApplicationNode.class).annotatedWith(Self.class).to(ApplicationNode.class).in(Singleton.class);
          binder.bind(JettyServerInitializer.class).to(JettyServerInitializerImpl.class).in(Singleton.class);
          binder.bind(MetricRegistry.class).in(Singleton.class);
          binder.bind(HealthCheckRegistry.class).in(Singleton.class);
        }
    );
    // A subclass module that binds a key already bound above in a different way makes Guice fail
    // at creation; replacing a binding has to go through an ApplicationModule's overrides.
    modules.addAll(getModules());

    final List<Module> overrides = new ArrayList<>();
    // Only the top-level entries of the list are inspected, including the startup modules; modules
    // installed from inside another module are not scanned.
    for (Module module : modules) {
      if (module instanceof ApplicationModule) {
        overrides.addAll(((ApplicationModule) module).getModuleOverrides());
      }
    }
    // Bindings in overrides replace the same keys from modules; when no overrides were found, this
    // gives the plain module set.
    return Guice.createInjector(Modules.override(modules).with(overrides));
  }

  /**
   * Creates every class registered with the LifecycleModule, then starts the lifecycle.
   */
  public Lifecycle initLifecycle(Injector injector)
  {
    try {
      final Lifecycle lifecycle = injector.getInstance(Lifecycle.class);
      final Set<LifecycleModule.KeyHolder> eagerClasses = injector.getInstance(
          Key.get(new TypeLiteral<Set<LifecycleModule.KeyHolder>>() {}, Names.named("lifecycle"))
      );
      for (LifecycleModule.KeyHolder holder : eagerClasses) {
        // The instance is discarded; the call only forces its creation before start.
        injector.getInstance(holder.getKey());
      }
      // Runs only after every eager instance exists.
      lifecycle.start();
      log.info("Started %s", getClass().getSimpleName());
      return lifecycle;
    }
    catch (Exception e) {
      log.error(e, "Error when starting up. Failing.");
      // Unchecked exceptions leave unchanged and checked ones wrapped, so the caller always gets
      // an unchecked exception.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
