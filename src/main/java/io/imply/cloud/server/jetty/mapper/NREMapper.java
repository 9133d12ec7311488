/*
 * Turns an NRE into a 404 JSON response. The exception message is passed through unchanged, either
 * in a one-entry legacy map or in an ErrorResponse with code NOT_FOUND, as useLegacyError()
 * chooses.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;
import io.imply.cloud.util.NRE;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import lombok.NoArgsConstructor;

@Provider
@NoArgsConstructor
public class NREMapper extends BaseExceptionMapper<NRE>
{
  /**
   * Lets a caller build the mapper with a UriInfo already stored in the inherited field. The
   * Lombok no-argument constructor does not set it.
   */
  public NREMapper(final UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  @Override
  public Response innerToResponse(final NRE ex, final String requestId)
  {
    return Response.status(Response.Status.NOT_FOUND)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(ex) : getError(ex))
                   .build();
  }

  private Map<String, String> getLegacyError(NRE ex)
  {
    // The message goes straight into ImmutableMap.of, with no null check.
    return ImmutableMap.of("error", ex.getMessage());
  }

  private ErrorResponse getError(NRE exception)
  {
    return ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                            .code(ErrorCode.NOT_FOUND)
                                            .message(exception.getMessage())
                                            .build());
  }
}
