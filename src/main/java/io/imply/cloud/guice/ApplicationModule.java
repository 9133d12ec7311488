package io.imply.cloud.guice;

import java.util.List;

/**
 * A Guice module that also contributes Jackson modules, and Guice modules that override the
 * program's bindings. Found through java.util.ServiceLoader.
 */
public interface ApplicationModule extends com.google.inject.Module
{
  List<? extends com.fasterxml.jackson.databind.Module> getJacksonModules();

  List<? extends com.google.inject.Module> getModuleOverrides();
}
