/*
 * Forwards an incoming HTTP request to the host that ManagerLeader reports as the current leader,
 * and turns the leader's reply into a JAX-RS Response. The target URI keeps the caller's scheme,
 * path and query but uses the leader as its authority. The body bytes are sent through the
 * toolbox's Jetty client with a timeout taken from ManagerConfig. Request headers are copied
 * except hop-by-hop ones and Content-Type. Response headers are copied except Date, and a Via
 * header is added. A timeout becomes a 504 reply, while any other send failure propagates to the
 * caller.
 */
package io.imply.cloud.manager.util;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.manager.ManagerConfig;
import io.imply.cloud.manager.ManagerLeader;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.util.Logger;

import java.net.URI;
import java.util.Enumeration;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.Response;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BytesContentProvider;
import org.eclipse.jetty.http.HttpField;

public class ManagerLeaderProxy
{

  private static final Logger log = new Logger(ManagerLeaderProxy.class);

  private final ManagerToolbox toolbox;
  private final ManagerLeader managerLeader;
  private final ManagerConfig config;

  @Inject
  public ManagerLeaderProxy(ManagerToolbox toolbox, ManagerLeader managerLeader)
  {
    this.toolbox = toolbox;
    this.managerLeader = managerLeader;
    this.config = toolbox.getManagerConfig();
  }

  @SuppressWarnings("ConstantConditions")
  public Response proxyRequest(HttpServletRequest request, byte[] data) throws Exception
  {
    log.debug("Proxying request to leader [%s]", managerLeader.getCurrentLeader());

    final String scheme = request.getScheme();
    final String pathInfo = request.getPathInfo();
    final String queryString = request.getQueryString();
    final String contentType = request.getContentType();
    final String method = request.getMethod();

    // The five-argument constructor treats the leader string as the authority (host and optional
    // port), sets no fragment and quotes characters that are illegal in each component.
    final URI uri = new URI(scheme, managerLeader.getCurrentLeader(), pathInfo, queryString, null);

    // The proxy timeout is cut to whole seconds, so a 90.5 second setting waits 90 seconds.
    final Request proxiedRequest = toolbox.getHttpClient(true)
                                          .newRequest(uri)
                                          .method(method)
                                          .content(new BytesContentProvider(data), contentType)
                                          .timeout(
                                              config.getProxyTimeout().toStandardDuration().getStandardSeconds(),
                                              TimeUnit.SECONDS
                                          );

    log.debug(
        "Initial Content-Type header %s",
        proxiedRequest.getHeaders().getValuesList("Content-Type").toString()
    );

    // Forward headers
    final Enumeration<String> headerNames = request.getHeaderNames();
    while (headerNames.hasMoreElements()) {
      final String headerName = headerNames.nextElement();

      // Names are lowercased before the lookup, so "Keep-Alive" and "keep-alive" are both dropped.
      // Content-Type is skipped because content(...) above already set it, and copying it again
      // would add a second value.
      if (!ImmutableSet.of(
          "te",
          "transfer-encoding",
          "keep-alive",
          "proxy-authorization",
          "proxy-authentication",
          "trailer",
          "upgrade",
          "content-type",
          "connection"
      ).contains(headerName.toLowerCase())) {
        // Each value of a repeated header is added separately, so a header sent twice reaches the
        // leader twice.
        Enumeration<String> headerValues = request.getHeaders(headerName);
        while (headerValues.hasMoreElements()) {
          proxiedRequest.header(headerName, headerValues.nextElement());
        }
      }
    }

    log.debug(
        "Final Content-Type header %s",
        proxiedRequest.getHeaders().getValuesList("Content-Type").toString()
    );

    final ContentResponse proxiedResponse;
    try {
      proxiedResponse = proxiedRequest.send();
    }
    catch (TimeoutException e) {
      // Only a timeout is mapped here, to 504 Gateway Timeout with no body.
      return Response.status(504).header("Via", "1.1 Imply-Cloud").build();
    }

    // The leader's status code and raw body bytes are passed through unchanged.
    final Response.ResponseBuilder responseBuilder = Response
        .status(proxiedResponse.getStatus())
        .entity(proxiedResponse.getContent());

    responseBuilder.header("Via", "1.1 Imply-Cloud");
    if (proxiedResponse.getHeaders() != null) {
      for (HttpField field : proxiedResponse.getHeaders()) {
        // Copy all response headers except Date
        if (!"Date".equals(field.getName())) {
          responseBuilder.header(field.getName(), field.getValue());
        }
      }
    }
    // The Content-Type of the reply comes from the leader's media type.
    return responseBuilder.type(proxiedResponse.getMediaType()).build();
  }
}
