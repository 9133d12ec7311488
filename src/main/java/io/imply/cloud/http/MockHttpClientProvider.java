/*
 * Builds EasyMock mocks of the Jetty HttpClient whose canned behavior depends on which notice or
 * action class the current thread's context names. get() creates the client mock, and
 * maybeInitializeMocks picks a setup method by the class's simple name. That method records
 * expectations on the client and on child Request and Response mocks, and only afterwards is the
 * client switched to replay, so every expectation must be recorded before get() returns. The
 * rolling-update and health setups share setHttpClientDefaultMockBehavior, which computes each
 * response body at send time from the captured path and method, partly from node counts in the
 * thread's system context.
 */
package io.imply.cloud.http;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.model.druid.ImmutableWorkerInfo;
import io.imply.cloud.model.druid.SimpleComputeServer;
import io.imply.cloud.model.druid.Worker;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BiFunction;

import org.easymock.Capture;
import org.easymock.EasyMock;
import org.easymock.EasyMockSupport;
import org.eclipse.jetty.client.HttpClient;
import org.eclipse.jetty.client.api.ContentProvider;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.api.Response;
import org.eclipse.jetty.client.util.InputStreamResponseListener;
import org.eclipse.jetty.http.HttpFields;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.joda.time.DateTime;

public class MockHttpClientProvider extends EasyMockSupport implements HttpClientProvider
{
  private static final Logger log = new Logger(MockHttpClientProvider.class);
  /**
   * Serializes the generated server and worker lists into the JSON bodies returned by the mocked
   * responses.
   */
  private final ObjectMapper objectMapper;

  @Inject
  public MockHttpClientProvider(ObjectMapper objectMapper)
  {
    this.objectMapper = objectMapper;
  }

  @Override
  public HttpClient get()
  {
    // A default (not nice) mock, so once replayed any call that no setup method recorded fails
    // with an AssertionError.
    HttpClient httpClient = createMock(HttpClient.class);

    try {
      // Setup failures are only logged; the client is still replayed and returned with whatever
      // expectations were recorded before the failure.
      maybeInitializeMocks(ThreadLocalContext.getNoticeOrActionClass(), httpClient);
    }
    catch (Exception e) {
      log.warn(e, "Exception while initializing mock");
    }

    // Replay happens here rather than in the setup methods because they record expectations on
    // this client, and EasyMock rejects recording after replay.
    EasyMock.replay(httpClient);
    return httpClient;
  }

  @Override
  public HttpClient get(boolean forceRealClient)
  {
    // This provider has no real client to hand out, so a request for one is refused instead of
    // silently returning a mock.
    if (forceRealClient) {
      throw new IllegalStateException("MockHttpClientProvider cannot return a real implementation!");
    }
    return get();
  }

  private void maybeInitializeMocks(Class<?> noticeOrActionClass, HttpClient httpClient) throws Exception
  {
    // A missing class maps to the empty name, which falls to the default branch and leaves the
    // client with no expectations.
    String actionName = noticeOrActionClass != null ? noticeOrActionClass.getSimpleName() : "";

    switch (actionName) {
      case "AwsCreateClusterStackNotice":
      case "AwsUpdateClusterStackNotice":
        setCreateOrUpdateClusterNoticeMockBehavior(httpClient);
        break;
      case "AwsPlanRollingUpdateNotice":
      case "AwsExecuteStagedOperationNotice":
        setPlanAndExecuteRollingUpdateNoticeMockBehavior(httpClient);
        break;
      case "CheckInstanceHealthNotice":
        setCheckInstanceHealthMockBehavior(httpClient);
        break;
      default:
        break;
    }
  }

  /**
   * Records a HEAD-request flow: newRequest(String) returns one shared request mock, and
   * send(listener) answers by handing the listener a response with status 200.
   */
  private void setCreateOrUpdateClusterNoticeMockBehavior(HttpClient httpClient)
  {
    if (httpClient != null) {
      Request request = createMock(Request.class);
      Response response = createMock(Response.class);
      Capture<InputStreamResponseListener> captured = Capture.newInstance();

      EasyMock.expect(httpClient.newRequest(EasyMock.anyString())).andReturn(request).anyTimes();
      EasyMock.expect(request.method(HttpMethod.HEAD)).andReturn(request).anyTimes();
      EasyMock.expect(request.timeout(EasyMock.anyLong(), EasyMock.anyObject(TimeUnit.class))).andReturn(request).anyTimes();
      // The void send call is recorded first and then answered through expectLastCall, capturing
      // the listener so the answer can reach it.
      request.send(EasyMock.capture(captured));
      EasyMock.expectLastCall().andAnswer(() -> {
        // The headers callback runs synchronously inside send, before send returns to the caller.
        InputStreamResponseListener listener = captured.getValue();
        listener.onHeaders(response);
        return null;
      }).anyTimes();

      EasyMock.expect(response.getStatus()).andReturn(200).anyTimes();

      EasyMock.expect(response.abort(EasyMock.anyObject(Exception.class))).andReturn(true).anyTimes();

      // The child mocks are replayed here because they are fully configured; the client itself is
      // replayed later in get().
      EasyMock.replay(request, response);
    }
  }

  /**
   * Only the newRequest(URI) overload is matched here, unlike the String overload in the
   * create/update setup. Every request goes through one shared Request mock whose builder calls
   * all return itself.
   */
  private void setHttpClientDefaultMockBehavior(
      HttpClient httpClient,
      BiFunction<String, HttpMethod, String> contentProvider
  ) throws Exception
  {
    if (httpClient != null) {
      // Both captures keep the last value, so send() sees the URI and method of the most recent
      // request; requests must therefore be built and sent one at a time.
      Capture<URI> capturedUri = Capture.newInstance();
      Capture<HttpMethod> capturedMethod = Capture.newInstance();
      Request request = createMock(Request.class);

      EasyMock.expect(httpClient.newRequest(EasyMock.capture(capturedUri))).andReturn(request).anyTimes();
      EasyMock.expect(request.method(EasyMock.capture(capturedMethod))).andReturn(request).anyTimes();
      EasyMock.expect(request.timeout(EasyMock.anyLong(), EasyMock.anyObject(TimeUnit.class))).andReturn(request).anyTimes();
      EasyMock.expect(request.content(EasyMock.anyObject(ContentProvider.class))).andReturn(request).anyTimes();

      EasyMock.expect(request.header(EasyMock.anyString(), EasyMock.anyString())).andReturn(request).anyTimes();
      EasyMock.expect(request.header(EasyMock.anyObject(HttpHeader.class), EasyMock.anyString())).andReturn(request).anyTimes();
      EasyMock.expect(request.getHeaders()).andReturn(new HttpFields()).anyTimes();

      // The response body is chosen from the path and method captured for this request
      EasyMock.expect(request.send()).andAnswer(() -> {
        // A fresh response mock is built per send, so each call gets a body computed from that
        // request's own path and method.
        ContentResponse response = createMock(ContentResponse.class);
        URI uri = capturedUri.getValue();
        HttpMethod method = capturedMethod.getValue();

        EasyMock.expect(response.getStatus()).andReturn(200).anyTimes();
        // The provider runs once per send, so an exception it throws surfaces from send() and a
        // null it returns becomes a null body.
        EasyMock.expect(response.getContentAsString()).andReturn(contentProvider.apply(uri.getPath(), method)).anyTimes();
        EasyMock.replay(response);
        return response;
      }).anyTimes();

      EasyMock.replay(request);
    }
  }

  private void setPlanAndExecuteRollingUpdateNoticeMockBehavior(HttpClient httpClient) throws Exception
  {
    setHttpClientDefaultMockBehavior(httpClient, this::getMockPlanAndExecuteRollingUpdateResponseContent);
  }

  private void setCheckInstanceHealthMockBehavior(HttpClient httpClient) throws Exception
  {
    // Only a GET to one of the two health paths yields a body; any other request makes send()
    // throw.
    setHttpClientDefaultMockBehavior(httpClient, (path, method) -> {
      if (HttpMethod.GET.equals(method) && ImmutableList.of("/status", "/health").contains(path)) {
        return "{\"version\":\"0.10.1-rc3\",\"modules\":[{\"name\":\"io.druid.client.cache.CaffeineDruidModule\","
               + "\"artifact\":\"druid-caffeine-cache\",\"version\":\"0.10.1-rc3\"},{\"name\":\"io.druid.storage."
               + "s3.S3StorageDruidModule\",\"artifact\":\"druid-s3-extensions\",\"version\":\"0.10.1-rc3\"}],\"mem"
               + "ory\":{\"maxMemory\":536870912,\"totalMemory\":536870912,\"freeMemory\":283091792,\"usedMemory\":25"
               + "3779120}}";
      } else {
        throw new ISE("Illegal call to setCheckInstanceHealthMockBehavior");
      }
    });
  }

  /**
   * Returns the canned body for a path and method pair, or null for anything not listed. Checked
   * serialization exceptions are wrapped in RuntimeException, while unchecked ones pass through
   * unchanged.
   */
  private String getMockPlanAndExecuteRollingUpdateResponseContent(String path, HttpMethod method)
  {
    try {
      switch (method) {
        case GET:
          switch (path) {
            case "/druid/coordinator/v1/config":
              return "{ \"millisToWaitBeforeDeleting\": 900000, \"mergeBytesLimit\": 524288000, \"mergeSegmentsLimit"
                     + "\": 100, \"maxSegmentsToMove\": 5, \"replicantLifetime\": 15, \"replicationThrottleLimit\": 1"
                     + "0, \"balancerComputeThreads\": 1, \"emitBalancingStats\": false, \"killDataSourceWhitelist\":"
                     + " [\"ds1\", \"ds2\"], \"killAllDataSources\": false}";
            case "/druid/coordinator/v1/servers":
              // Counts absent from the system context are treated as zero nodes in that tier.
              Integer numTier1Historicals = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier1Nodes");
              Integer numTier2Historicals = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier2Nodes");
              Integer numTier3Historicals = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier3Nodes");
              return generateCoordinatorServerList(
                  numTier1Historicals != null ? numTier1Historicals : 0,
                  numTier2Historicals != null ? numTier2Historicals : 0,
                  numTier3Historicals != null ? numTier3Historicals : 0
              );
            case "/druid/indexer/v1/workers":
              Integer numTier1Workers = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier1Nodes");
              Integer numTier2Workers = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier2Nodes");
              Integer numTier3Workers = (Integer) ThreadLocalContext.getSystemContext("expectedDataTier3Nodes");
              // The three tier counts are summed into one pool, e.g. tier1=2, tier2 absent,
              // tier3=1 gives 3 workers numbered 0 to 2.
              int totalWorkers = (numTier1Workers == null ? 0 : numTier1Workers)
                                 + (numTier2Workers == null ? 0 : numTier2Workers)
                                 + (numTier3Workers == null ? 0 : numTier3Workers);
              return generateMockWorkersResponse(totalWorkers);
            case "/druid/worker/v1/tasks":
              return "[]";
            case "/druid/coordinator/v1/loadstatus":
              return "{\"_default_tier\": {\"wikipedia\": 0, \"twitter\": 0}, \"cold\": {\"github\": 0}}";
            case "/status":
              return "{\"version\":\"0.10.1-rc3\",\"modules\":[{\"name\":\"io.druid.client.cache.CaffeineDruidModule\""
                     + ",\"artifact\":\"druid-caffeine-cache\",\"version\":\"0.10.1-rc3\"},{\"name\":\"io.druid.storag"
                     + "e.s3.S3StorageDruidModule\",\"artifact\":\"druid-s3-extensions\",\"version\":\"0.10.1-rc3\"}],"
                     + "\"memory\":{\"maxMemory\":536870912,\"totalMemory\":536870912,\"freeMemory\":283091792,\"usedM"
                     + "emory\":253779120}}";
            case "/health":
              return "I am healthy @ 2017-10-24T02:14:55.985Z";
            default:
              return null;
          }
        case POST:
          switch (path) {
            case "/druid/worker/v1/disable":
              return "{\"172.31.13.155:8091\": \"disabled\"}";
            case "/druid/worker/v1/enable":
              return "{\"172.31.13.155:8091\": \"enabled\"}";
            default:
              return null;
          }
        default:
          return null;
      }
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Produces one historical entry per requested node in each of three tiers, each tier using its
   * own host pattern numbered from 0. It then appends a single indexer-executor entry, so counts
   * 2, 0 and 1 give four entries, and all-zero counts still give one.
   */
  private String generateCoordinatorServerList(int numTier1Historicals, int numTier2Historicals, int numTier3Historicals)
      throws JsonProcessingException
  {
    List<SimpleComputeServer> servers = new ArrayList<>();
    for (int i = 0; i < numTier1Historicals; i++) {
      servers.add(
          new SimpleComputeServer(
              String.format("%s:%d", String.format("ip-172-31-11-%d.ec2.internal", i), 8083),
              "_default_tier",
              "historical",
              Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT,
              100000000L,
              1000000000L
          )
      );
    }
    for (int i = 0; i < numTier2Historicals; i++) {
      servers.add(
          new SimpleComputeServer(
              String.format("%s:%d", String.format("ip-172-31-12-%d.ec2.internal", i), 8083),
              "tier2",
              "historical",
              Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT,
              100000000L,
              1000000000L
          )
      );
    }
    for (int i = 0; i < numTier3Historicals; i++) {
      servers.add(
          new SimpleComputeServer(
              String.format("%s:%d", String.format("ip-172-31-13-%d.ec2.internal", i), 8083),
              "tier3",
              "historical",
              Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT,
              100000000L,
              1000000000L
          )
      );
    }

    servers.add(
        new SimpleComputeServer(
            "ip-172-31-3-59.ec2.internal:8103",
            "_default_tier",
            "indexer-executor",
            Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT,
            0L,
            0L
        )
    );

    return objectMapper.writeValueAsString(servers);
  }

  private String generateMockWorkersResponse(int numWorkers) throws JsonProcessingException
  {
    List<ImmutableWorkerInfo> workerInfos = new ArrayList<>();

    // Each worker carries identical task data and differs only by its index in the host name; zero
    // workers serializes as an empty array.
    for (int i = 0; i < numWorkers; i++) {
      Worker worker = new Worker(
          "http",
          String.format("ip-172-31-14-%d.ec2.internal:8091", i),
          String.format("ip-172-31-14-%d.ec2.internal", i),
          3,
          "0"
      );

      workerInfos.add(
          new ImmutableWorkerInfo(
              worker,
              1,
              ImmutableSet.of("index_kafka_twitter-status_0d1fe7fd85c71a8"),
              ImmutableList.of("index_kafka_twitter-status_0d1fe7fd85c71a8_cegbkejf"),
              DateTime.now()
          )
      );
    }

    return objectMapper.writeValueAsString(workerInfos);
  }
}
