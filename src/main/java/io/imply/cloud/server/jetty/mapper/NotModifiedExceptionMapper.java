/*
 * Answers every NotModifiedException with a bare 304 response: no entity, no media type, and
 * useLegacyError() is not consulted.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.exception.NotModifiedException;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NotModifiedExceptionMapper extends BaseExceptionMapper<NotModifiedException>
{
  @Override
  public Response innerToResponse(NotModifiedException exception, String requestId)
  {
    return Response.status(Response.Status.NOT_MODIFIED).build();
  }
}
