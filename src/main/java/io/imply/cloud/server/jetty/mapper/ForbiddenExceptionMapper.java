/*
 * Answers every ForbiddenException with a 403 ErrorResponse with code UNAUTHORIZED and the fixed
 * MESSAGE. Unlike AccessDeniedExceptionMapper, it ignores the exception's own message.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import javax.ws.rs.ForbiddenException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

/**
 * This exception mapper is to handle all access denied messages by
 * returning {@link Response.Status#FORBIDDEN} HTTP status.
 */
@Provider
public class ForbiddenExceptionMapper extends BaseExceptionMapper<ForbiddenException>
{
  private static final String MESSAGE = "Provided user does not have permissions to complete this request";

  @Override
  public Response innerToResponse(ForbiddenException exception, String requestId)
  {
    return Response.status(Response.Status.FORBIDDEN)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ErrorResponse.of(Error.builder()
                                                 .code(ErrorCode.UNAUTHORIZED)
                                                 .message(MESSAGE)
                                                 .build()))
                   .build();
  }
}
