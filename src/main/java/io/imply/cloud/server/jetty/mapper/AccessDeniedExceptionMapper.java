/*
 * Turns an AccessDeniedException into a 403 JSON ErrorResponse with code UNAUTHORIZED. It always
 * uses the new error format, whatever the request path.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * This exception mapper is to handle {@link AccessDeniedException} with a
 * {@link Response.Status#FORBIDDEN} response.
 */
@Provider
public class AccessDeniedExceptionMapper extends BaseExceptionMapper<AccessDeniedException>
{
  private static final String MESSAGE = "Provided user does not have permissions to complete this request";

  @Override
  public Response innerToResponse(AccessDeniedException exception, String requestId)
  {
    return Response.status(Response.Status.FORBIDDEN)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ErrorResponse.of(Error.builder()
                                                 .code(ErrorCode.UNAUTHORIZED)
                                                 .message(exception.getMessage() == null ? MESSAGE : exception.getMessage())
                                                 .build()))
                   .build();
  }
}
