/*
 * Lets Jackson fill @JacksonInject properties from the Guice injector while it deserializes.
 * GuiceInjectors installs one on both the JSON and the YAML mapper, and each lookup asks the
 * injector for an instance.
 */
package io.imply.cloud.guice;

import com.fasterxml.jackson.databind.BeanProperty;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.InjectableValues;
import com.google.inject.Injector;
import com.google.inject.Key;

/**
 * Resolves Jackson's @JacksonInject values from the injector, by the type of the injected property.
 */
public class GuiceInjectableValues extends InjectableValues
{
  private final Injector injector;

  public GuiceInjectableValues(Injector injector)
  {
    this.injector = injector;
  }

  @Override
  public Object findInjectableValue(
      Object valueId,
      DeserializationContext ctxt,
      BeanProperty forProperty,
      Object beanInstance
  )
  {
    // A Guice Key given as the injection id is used as it is, so annotated bindings can be
    // reached. Any other id falls back to the property's raw class, which drops generic
    // parameters.
    if (valueId instanceof Key) {
      return injector.getInstance((Key<?>) valueId);
    }
    return injector.getInstance(Key.get(forProperty.getType().getRawClass()));
  }
}
