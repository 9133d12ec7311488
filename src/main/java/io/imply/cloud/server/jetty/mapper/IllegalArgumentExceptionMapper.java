/*
 * Maps IllegalArgumentException to 400. The body is a legacy map or a BAD_ARGUMENT ErrorResponse,
 * chosen by the request path.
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

/**
 * {@link DBIExceptionMapper} calls into this one, if needed, to return a response.
 */
@Provider
@NoArgsConstructor
public class IllegalArgumentExceptionMapper extends BaseExceptionMapper<IllegalArgumentException>
{
  /**
   * Lets DBIExceptionMapper supply the UriInfo that injection would otherwise set.
   */
  public IllegalArgumentExceptionMapper(UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  @Override
  public Response innerToResponse(IllegalArgumentException exception, String requestId)
  {
    // Logs only the message, without a stack trace, at info level.
    log.info("IllegalArgumentException: %s", exception.getMessage());
    return Response.status(Response.Status.BAD_REQUEST)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(IllegalArgumentException exception)
  {
    // A null message gives a 400 with no body.
    return exception.getMessage() == null ? null : ImmutableMap.of("error", exception.getMessage());
  }

  /**
   * Returns null for a null message, so the new format also sends no body in that case.
   */
  private ErrorResponse getError(Exception exception)
  {
    if (exception.getMessage() == null) {
      return null;
    }
    return ErrorResponse.of(
        Error.builder()
             .code(ErrorCode.BAD_ARGUMENT)
             .message(exception.getMessage())
             .build()
    );
  }
}
