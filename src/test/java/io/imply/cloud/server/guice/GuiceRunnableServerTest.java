package io.imply.cloud.server.guice;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Module;
import com.google.inject.name.Names;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.util.Logger;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.Test;
import org.skife.jdbi.v2.exceptions.NoResultsException;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Runs the server as GuiceRunnable builds it and checks over HTTP what the exception mappers and
 * Basic auth answer.
 */
public class GuiceRunnableServerTest
{
  private static final Logger log = new Logger(GuiceRunnableServerTest.class);
  private static final ObjectMapper MAPPER = new ObjectMapper();
  private static final HttpClient CLIENT = HttpClient.newHttpClient();

  @Test
  public void testMappedExceptions() throws Exception
  {
    // The OS picks this port, which is then bound as servicePort for the server.
    final int port = freePort();
    // No username or password here, so the routes answer without an Authorization header.
    final Lifecycle lifecycle = start(port, Map.of());
    try {
      assertResponse(400, "{\"error\":\"bad argument\"}", get(port, "/fail/argument", null));
      assertResponse(500, "{\"error\":\"bad state\"}", get(port, "/fail/state", null));
      // The same IllegalStateException gives 500 without the prefix but 409 with the coded error
      // object under /v1/.
      assertResponse(
          409,
          "{\"error\":{\"code\":\"StateConflict\",\"message\":\"bad state\"}}",
          get(port, "/v1/fail/state", null)
      );
      // AccessDeniedException gets 403 and the coded format even without the /v1/ prefix.
      assertResponse(
          403,
          "{\"error\":{\"code\":\"Unauthorized\",\"message\":\"no access\"}}",
          get(port, "/fail/access", null)
      );
      // NoResultsException for cluster x becomes a 404 whose message names that entity.
      assertResponse(404, "{\"error\":\"entity [cluster x] was not found\"}", get(port, "/fail/missing", null));
    }
    finally {
      lifecycle.stop();
    }
  }

  @Test
  public void testBasicAuth() throws Exception
  {
    final int port = freePort();
    // Username and password together make the /fail routes demand Basic credentials.
    final Lifecycle lifecycle = start(port, Map.of("server.http.username", "admin", "server.http.password", "secret"));
    try {
      // Without a header the request is refused with 401 before the resource can throw.
      assertResponse(
          401,
          "{\"error\":{\"code\":\"Unauthorized\",\"message\":\"Unauthorized\"}}",
          get(port, "/fail/argument", null)
      );
      assertResponse(200, "{\"status\":\"ok\"}", get(port, "/status", null));
      // Matching credentials pass, so the resource runs and its exception maps to 400 as before.
      assertResponse(400, "{\"error\":\"bad argument\"}", get(port, "/fail/argument", "admin:secret"));
    }
    finally {
      lifecycle.stop();
    }
  }

  /**
   * Starts the server with the given settings as System properties, which are cleared again once
   * it runs; the metadata store is a database of this test's own, which the connector creates.
   */
  private static Lifecycle start(int port, Map<String, String> settings)
  {
    final Map<String, String> properties = new HashMap<>(settings);
    properties.put("storage.connector.connectURI", "jdbc:mysql://127.0.0.1:3306/servertest");
    properties.put("storage.connector.user", "imply");
    properties.put("storage.connector.password", "imply");
    final GuiceRunnable runnable = new GuiceRunnable(log)
    {
      @Override
      protected List<? extends Module> getModules()
      {
        return ImmutableList.of(
            binder -> {
              binder.bindConstant().annotatedWith(Names.named("serviceName")).to("servertest");
              binder.bindConstant().annotatedWith(Names.named("servicePort")).to(port);
              binder.bind(FailingResource.class);
              // Registers Jetty's Server with the lifecycle, which the tests then stop in their
              // finally blocks.
              LifecycleModule.register(binder, Server.class);
            }
        );
      }

      // Left empty: the tests build the injector and lifecycle themselves instead of calling run.
      @Override
      public void run()
      {
      }
    };
    properties.forEach(System::setProperty);
    try {
      return runnable.initLifecycle(runnable.makeInjector());
    }
    finally {
      // Cleared in finally, so even a failed start leaves no settings behind for the next test.
      properties.keySet().forEach(System::clearProperty);
    }
  }

  private static int freePort() throws Exception
  {
    try (ServerSocket socket = new ServerSocket(0)) {
      return socket.getLocalPort();
    }
  }

  private static HttpResponse<String> get(int port, String path, String credentials) throws Exception
  {
    final HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
    // Null sends no Authorization header; otherwise user:password, e.g. admin:secret, goes
    // Base64-encoded after Basic.
    if (credentials != null) {
      request.header(
          "Authorization",
          "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8))
      );
    }
    return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString());
  }

  private static void assertResponse(int status, String json, HttpResponse<String> response) throws Exception
  {
    assertEquals(status, response.statusCode(), response.body());
    // Parsed trees are compared so key order and whitespace in the body do not matter.
    assertEquals(MAPPER.readTree(json), MAPPER.readTree(response.body()));
  }

  /**
   * Throws the exception its last path segment names; under /v1/ the mappers write the new format.
   */
  @Path("/")
  public static class FailingResource
  {
    /**
     * The prefix group matches nothing or v1/, so /fail/state and /v1/fail/state both reach this
     * method with kind state.
     */
    @GET
    @Path("{prefix: (v1/)?}fail/{kind}")
    public String fail(@PathParam("kind") String kind)
    {
      switch (kind) {
        case "argument":
          throw new IllegalArgumentException("bad argument");
        case "state":
          throw new IllegalStateException("bad state");
        case "access":
          throw new AccessDeniedException("no access");
        default:
          throw new NoResultsException("cluster x", null);
      }
    }
  }
}
