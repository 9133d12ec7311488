/*
 * Guice module that binds nothing in configure and supplies two ObjectMappers through provider
 * methods, both marked LazySingleton: a plain DefaultObjectMapper for JSON, and one backed by a
 * YAMLFactory that is injected under the Yaml qualifier.
 */
package io.imply.cloud.jackson;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.google.inject.Binder;
import com.google.inject.Provides;

import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.guice.annotations.Yaml;

public class JacksonModule implements com.google.inject.Module
{

  @Override
  public void configure(Binder binder)
  {
  }

  @Provides
  @LazySingleton
  public ObjectMapper jsonMapper()
  {
    return new DefaultObjectMapper();
  }

  @Provides
  @LazySingleton
  @Yaml
  public ObjectMapper yamlMapper()
  {
    return new DefaultObjectMapper(new YAMLFactory());
  }
}
