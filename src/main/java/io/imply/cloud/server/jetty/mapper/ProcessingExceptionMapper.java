package io.imply.cloud.server.jetty.mapper;

import javax.ws.rs.ProcessingException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;
import javax.ws.rs.ext.Providers;

import lombok.AllArgsConstructor;
import lombok.NoArgsConstructor;

@Provider
@NoArgsConstructor(force = true)
@AllArgsConstructor
public class ProcessingExceptionMapper implements ExceptionMapper<ProcessingException>
{
  @Context
  private Providers providers;

  @Override
  public Response toResponse(final ProcessingException exception)
  {
    final Throwable cause = exception.getCause();
    // Without a cause, or with no mapper registered for its type, the wrapper itself goes to the
    // Throwable mapper.
    if (cause != null) {
      // Try and get a more useful exception mapper result.
      // Calling 'toResponse' on the original 'exception' itself will typically be wrapped into a
      // 500 response that is not detailed enough, instead we get your specific exception mapped
      // response by calling toResponse on concrete 'cause' exception
      final ExceptionMapper<Throwable> causeMapper =
          (ExceptionMapper<Throwable>) providers.getExceptionMapper(cause.getClass());

      if (causeMapper != null) {
        return causeMapper.toResponse(cause);
      }
    }

    return providers.getExceptionMapper(Throwable.class).toResponse(exception);
  }
}
