/*
 * Maps any JAX-RS ClientErrorException to a response with that exception's own status. The body is
 * a legacy map or an ErrorResponse, and its text is the status reason phrase, not the exception
 * message.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.Error;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;
import java.util.Optional;

import javax.ws.rs.ClientErrorException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ClientErrorExceptionMapper extends BaseExceptionMapper<ClientErrorException>
{
  @Override
  public Response innerToResponse(ClientErrorException exception, String requestId)
  {
    // Logged at info level with no stack trace.
    log.info(
        "%s for URI: [%s]",
        exception.getClass().getName(),
        uriInfo.getRequestUri()
    );

    // The status is copied from the exception, so a 404 exception gives a 404 response.
    return Response.status(exception.getResponse().getStatus())
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(ClientErrorException exception)
  {
    // The null check is on the exception message, but the text put in the map is the reason
    // phrase, for example "Not Found" for 404.
    return exception.getMessage() == null ? null : ImmutableMap.of("error", getMessageFromException(exception));
  }

  private ErrorResponse getError(ClientErrorException exception)
  {
    // The error code is looked up from the numeric status, so each status gets its matching code.
    return ErrorResponse.of(
        Error.builder()
             .code(ErrorCode.getByStatusCode(exception.getResponse().getStatus()))
             .message(getMessageFromException(exception))
             .build()
    );
  }

  private String getMessageFromException(ClientErrorException exception)
  {
    // Falls back to an empty string when the response has no status info.
    return Optional.ofNullable(exception.getResponse().getStatusInfo())
                   .map(Response.StatusType::getReasonPhrase)
                   .orElse("");
  }
}
