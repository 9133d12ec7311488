/*
 * Unwraps the cause of a JDBI exception and hands known types to their own mappers, passing this
 * mapper's UriInfo so the responses match direct mapping. A statement failure caused by an
 * integrity-constraint violation becomes a 400 with a fixed message. Every other case is logged as
 * a warning and returns 500.
 */
package io.imply.cloud.server.jetty.mapper;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.exception.AlreadyExistsException;
import io.imply.cloud.util.NRE;

import java.sql.SQLIntegrityConstraintViolationException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.Provider;

import org.skife.jdbi.v2.exceptions.DBIException;
import org.skife.jdbi.v2.exceptions.NoResultsException;
import org.skife.jdbi.v2.exceptions.UnableToExecuteStatementException;

@Provider
public class DBIExceptionMapper extends BaseExceptionMapper<DBIException>
{
  @Override
  public Response innerToResponse(DBIException exception, String requestId)
  {
    // Only the direct cause is checked. A known exception nested deeper falls through to 500.
    Throwable cause = exception.getCause();
    if (cause instanceof NRE) {
      // The new mapper has no injected context, so uriInfo is passed for its legacy-format check.
      return new NREMapper(uriInfo).innerToResponse((NRE) exception.getCause(), requestId);
    } else if (cause instanceof NoResultsException) {
      return new NoResultsExceptionMapper(uriInfo).innerToResponse((NoResultsException) exception.getCause(), requestId);
    } else if (cause instanceof AlreadyExistsException) {
      return new AlreadyExistsExceptionMapper(uriInfo).innerToResponse((AlreadyExistsException) exception.getCause(), requestId);
    } else if (cause instanceof IllegalArgumentException) {
      return new IllegalArgumentExceptionMapper(uriInfo).innerToResponse((IllegalArgumentException) exception.getCause(), requestId);
    } else if (cause instanceof IllegalStateException) {
      return new IllegalStateExceptionMapper(uriInfo).innerToResponse((IllegalStateException) exception.getCause(), requestId);
    } else if (cause instanceof UnableToExecuteStatementException) {
      // Only an integrity-constraint violation gets special handling. Any other statement failure
      // drops through to the generic 500.
      Throwable innerCause = cause.getCause();
      if (innerCause instanceof SQLIntegrityConstraintViolationException) {
        log.info(cause, "SQLIntegrityConstraintViolationException occurred");
        // No media type is set here, unlike the other branches.
        return Response.status(Response.Status.BAD_REQUEST)
                       .entity(
                           ImmutableMap.of(
                               "error",
                               "MySQLIntegrityConstraintViolationException: If you are doing an update the version number must be higher than the current version"
                           )
                       )
                       .build();
      }
    }

    log.warn(exception, "DBIExceptionMapper");
    // Uses toString when the message is null, so the body always has an error string.
    return Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                   .type(MediaType.APPLICATION_JSON)
                   .entity(ImmutableMap.of("error", exception.getMessage() != null ? exception.getMessage() : exception.toString()))
                   .build();
  }
}
