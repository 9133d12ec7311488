/*
 * Talks to a Grove server over HTTP: each public method builds a JSON payload naming the target
 * agents and a command, posts it (or GETs the agent list) and reads typed results from a
 * root-named field of the response. All traffic goes through get or post into request. request
 * splits host:port, picks the per-call timeout, adds basic auth when configured, checks the status
 * and maps timeouts and failed connections to gateway exceptions. The scheme is fixed at
 * construction from the TLS setting. Parse and serialization failures surface as unchecked
 * exceptions, and simpleRun and becomeInternal also turn failed per-agent results into
 * GroveAgentException.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.exception.BadGatewayException;
import io.imply.cloud.exception.GatewayTimeoutException;
import io.imply.cloud.exception.GroveAgentException;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;

public class GroveClient
{
  private static final Logger log = new Logger(GroveClient.class);
  
  private static final String SCHEME_HTTP = "http";
  private static final String SCHEME_HTTPS = "https";
  private static final String AGENT_DO_PATH = "/do";
  private static final String SERVER_REAP_PATH = "/reap";

  private final HttpClientProvider httpClientProvider;
  private final ObjectMapper objectMapper;
  private final ApplicationConfig applicationConfig;
  /**
   * Either http or https, chosen once from applicationConfig.useTls(); the field is final, so a
   * later config change does not reach this client.
   */
  private final String scheme;
  
  @Inject
  public GroveClient(
      HttpClientProvider httpClientProvider,
      ObjectMapper objectMapper,
      ApplicationConfig applicationConfig
  )
  {
    this.httpClientProvider = httpClientProvider;
    this.objectMapper = objectMapper;
    this.applicationConfig = applicationConfig;
    this.scheme = applicationConfig.useTls() ? SCHEME_HTTPS : SCHEME_HTTP;
  }

  /**
   * Fetches the agent map and converts it to nodes via GroveAgentUtil; the list handed over is
   * null when the server's agents value is null.
   */
  public List<Node> getGroveNodes(String serverHost, boolean onlineOnly)
  {
    List<GroveAgent> agents = getGroveAgents(serverHost, onlineOnly);
    return GroveAgentUtil.getNodeListFromGroveAgents(agents);
  }

  private List<GroveAgent> getGroveAgents(String serverHost, boolean onlineOnly)
  {
    // The GET of /agents uses a 3-second request timeout and goes through Retryable.of.
    final String result = Retryable.of(() -> get(serverHost, scheme, "/agents", 3, null, null), 3, 1);
    // The response is read as a JSON object whose "agents" field maps each key to an agent
    // description.
    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<Map<String, GroveAgent>>(){})
        .withRootName("agents");
    try {
      final Map<String, GroveAgent> map = reader.readValue(result);
      if (map == null) {
        return null;
      } else {
        // Null agent entries are dropped. With onlineOnly, an agent whose online flag is null
        // counts as offline, so only an explicit true passes. Each kept agent gets its map key as
        // its host through withHost.
        return map.entrySet()
                  .stream()
                  .filter(x -> x.getValue() != null &&
                               (!onlineOnly || (x.getValue().getOnline() != null && x.getValue().getOnline())))
                  .map(x -> x.getValue().withHost(x.getKey()))
                  .collect(Collectors.toList());
      }
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public List<GroveBecomeResult> becomeWithServiceYamlPath(
      String serverHost,
      List<String> agents,
      String serviceYamlPath,
      String serviceType,
      List<String> postDeployParams,
      boolean alwaysBounce
  )
  {
    // Only the path is passed, so service_yaml is left out of the command.
    return becomeInternal(serverHost, agents, null, serviceYamlPath, serviceType, postDeployParams, alwaysBounce);
  }
  
  public List<GroveBecomeResult> becomeWithDeploySpec(
      String serverHost,
      List<String> agents, 
      GroveDeploySpec deploySpec,
      String serviceType,
      List<String> postDeployParams,
      boolean alwaysBounce
  ) 
  {
    try {
      // The deploy spec is serialized to a JSON string and sent as the service_yaml value; no path
      // is sent.
      return becomeInternal(serverHost, agents, objectMapper.writeValueAsString(deploySpec), null, serviceType, postDeployParams, alwaysBounce);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
  
  public List<GroveResult> bounce(String serverHost, List<String> agents, int timeout)
  {
    // ImmutableMap rejects null values, so agents must be non-null here and in the other payloads
    // built the same way.
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", ImmutableMap.of("type", "bounce", "timeout", timeout)
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveResult>>(){})
        .withRootName("results");
    
    try {
      // The HTTP timeout is the command timeout plus 15 seconds, e.g. 60 becomes 75, leaving
      // headroom beyond the command's own limit.
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          timeout + 15,
          null,
          null
      )); 
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * Posts the agent list to the server's /reap path and returns the "remaining" list from the
   * response, with a fixed 15-second request timeout.
   */
  public List<String> reap(String serverHost, List<String> agents)
  {
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<String>>(){})
        .withRootName("remaining");
    
    try {
      return reader.readValue(post(serverHost, scheme,
          SERVER_REAP_PATH,
          stringify(payload),
          15,
          null,
          null
      )); 
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public List<GroveHistoryResult> history(String serverHost, List<String> agents)
  {
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", ImmutableMap.of("type", "history")
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveHistoryResult>>(){})
        .withRootName("results");

    try {
      // A null timeout makes request fall back to its 10-second default.
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          null,
          null,
          null
      ));
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  /**
   * The output flag is passed through in the command; as with bounce, the HTTP timeout adds 15
   * seconds to the command timeout.
   */
  public List<GroveRunResult> run(String serverHost, List<String> agents, String args, boolean output, int timeout)
  {
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", ImmutableMap.of("type", "run", "args", args, "output", output, "timeout", timeout)
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveRunResult>>(){})
        .withRootName("results");
    
    try {
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          timeout + 15,
          null,
          null
      )); 
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }   
  }

  public List<GroveResult> write(
      String serverHost,
      List<String> agents,
      String content,
      String outputPath,
      Integer mode
  )
  {
    // A null mode is replaced by 644 before sending. Path and content must be non-null because
    // ImmutableMap rejects nulls.
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", ImmutableMap.of(
            "type", "write",
            "path", outputPath,
            "content", content,
            "mode", mode != null ? mode : 644
        )
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveResult>>() {
        })
        .withRootName("results");

    try {
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          null,
          null,
          null
      ));
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public List<GroveResult> fetch(
      String serverHost,
      List<String> agents,
      String sourceUrl,
      String outputPath,
      Integer mode
  )
  {
   // Delegates with no credentials, so no user or password keys are sent.
   return fetch(serverHost, agents, sourceUrl, outputPath, mode, null, null);
  }

  public List<GroveResult> fetch(
      String serverHost,
      List<String> agents,
      String sourceUrl,
      String outputPath,
      Integer mode,
      String basicAuthUser,
      String basicAuthPassword
  )
  {
    // Uses the same "write" command type as write, but sends a source URL in place of inline
    // content.
    final ImmutableMap.Builder<String, Object> command = ImmutableMap.<String, Object>builder()
                                                                     .put("type", "write")
                                                                     .put("path", outputPath)
                                                                     .put("source", sourceUrl)
                                                                     .put("mode", mode != null ? mode : 644);
    // Credentials are sent only as a pair; if either is null, both are left out.
    if (basicAuthUser != null && basicAuthPassword != null) {
      command.put("user", basicAuthUser)
             .put("password", basicAuthPassword);
    }

    
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", command.build()
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveResult>>() {
        })
        .withRootName("results");

    try {
      // Fixed 90-second request timeout for this call.
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          90,
          null,
          null
      ));
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Sends a "sys" command to each agent and returns the per-agent results, using the default
   * 10-second timeout.
   */
  public List<GroveSysResult> getSystemMetrics(String serverHost, List<String> agents)
  {
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", ImmutableMap.of("type", "sys")
    );

    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveSysResult>>(){})
        .withRootName("results");
	
    try {
      return reader.readValue(post(serverHost, scheme,
          AGENT_DO_PATH,
          stringify(payload),
          null,
          null,
          null
      )); 
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public void simpleRun(
      String serverHost,
      List<String> targetHosts,
      String args,
      int timeout,
      boolean throwOnNonZeroExit
  )
  {
    // Commands starting with "mysql" are not logged, which keeps their arguments out of the info
    // log.
    if (!args.startsWith("mysql")) {
      log.info("Running command on %s: %s", targetHosts, args); 
    }

    // Output is always requested so that a non-zero exit can be reported together with the command
    // output.
    List<GroveRunResult> results = run(serverHost, targetHosts, args, true, timeout);

    if (results != null && !results.isEmpty()) {
      // Results are checked in order and the first failure ends the call by throwing. A not-ok
      // result reports the server error; with throwOnNonZeroExit, a missing or non-zero exit code
      // reports the output.
      for (GroveRunResult result : results) {
        if (!result.isOk()) {
          throw new GroveAgentException("Server returned failure response for [%s]: %s",
              result.getHost(), result.getErrorMessage()
          );
        } else if (throwOnNonZeroExit && !result.isOkExitCode()) {
          throw new GroveAgentException("Command on host [%s] returned non-zero exit code [%s]: %s",
              result.getHost(), result.getExitCode(), result.getOutput()
          );
        }
      }
    } else {
      // A null or empty result list counts as failure, since no host confirmed the command.
      throw new ISE("Empty response returned from Grove server");
    }
  }

  public void retryableSimpleRun(String serverHost, List<String> targetHosts, String args, int timeout, boolean throwOnNonZeroExit)
  {
    // simpleRun returns nothing, so the lambda returns null to give Retryable.of a value;
    // exceptions from simpleRun propagate into Retryable.of.
    Retryable.of(() -> {
      simpleRun(serverHost, targetHosts, args, timeout, throwOnNonZeroExit);
      return null;
    });
  }
  
  /**
   * Turns serialization failures into unchecked exceptions so callers need no checked-exception
   * handling.
   */
  private String stringify(Map<String, Object> data)
  {
    try {
      return objectMapper.writeValueAsString(data);
    } catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
  }
  
  private List<GroveBecomeResult> becomeInternal(
      String serverHost,
      List<String> agents,
      String serviceYaml,
      String serviceYamlPath,
      String serviceType,
      List<String> postDeployParams,
      boolean alwaysBounce
  )
  {
    // service_type must be non-null because ImmutableMap.Builder rejects nulls. The optional
    // fields below are added only when present for the same reason, and always_bounce is sent only
    // when true.
    final ImmutableMap.Builder<String, Object> command = new ImmutableMap.Builder<String, Object>()
        .put("type", "become")
        .put("service_type", serviceType);
    if (serviceYaml != null) {
      command.put("service_yaml", serviceYaml);
    }
    if (serviceYamlPath != null) {
      command.put("service_yaml_path", serviceYamlPath);
    }
    if (postDeployParams != null) {
      command.put("post_deploy_params", postDeployParams);
    }
    if (alwaysBounce) {
      command.put("always_bounce", true);
    }
    final Map<String, Object> payload = ImmutableMap.of(
        "agents", agents,
        "command", command.build()
    );
    
    final ObjectReader reader = objectMapper
        .readerFor(new TypeReference<List<GroveBecomeResult>>() { })
        .withRootName("results");
    
    try {
      List<GroveBecomeResult> becomeInternalResults = reader.readValue(post(
          serverHost, 
          scheme,
          AGENT_DO_PATH,
          stringify(payload),
          300, // request timeout in seconds
          null, 
          null
          ));
      
      // Any agent reporting failure aborts the whole call with GroveAgentException, even if other
      // agents succeeded; results are returned only when all are ok.
      for (GroveBecomeResult result : becomeInternalResults) {
        if (!result.isOk()) {
          throw new GroveAgentException("Server returned failure response for [%s]: %s",
              result.getHost(), result.getErrorMessage()
          );
        }
      }
      return becomeInternalResults;
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }   
  }
  
  private String get(
      String hostAndPort, 
      String scheme,
      String path, 
      Integer timeoutInSeconds, 
      String query,
      Map<String, String> headers
  )
  {
    // GET requests carry no body.
    return request(hostAndPort, scheme, path, HttpMethod.GET, null, timeoutInSeconds, query, headers);
  }

  private String post(
      String hostAndPort, 
      String scheme,
      String path, 
      String data, 
      Integer timeoutInSeconds,
      String query,
      Map<String, String> headers
  )
  {
    return request(hostAndPort, scheme, path, HttpMethod.POST, data, timeoutInSeconds, query, headers);
  }

  private String request(
      String hostAndPort, 
      String scheme,
      String path, 
      HttpMethod httpMethod, 
      String data,
      Integer timeoutInSeconds,
      String query,
      Map<String, String> headers
  )
  {
    final String[] fragments = hostAndPort.split(":");
    if (fragments.length != 2) {
      throw new IAE("Invalid Grove server host [%s] (should be of the form 127.0.0.1:9999", hostAndPort);
    }

    final int port;
	// Declared outside the try so the catch-all handler can log it; it is still null there if URI
	// construction failed.
	URI uri = null;
    try {
      port = Integer.parseInt(fragments[1]);
    } catch (NumberFormatException e) {
      throw new IAE("Failed to parse port as integer from [%s]", hostAndPort);
    } 

    try {
      // The multi-argument URI constructor quotes illegal characters in path and query; its
      // checked URISyntaxException is wrapped by the catch-all below.
      uri = new URI(scheme, null, fragments[0], port, path, query, null);
      Request request = httpClientProvider.get(true).newRequest(uri)
          .method(httpMethod)
          .timeout(timeoutInSeconds != null ? timeoutInSeconds : 10, TimeUnit.SECONDS);
      // Credentials come from applicationConfig, so every request uses the same user and password.
      if (applicationConfig.useGroveAuthentication()) {
        // to configure authentication credentials directly in the request (rather than in the auth context)
        Authentication.Result auth = new BasicAuthentication.BasicResult(uri, 
                applicationConfig.getGroveUsername(), applicationConfig.getGrovePassword());
        auth.apply(request);
      }

      if (data != null) {
        // The body is sent as application/json encoded in UTF-8.
        request.content(new StringContentProvider(
            MimeTypes.Type.APPLICATION_JSON.asString(), 
            data,
            StandardCharsets.UTF_8
        ));
      }
      
      if (headers != null) {
        headers.forEach(request::header);
      }

      // the request body may carry credentials or commands with passwords, so only its size is logged
      log.debug("Req: %s %s%s", httpMethod, uri, data == null ? "" : String.format(" [%d chars]", data.length()));

      long startTime = System.currentTimeMillis();
      // send blocks until the whole response arrives or the timeout set above expires.
      ContentResponse response = request.send();

      log.debug("Res: %d (t=%dms)", response.getStatus(), System.currentTimeMillis() - startTime);

      final String responseData = response.getContentAsString();
      if (responseData != null) {
        // The full body is logged only at trace level.
        log.trace("Res: %s", responseData);
      }

      // Any status outside 200–299 fails: 204 passes, while 301 and 404 do not. This ISE is caught
      // by the catch-all below, logged and rethrown unchanged.
      if (response.getStatus() / 100 != 2) {
        throw new ISE("Status code [%d] calling %s %s", response.getStatus(), httpMethod, uri);
      }

      // Only GET requires a body; an empty POST response is returned as is and left to the
      // caller's reader.
      if (HttpMethod.GET.equals(httpMethod) && (responseData == null || responseData.isEmpty())) {
        throw new ISE("Empty GET response from [%s]", uri);
      }

      return responseData;
    } catch (TimeoutException ex) {
      // Jetty's blocking send reports an expired request timeout this way.
      throw new GatewayTimeoutException("Timeout waiting for Grove server", ex);
    } catch (ExecutionException ex) {
      // A ConnectException cause is reported as a bad gateway naming the host and port; any other
      // cause is wrapped as it is.
      if (ex.getCause() != null && ex.getCause() instanceof ConnectException) {
        throw new BadGatewayException(String.format("Could not contact Grove server [%s]", hostAndPort));
      } else {
        throw new RuntimeException(ex);
      }
    } catch (Exception ex) {
      // Everything else, including the status and empty-body errors thrown above, is logged with
      // its stack trace at debug level or as a one-line summary at info level.
      if (log.isDebugEnabled()) {
        log.debug(ex, "Bad response while calling [%s %s]", httpMethod, uri);
      } else {
        log.info("Bad response while calling [%s %s]: %s -> %s",
            httpMethod, uri, ex.getClass().getName(), ex.getMessage()
        );
      }
      // Unchecked exceptions are rethrown unchanged; checked ones such as InterruptedException or
      // URISyntaxException are wrapped.
      Throwables.throwIfUnchecked(ex);
      throw new RuntimeException(ex);
    }
  }

}
