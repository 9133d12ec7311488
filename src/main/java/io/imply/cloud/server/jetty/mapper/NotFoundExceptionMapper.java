/*
 * Turns a JAX-RS NotFoundException into a 404 JSON response and logs the requested URI at info
 * level. Both message texts are built from the inherited uriInfo rather than from the exception.
 * That field must therefore be populated before innerToResponse runs, both for the log line and
 * for either body.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.NotFoundException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

@Provider
public class NotFoundExceptionMapper extends BaseExceptionMapper<NotFoundException>
{

  @Override
  public Response innerToResponse(final NotFoundException exception, final String requestId)
  {
    log.info("NotFoundException for URI: [%s]", uriInfo.getRequestUri());

    return Response.status(Response.Status.NOT_FOUND)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError())
                   .build();
  }

  private Map<String, String> getLegacyError(final NotFoundException exception)
  {
    // The exception message is only tested for null, and a null message gives a null entity.
    // Otherwise the text names the request URI, as in "The URI [/missing] was not found".
    return exception.getMessage() == null ? null : ImmutableMap.of("error", String.format("The URI [%s] was not found", uriInfo.getRequestUri()));
  }

  private ErrorResponse getError()
  {
    // This form uses code INVALID_URI, and its wording drops the leading "The" that the legacy
    // text has.
    return ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                            .code(ErrorCode.INVALID_URI)
                                            .message(String.format("URI [%s] was not found", uriInfo.getRequestUri()))
                                            .build());
  }
}
