/*
 * Turns a GatewayTimeoutException into a 504 JSON response with {"error": message}, or no entity
 * when the message is null.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.GatewayTimeoutException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class GatewayTimeoutExceptionMapper extends BaseExceptionMapper<GatewayTimeoutException>
{
  @Override
  public Response innerToResponse(GatewayTimeoutException exception, String requestId)
  {
    return Response.status(504)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(exception.getMessage() == null ? null : ImmutableMap.of("error", exception.getMessage()))
                   .build();
  }
}
