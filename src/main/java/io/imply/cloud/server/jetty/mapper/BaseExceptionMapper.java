package io.imply.cloud.server.jetty.mapper;

import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadUtils;

import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;

public abstract class BaseExceptionMapper<T extends Throwable> implements ExceptionMapper<T>
{
  /**
   * One static logger shared by every subclass.
   */
  protected static final Logger log = new Logger(ThrowableMapper.class);

  @Context
  protected HttpServletResponse response;

  @Context
  protected UriInfo uriInfo;

  @Override
  public Response toResponse(T exception)
  {
    // The IDs are read from response headers, and either one is null when no response was
    // injected.
    final String requestId = response != null ? response.getHeader("X-Request-ID") : null;
    final String userId = response != null ? response.getHeader("X-User-ID") : null;

    final String originalThreadName = Thread.currentThread().getName();
    // Tags log lines from the mapper with user and request IDs; the finally block restores the
    // name even if mapping throws.
    Thread.currentThread().setName(ThreadUtils.getExtendedThreadName(originalThreadName, userId, requestId));

    try {
      return innerToResponse(exception, requestId);
    }
    finally {
      Thread.currentThread().setName(originalThreadName);
    }
  }

  /**
   * Whether to use the old legacy error message format.
   * The legacy format contains only one field, "error", with a message containing all error information.
   * The new format separates out error code and error message.
   *
   * @return true/false based on the request path.
   */
  protected boolean useLegacyError()
  {
    // New format only under /api/v1/clusters or /v1/; for example /v1/projects gets the new format
    // and /api/v2/x the legacy one.
    return !uriInfo.getPath().startsWith("/api/v1/clusters") && !uriInfo.getPath().startsWith("/v1/");
  }

  protected abstract Response innerToResponse(T exception, String requestId);
}
