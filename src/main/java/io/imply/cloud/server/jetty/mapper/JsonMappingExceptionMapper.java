/*
 * Turns a Jackson JsonMappingException into a 400 JSON response, with one exception. When the
 * mapping failed because of an AccessDeniedException, the whole response comes from a new
 * AccessDeniedExceptionMapper, so a denial raised during deserialization is not reported as bad
 * input. Otherwise the message is logged as a warning, and the body is the legacy map or an
 * ErrorResponse, depending on useLegacyError().
 */
package io.imply.cloud.server.jetty.mapper;

import com.fasterxml.jackson.databind.JsonMappingException;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class JsonMappingExceptionMapper extends BaseExceptionMapper<JsonMappingException>
{

  @Override
  public Response innerToResponse(final JsonMappingException exception, final String requestId)
  {
    final Throwable cause = exception.getCause();

    // instanceof is false for a null cause, so an exception without a cause falls through to the
    // 400 path.
    if (cause instanceof AccessDeniedException) {
      // The other mapper's innerToResponse is called directly on a fresh instance, and the same
      // requestId is passed along.
      return new AccessDeniedExceptionMapper().innerToResponse((io.imply.cloud.exception.AccessDeniedException) exception.getCause(), requestId);
    }
    log.warn("JsonMappingException: %s", exception.getMessage());

    return Response.status(Response.Status.BAD_REQUEST)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(final JsonMappingException exception)
  {
    // A null message yields a null entity. The guard is needed because Guava's ImmutableMap.of
    // rejects null values.
    return exception.getMessage() == null ? null : ImmutableMap.of("error", exception.getMessage());
  }

  private ErrorResponse getError(Exception exception)
  {
    // Like the legacy form, this returns null rather than an ErrorResponse when the exception has
    // no message.
    return exception.getMessage() == null
           ? null
           : ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                           .code(ErrorCode.BAD_ARGUMENT)
                                           .message(exception.getMessage())
                                           .build());
  }
}
