package io.imply.cloud.resteasy;

import com.fasterxml.jackson.jaxrs.json.JacksonJsonProvider;
import com.google.inject.Binder;

public class RestEasyModule implements com.google.inject.Module
{

  @Override
  public void configure(Binder binder)
  {
    // Eager singletons are built when the injector is created, before any request needs them.
    binder.bind(JacksonJsonContextResolver.class).asEagerSingleton();
    binder.bind(GeneralValidatorContextResolver.class).asEagerSingleton();
    // Reads and writes JSON bodies with the mapper JacksonJsonContextResolver gives.
    binder.bind(JacksonJsonProvider.class).asEagerSingleton();
  }
}
