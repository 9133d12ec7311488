/*
 * Turns a prefixed group of startup properties into a validated config object. bind registers this
 * provider for Supplier<T>, plus a second provider for T that reads that supplier from the
 * injector. Guice fills this provider's properties, JSON mapper and validator through inject
 * before get is called. Both bindings are lazy singletons, so parsing and validation run once, on
 * the first request for either key, and a bad value makes that provision fail.
 */
package io.imply.cloud.guice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.inject.Binder;
import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Provider;
import com.google.inject.ProvisionException;
import com.google.inject.util.Types;

import io.imply.cloud.guice.annotations.LazySingleton;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.validation.ConstraintViolation;
import javax.validation.Validator;

/**
 * Provides a config object from the properties under a prefix. Each property
 * {@code <prefix>.<name>=<value>} becomes the JSON field {@code <name>} (dots kept); a value that
 * starts like a JSON object, array or string is read as JSON, any other value as a string, which
 * Jackson coerces to the field's type. The object is then validated. Both {@code T} and
 * {@code Supplier<T>} are bound.
 */
public class JsonConfigProvider<T> implements Provider<Supplier<T>>
{
  private final String prefix;
  private final Class<T> clazz;

  private Properties properties;
  private ObjectMapper jsonMapper;
  private Validator validator;

  @SuppressWarnings("unchecked")
  public static <T> void bind(Binder binder, String prefix, Class<T> clazz)
  {
    // The parameterized key is built at run time from clazz, because a TypeLiteral cannot name
    // Supplier<T> for a type variable. That is why the cast is unchecked.
    final Key<Supplier<T>> supplierKey = (Key<Supplier<T>>) Key.get(Types.newParameterizedType(Supplier.class, clazz));
    binder.bind(supplierKey).toProvider(new JsonConfigProvider<>(prefix, clazz)).in(LazySingleton.class);
    // T is taken from the singleton supplier rather than parsed again, so both keys share one
    // config instance.
    binder.bind(clazz).toProvider(
        new Provider<T>()
        {
          // Guice fills this field because the provider is bound as an instance.
          @Inject
          private Injector injector;

          @Override
          public T get()
          {
            return injector.getInstance(supplierKey).get();
          }
        }
    ).in(LazySingleton.class);
  }

  public JsonConfigProvider(String prefix, Class<T> clazz)
  {
    this.prefix = prefix;
    this.clazz = clazz;
  }

  @Inject
  public void inject(Properties properties, ObjectMapper jsonMapper, Validator validator)
  {
    this.properties = properties;
    this.jsonMapper = jsonMapper;
    this.validator = validator;
  }

  @Override
  public Supplier<T> get()
  {
    // Example: with prefix "client", the property client.requestBufferSize=8192 gives the field
    // requestBufferSize with the string "8192". The trailing dot skips a property named exactly
    // "client", as well as "clientX.y".
    final String propertyPrefix = prefix + ".";
    final Map<String, Object> fields = new LinkedHashMap<>();
    for (String name : properties.stringPropertyNames()) {
      if (name.startsWith(propertyPrefix)) {
        fields.put(name.substring(propertyPrefix.length()), parseValue(name, properties.getProperty(name)));
      }
    }

    final T config;
    try {
      // convertValue maps the field map onto clazz. A field Jackson cannot map raises
      // IllegalArgumentException, which is rethrown with the prefix named.
      config = jsonMapper.convertValue(fields, clazz);
    }
    catch (IllegalArgumentException e) {
      throw new ProvisionException(String.format("Problem parsing the properties of [%s]: %s", prefix, e.getMessage()), e);
    }

    // All violations are reported together in one message, each written as prefix.path - message.
    final Set<ConstraintViolation<T>> violations = validator.validate(config);
    if (!violations.isEmpty()) {
      throw new ProvisionException(
          violations.stream()
                    .map(v -> String.format("%s.%s - %s", prefix, v.getPropertyPath(), v.getMessage()))
                    .collect(Collectors.joining(", ", "Invalid properties: [", "]"))
      );
    }
    return Suppliers.ofInstance(config);
  }

  private Object parseValue(String name, String value)
  {
    final String trimmed = value.trim();
    // Only the first non-blank character decides. "[1,2]" becomes a list and "\"x\"" a string
    // without quotes, while 42, true or null stay raw, untrimmed strings that Jackson then
    // coerces.
    if (trimmed.startsWith("{") || trimmed.startsWith("[") || trimmed.startsWith("\"")) {
      try {
        return jsonMapper.readValue(trimmed, Object.class);
      }
      catch (IOException e) {
        throw new ProvisionException(String.format("Property [%s] is not valid JSON: %s", name, e.getMessage()), e);
      }
    }
    return value;
  }
}
