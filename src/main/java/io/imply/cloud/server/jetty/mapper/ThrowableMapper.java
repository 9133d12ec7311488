/*
 * Catch-all mapper that logs any Throwable at error level and answers with a 500 JSON response.
 * ApplicationConfig.isOnPrem() decides the text. On-prem callers see the exception message; others
 * get a generic support notice. Both texts append the request id when there is one.
 * useLegacyError() then wraps the text in a one-entry map or a SERVER_ERROR ErrorResponse.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class ThrowableMapper extends BaseExceptionMapper<Throwable>
{
  /**
   * Supplied through constructor injection and read again on every call, so the on-prem choice
   * follows the config object's current answer.
   */
  private final ApplicationConfig applicationConfig;

  @Inject
  public ThrowableMapper(final ApplicationConfig applicationConfig)
  {
    this.applicationConfig = applicationConfig;
  }

  @Override
  public Response innerToResponse(final Throwable exception, final String requestId)
  {
    log.error(exception, "Unhandled exception");
    final String errorMessage;
    // With message "boom" and request id "abc", this gives "Unexpected error [boom] (ref: abc)". A
    // null message prints as "null" inside the brackets, and a null request id drops the suffix.
    if (applicationConfig.isOnPrem()) {
      errorMessage = String.format(
        "%s [%s]%s",
        "Unexpected error",
        exception != null ? exception.getMessage() : "",
        (requestId != null ? String.format(" (ref: %s)", requestId) : "")
      );
    } else {
      // The exception message is left out here. Request id "abc" gives "Unable to complete
      // operation, please contact support (ref: abc)".
      errorMessage = String.format(
        "%s%s",
        "Unable to complete operation, please contact support",
        (requestId != null ? String.format(" (ref: %s)", requestId) : "")
      );
    }

    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(errorMessage) : getError(errorMessage))
                   .build();
  }

  private Map<String, String> getLegacyError(String errorMessage)
  {
    return ImmutableMap.of("error", errorMessage);
  }

  private ErrorResponse getError(String errorMessage)
  {
    return ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                            .code(ErrorCode.SERVER_ERROR)
                                            .message(errorMessage)
                                            .build());
  }
}
