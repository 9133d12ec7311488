/*
 * Turns an AlreadyExistsException into a 400 response whose body is a one-key legacy map or an
 * ALREADY_EXISTS ErrorResponse, chosen by the request path through useLegacyError.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.AlreadyExistsException;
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
public class AlreadyExistsExceptionMapper extends BaseExceptionMapper<AlreadyExistsException>
{
  /**
   * DBIExceptionMapper builds this mapper with new, so nothing is injected; passing its UriInfo
   * keeps useLegacyError working.
   */
  public AlreadyExistsExceptionMapper(UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  @Override
  public Response innerToResponse(AlreadyExistsException exception, String requestId)
  {
    return Response.status(Response.Status.BAD_REQUEST)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  /**
   * ImmutableMap.of rejects null values, so this path needs a non-null exception message.
   */
  private Map<String, String> getLegacyError(AlreadyExistsException exception)
  {
    return ImmutableMap.of("error", exception.getMessage());
  }

  private ErrorResponse getError(AlreadyExistsException exception)
  {
    return ErrorResponse.of(
        Error.builder()
             .code(ErrorCode.ALREADY_EXISTS)
             .message(exception.getMessage())
             .build()
    );
  }
}
