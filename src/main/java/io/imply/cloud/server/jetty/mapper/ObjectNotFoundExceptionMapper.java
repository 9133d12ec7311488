/*
 * Turns an ObjectNotFoundException into a 404 JSON response whose ErrorResponse has code NOT_FOUND
 * and the exception message.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.exception.ObjectNotFoundException;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ObjectNotFoundExceptionMapper extends BaseExceptionMapper<ObjectNotFoundException>
{
  @Override
  public Response innerToResponse(final ObjectNotFoundException exception, final String requestId)
  {
    // This mapper never calls useLegacyError(), so it always produces the ErrorResponse body, even
    // where other mappers fall back to the legacy map.
    return Response.status(Response.Status.NOT_FOUND)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                                              .code(ErrorCode.NOT_FOUND)
                                                              .message(exception.getMessage())
                                                              .build()))
                   .build();
  }
}
