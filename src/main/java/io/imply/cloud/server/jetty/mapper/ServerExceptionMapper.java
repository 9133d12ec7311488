/*
 * Logs a ServerException with its stack trace at error level. It answers with a 500 JSON response
 * whose ErrorResponse has code SERVER_ERROR and the exception's own message. The legacy body form
 * is never used.
 */
package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.exception.ServerException;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ServerExceptionMapper extends BaseExceptionMapper<ServerException>
{
  @Override
  public Response innerToResponse(final ServerException exception, final String requestId)
  {
    // Logging happens before the response is built, so the failure is recorded even though the
    // client sees only the message.
    log.error(exception, "ServerException");

    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                                              .code(ErrorCode.SERVER_ERROR)
                                                              .message(exception.getMessage())
                                                              .build()))
                   .build();
  }

}
