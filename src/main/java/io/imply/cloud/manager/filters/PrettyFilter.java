/*
 * Turns on indented JSON output when the request's query string has pretty=true. It registers an
 * IndentingModifier with Jackson's ObjectWriterInjector, which holds it for the current thread
 * until the Jackson JAX-RS provider writes the response entity. The modifier then switches the
 * generator to the default pretty printer.
 */
package io.imply.cloud.manager.filters;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.jaxrs.cfg.EndpointConfigBase;
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterInjector;
import com.fasterxml.jackson.jaxrs.cfg.ObjectWriterModifier;

import java.io.IOException;

import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerResponseContext;
import javax.ws.rs.container.ContainerResponseFilter;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import lombok.NoArgsConstructor;

@Provider
public class PrettyFilter implements ContainerResponseFilter
{

  private static final String TRUE = "true";
  private static final String PRETTY = "pretty";

  @Override
  public void filter(
      ContainerRequestContext requestCtx,
      ContainerResponseContext responseCtx
  ) throws IOException
  {
    MultivaluedMap<String, String> queryParams = requestCtx.getUriInfo().getQueryParameters();
    // The match is exact and case-sensitive, and only the first value counts, so "pretty=TRUE", a
    // bare "pretty", or "pretty=false&pretty=true" leave output compact, and a missing parameter
    // gives null without failing.
    if (TRUE.equals(queryParams.getFirst(PRETTY))) {
      ObjectWriterInjector.set(new IndentingModifier());
    }
  }

  @NoArgsConstructor
  public static class IndentingModifier extends ObjectWriterModifier
  {

    @Override
    public ObjectWriter modify(
        EndpointConfigBase<?> endpointConfigBase,
        MultivaluedMap<String, Object> multivaluedMap,
        Object o,
        ObjectWriter objectWriter,
        JsonGenerator jsonGenerator
    ) throws IOException
    {
      // The generator is changed in place, and the writer comes back untouched so its other
      // settings still apply.
      jsonGenerator.useDefaultPrettyPrinter();
      return objectWriter;
    }
  }
}
