/*
 * Gives every JAX-RS lookup the Guice-injected ObjectMapper and ignores the requested type, so all
 * JSON reading and writing shares one mapper configuration.
 */
package io.imply.cloud.resteasy;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import javax.ws.rs.ext.ContextResolver;
import javax.ws.rs.ext.Provider;

import lombok.RequiredArgsConstructor;

@Provider
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class JacksonJsonContextResolver implements ContextResolver<ObjectMapper>
{
  private final ObjectMapper objectMapper;

  @Override
  public ObjectMapper getContext(final Class clazz)
  {
    return objectMapper;
  }
}
