/*
 * Connects Guice scopes to the Lifecycle. Instances created in the ManageLifecycle and
 * ManageLifecycleLast scopes are handed to the Lifecycle at the NORMAL or LAST stage. Classes
 * added through register are collected as keys in a set named "lifecycle". An instance made before
 * the Lifecycle itself is provided waits in its scope's pending list, and is handed over when
 * getLifecycle creates the Lifecycle, so creation order does not matter.
 */
package io.imply.cloud.guice;

import com.google.inject.Binder;
import com.google.inject.Key;
import com.google.inject.Module;
import com.google.inject.Provider;
import com.google.inject.Provides;
import com.google.inject.Scope;
import com.google.inject.Scopes;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;

import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.guice.annotations.ManageLifecycleLast;
import io.imply.cloud.lifecycle.Lifecycle;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds the Lifecycle and the scopes whose instances it manages. {@link #register} makes a class
 * eagerly created when the lifecycle is initialized, so that it takes part in it.
 */
public class LifecycleModule implements Module
{
  /**
   * The scopes are instance fields, so each module object has its own pending lists and its own
   * Lifecycle.
   */
  private final LifecycleScope scope = new LifecycleScope(Lifecycle.Stage.NORMAL);
  private final LifecycleScope lastScope = new LifecycleScope(Lifecycle.Stage.LAST);

  public static void register(Binder binder, Class<?> clazz)
  {
    // The set holds keys only. Creating the instances is left to the code that reads the set.
    getEagerBinder(binder).addBinding().toInstance(new KeyHolder(Key.get(clazz)));
  }

  public static Multibinder<KeyHolder> getEagerBinder(Binder binder)
  {
    return Multibinder.newSetBinder(binder, KeyHolder.class, Names.named("lifecycle"));
  }

  @Override
  public void configure(Binder binder)
  {
    // Declares the set even when nothing registers a class.
    getEagerBinder(binder);
    binder.bindScope(LazySingleton.class, Scopes.SINGLETON);
    binder.bindScope(ManageLifecycle.class, scope);
    binder.bindScope(ManageLifecycleLast.class, lastScope);
  }

  @Provides
  @LazySingleton
  public Lifecycle getLifecycle()
  {
    final Lifecycle lifecycle = new Lifecycle();
    // Setting both scopes here flushes the instances queued so far. The method is a lazy
    // singleton, so it runs once per injector.
    scope.setLifecycle(lifecycle);
    lastScope.setLifecycle(lifecycle);
    return lifecycle;
  }

  /**
   * The key of a class registered for eager creation.
   */
  public static class KeyHolder
  {
    private final Key<?> key;

    public KeyHolder(Key<?> key)
    {
      this.key = key;
    }

    public Key<?> getKey()
    {
      return key;
    }
  }

  /**
   * A singleton scope that hands each instance to the Lifecycle, holding them until it exists.
   */
  private static class LifecycleScope implements Scope
  {
    private final Lifecycle.Stage stage;
    private final List<Object> pending = new ArrayList<>();
    private Lifecycle lifecycle;

    LifecycleScope(Lifecycle.Stage stage)
    {
      this.stage = stage;
    }

    /**
     * Synchronized with manage, so an instance created while the Lifecycle is being set is neither
     * left in the queue nor added twice.
     */
    synchronized void setLifecycle(Lifecycle lifecycle)
    {
      this.lifecycle = lifecycle;
      for (Object instance : pending) {
        lifecycle.addManagedInstance(instance, stage);
      }
      pending.clear();
    }

    private synchronized void manage(Object instance)
    {
      if (lifecycle == null) {
        pending.add(instance);
      } else {
        lifecycle.addManagedInstance(instance, stage);
      }
    }

    @Override
    public <T> Provider<T> scope(Key<T> key, Provider<T> unscoped)
    {
      // Guice's singleton scope keeps one instance per key. This wrapper adds the hand-off to the
      // Lifecycle on the first get.
      final Provider<T> singleton = Scopes.SINGLETON.scope(key, unscoped);
      return new Provider<T>()
      {
        private volatile boolean managed = false;

        @Override
        public T get()
        {
          final T instance = singleton.get();
          // Double-checked on a volatile flag: later calls skip the lock, and threads racing on
          // the first call still hand the instance over only once.
          if (!managed) {
            synchronized (this) {
              if (!managed) {
                manage(instance);
                managed = true;
              }
            }
          }
          return instance;
        }
      };
    }
  }
}
