/*
 * Always uses the new format with code BAD_ARGUMENT and the exception message, whatever the
 * request path.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.exception.BadRequestException;
import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * It maps {@link io.imply.cloud.exception.BadRequestException} to a 400 {@link Response.Status#BAD_REQUEST} response.
 */
@Provider
public class BadRequestExceptionMapper extends BaseExceptionMapper<BadRequestException>
{
  @Override
  public Response innerToResponse(BadRequestException exception, String requestId)
  {
    return Response.status(Response.Status.BAD_REQUEST)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ErrorResponse.of(
                       Error.builder()
                            .code(ErrorCode.BAD_ARGUMENT)
                            .message(exception.getMessage())
                            .build()
                   ))
                   .build();
  }
}
