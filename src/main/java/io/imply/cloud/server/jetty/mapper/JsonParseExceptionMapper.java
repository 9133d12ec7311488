/*
 * Turns a Jackson JsonParseException into a 400 JSON response. Both body forms carry a fixed text
 * built by getMessageFromException. That text reports only where parsing failed, such as line and
 * column, and never includes the parser's own message. useLegacyError() selects between the
 * one-entry map and a BAD_ARGUMENT ErrorResponse.
 */
package io.imply.cloud.server.jetty.mapper;

import com.fasterxml.jackson.core.JsonParseException;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonParseExceptionMapper extends BaseExceptionMapper<JsonParseException>
{
  @Override
  public Response innerToResponse(final JsonParseException exception, final String requestId)
  {
    return Response.status(Response.Status.BAD_REQUEST)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(final JsonParseException exception)
  {
    // Only the null check looks at getMessage(); the value stored is the built text. A null
    // exception message therefore still gives a null entity in legacy mode.
    return exception.getMessage() == null ? null : ImmutableMap.of("error", getMessageFromException(exception));
  }

  private ErrorResponse getError(final JsonParseException exception)
  {
    // No null check is needed here, because getMessageFromException always returns at least
    // "Unable to parse JSON".
    return ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                            .code(ErrorCode.BAD_ARGUMENT)
                                            .message(getMessageFromException(exception))
                                            .build());
  }

  private String getMessageFromException(final JsonParseException exception)
  {
    final StringBuilder error = new StringBuilder();
    error.append("Unable to parse JSON");
    // Without a location the result is just "Unable to parse JSON". With one, it becomes something
    // like "Unable to parse JSON, error at (line: 3, column: 7)".
    if (exception.getLocation() != null) {
      error.append(", error at (");
      exception.getLocation().appendOffsetDescription(error);
      error.append(")");
    }

    return error.toString();
  }
}
