/*
 * Turns a BadGatewayException into a 502 JSON response whose body is {"error": message}, or no
 * entity when the message is null.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.BadGatewayException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class BadGatewayExceptionMapper extends BaseExceptionMapper<BadGatewayException>
{
  @Override
  public Response innerToResponse(BadGatewayException exception, String requestId)
  {
    return Response.status(502)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(exception.getMessage() == null ? null : ImmutableMap.of("error", exception.getMessage()))
                   .build();
  }
}
