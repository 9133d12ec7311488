package io.imply.cloud.exception;

import io.imply.cloud.util.StringUtils;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * An exception thrown if an object is not found.
 */
public class ObjectNotFoundException extends WebApplicationException
{
  /**
   * Passing Response.Status.NOT_FOUND makes JAX-RS answer with HTTP 404.
   */
  public ObjectNotFoundException(final String formatText, final Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments), Response.Status.NOT_FOUND);
  }
}
