/*
 * Maps IllegalStateException by request path. Legacy paths get 500 with {"error": message}. Paths
 * starting with /api/v1/clusters or /v1/ get 409 with a STATE_CONFLICT ErrorResponse.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import lombok.NoArgsConstructor;

@Provider
@NoArgsConstructor
public class IllegalStateExceptionMapper extends BaseExceptionMapper<IllegalStateException>
{
  public IllegalStateExceptionMapper(UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  @Override
  public Response innerToResponse(IllegalStateException exception, String requestId)
  {
    // Logged as an error with the stack trace.
    log.error(exception, "IllegalStateException");
    // useLegacyError is checked twice from the same path, so status and body format agree; "/v1/x"
    // gives 409 with STATE_CONFLICT.
    return Response.status(useLegacyError() ? Response.Status.INTERNAL_SERVER_ERROR : Response.Status.CONFLICT)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(IllegalStateException exception)
  {
    return exception.getMessage() == null ? null : ImmutableMap.of("error", exception.getMessage());
  }

  private ErrorResponse getError(Exception exception)
  {
    // A null message leaves the response with no body.
    if (exception.getMessage() == null) {
      return null;
    }
    return ErrorResponse.of(
        Error.builder()
             .code(ErrorCode.STATE_CONFLICT)
             .message(exception.getMessage())
             .build()
    );
  }
}
