/*
 * Turns an ImplyViolationException into a 400 Bad Request response, and useLegacyError() from the
 * base class picks the body. The legacy body is a one-entry map holding the exception message
 * under "error". The other body is an ErrorResponse with a top-level BAD_ARGUMENT error and one
 * nested detail for each constraint violation. innerToResponse picks the builder, and the two
 * private builders share no state.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.ImplyViolationException;
import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.apache.commons.collections4.CollectionUtils;

@Provider
public class ImplyViolationExceptionMapper extends BaseExceptionMapper<ImplyViolationException>
{

  @Override
  protected Response innerToResponse(final ImplyViolationException exception, final String requestId)
  {
    return Response.status(Response.Status.BAD_REQUEST)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(ImplyViolationException exception)
  {
    return ImmutableMap.of("error", exception.getMessage());
  }

  private ErrorResponse getError(ImplyViolationException exception)
  {
    io.imply.cloud.model.error.Error.Builder error = io.imply.cloud.model.error.Error.builder()
                                                                                     .code(ErrorCode.BAD_ARGUMENT)
                                                                                     .message("Request contains invalid arguments");
    // Each violation becomes its own BAD_ARGUMENT detail carrying the violation's message. Its
    // target is the first field name, so field names ["name", "id"] give target "name". A null or
    // empty list gives a null target, because CollectionUtils.isNotEmpty treats null as empty.
    exception.getConstraintViolations().forEach(v -> {
      error.detail(io.imply.cloud.model.error.Error.builder()
                                                   .code(ErrorCode.BAD_ARGUMENT)
                                                   .message(v.getMessage())
                                                   .target(CollectionUtils.isNotEmpty(v.getFieldNames()) ? v.getFieldNames().get(0) : null)
                                                   .build());
    });
    // The top-level error is built only after the loop, so every detail added above is included.
    return ErrorResponse.of(error.build());
  }
}
