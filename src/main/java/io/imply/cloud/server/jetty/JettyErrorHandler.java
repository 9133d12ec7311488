/*
 * Replaces Jetty's default error pages with a JSON body: for an error status Jetty produces
 * itself, it writes an ErrorResponse holding the error code mapped from that status and the
 * standard English reason phrase.
 */
package io.imply.cloud.server.jetty;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.model.error.ErrorCode;
import io.imply.cloud.model.error.ErrorResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.http.impl.EnglishReasonPhraseCatalog;
import org.eclipse.jetty.http.MimeTypes;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.ErrorHandler;

public class JettyErrorHandler extends ErrorHandler
{
  private final ObjectMapper objectMapper;

  @Inject
  public JettyErrorHandler(final ObjectMapper objectMapper)
  {
    this.objectMapper = objectMapper;
  }

  @Override
  protected void generateAcceptableResponse(
      Request baseRequest,
      HttpServletRequest request,
      HttpServletResponse response,
      int code,
      String message
  ) throws IOException
  {
    response.setContentType(MimeTypes.Type.APPLICATION_JSON.asString());
    response.setStatus(code);
    response.setCharacterEncoding(StandardCharsets.UTF_8.name());
    // The reason depends only on the status, e.g. 404 gives "Not Found"; the message Jetty passes
    // in is not used, and a null locale takes the catalog's default.
    String reason = EnglishReasonPhraseCatalog.INSTANCE.getReason(code, null);
    response
        .getWriter()
        .write(objectMapper.writeValueAsString(ErrorResponse.of(
            io.imply.cloud.model.error.Error.builder().code(ErrorCode.getByStatusCode(code)).message(reason).build()
        )));

    // Marks the request handled so Jetty does not process it further after the body is written.
    baseRequest.setHandled(true);
  }
}
