/*
 * Turns a jdbi NoResultsException into a 404 JSON response. Both body forms wrap the exception
 * message in the MESSAGE template. useLegacyError() chooses between a one-entry map and a
 * NOT_FOUND ErrorResponse.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.util.Map;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.Provider;

import lombok.NoArgsConstructor;

import org.skife.jdbi.v2.exceptions.NoResultsException;

@Provider
@NoArgsConstructor
public class NoResultsExceptionMapper extends BaseExceptionMapper<NoResultsException>
{
  /**
   * The %s receives the exception message, so "user 42" becomes "entity [user 42] was not found".
   * A null message is printed by String.format as "null".
   */
  private static final String MESSAGE = "entity [%s] was not found";

  /**
   * Sets the inherited uriInfo for direct construction. The Lombok no-argument constructor leaves
   * it unset.
   */
  public NoResultsExceptionMapper(final UriInfo uriInfo)
  {
    this.uriInfo = uriInfo;
  }

  @Override
  public Response innerToResponse(final NoResultsException exception, final String requestId)
  {
    return Response.status(Response.Status.NOT_FOUND)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(useLegacyError() ? getLegacyError(exception) : getError(exception))
                   .build();
  }

  private Map<String, String> getLegacyError(final NoResultsException exception)
  {
    return ImmutableMap.of("error", String.format(MESSAGE, exception.getMessage()));
  }

  private ErrorResponse getError(final NoResultsException exception)
  {
    // The wording is identical to the legacy body; only the wrapper and the NOT_FOUND code are
    // added.
    return ErrorResponse.of(io.imply.cloud.model.error.Error.builder()
                                            .code(ErrorCode.NOT_FOUND)
                                            .message(String.format(MESSAGE, exception.getMessage()))
                                            .build());

  }
}
