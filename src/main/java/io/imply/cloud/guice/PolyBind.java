/*
 * Lets a property pick one of several named implementations bound into a MapBinder. optionBinder
 * gives modules the map to add options to. createChoiceWithDefault binds the interface key to a
 * provider that reads the property and looks up the chosen option when the interface is requested.
 * The choice is made at provision time, so options from any module count, and an unknown name
 * fails that provision rather than the building of the injector.
 */
package io.imply.cloud.guice;

import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.TypeLiteral;
import com.google.inject.binder.ScopedBindingBuilder;
import com.google.inject.multibindings.MapBinder;
import com.google.inject.util.Types;

import java.util.Map;
import java.util.Properties;

/**
 * Chooses the implementation of an interface by a property: each option is registered by name
 * through {@link #optionBinder}, and the property (or the default when it is unset) names the one
 * to use.
 */
public class PolyBind
{
  public static <T> ScopedBindingBuilder createChoiceWithDefault(
      Binder binder,
      String property,
      Key<T> interfaceKey,
      String defaultName
  )
  {
    // The returned builder lets the caller scope the choice. Left unscoped, every injection reads
    // the property again and calls the option's provider again.
    return binder.bind(interfaceKey).toProvider(new ChoiceProvider<>(interfaceKey, property, defaultName));
  }

  public static <T> MapBinder<String, T> optionBinder(Binder binder, Key<T> interfaceKey)
  {
    final TypeLiteral<T> type = interfaceKey.getTypeLiteral();
    // The map binder carries the interface key's annotation, instance or type, so that get can
    // find the map by replacing only the key's type.
    if (interfaceKey.getAnnotation() != null) {
      return MapBinder.newMapBinder(binder, TypeLiteral.get(String.class), type, interfaceKey.getAnnotation());
    }
    if (interfaceKey.getAnnotationType() != null) {
      return MapBinder.newMapBinder(binder, TypeLiteral.get(String.class), type, interfaceKey.getAnnotationType());
    }
    return MapBinder.newMapBinder(binder, TypeLiteral.get(String.class), type);
  }

  private static class ChoiceProvider<T> implements Provider<T>
  {
    private final Key<T> interfaceKey;
    private final String property;
    private final String defaultName;

    private Injector injector;
    private Properties properties;

    ChoiceProvider(Key<T> interfaceKey, String property, String defaultName)
    {
      this.interfaceKey = interfaceKey;
      this.property = property;
      this.defaultName = defaultName;
    }

    @Inject
    public void inject(Injector injector, Properties properties)
    {
      this.injector = injector;
      this.properties = properties;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get()
    {
      // The options' map, under the interface's binding annotation.
      final Map<String, Provider<T>> options = (Map<String, Provider<T>>) injector.getInstance(
          interfaceKey.ofType(Types.mapOf(String.class, Types.providerOf(interfaceKey.getTypeLiteral().getType())))
      );

      // Example: with the property unset and default "memory", the option bound as "memory" is
      // used; setting the property to "sql" picks the option bound as "sql".
      final String name = properties.getProperty(property, defaultName);
      final Provider<T> provider = options.get(name);
      if (provider == null) {
        throw new ProvisionException(
            String.format("Unknown option [%s] for property [%s], known options %s", name, property, options.keySet())
        );
      }
      // Only the chosen option's provider is called, so this lookup creates no other option.
      return provider.get();
    }
  }
}
