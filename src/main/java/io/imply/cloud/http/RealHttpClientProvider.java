/*
 * Hands out either the injected real Jetty HttpClient or a freshly built mock from
 * MockHttpClientProvider, deciding per call. A forced request always gets the real client,
 * otherwise the application config decides, unless overridden by the thread's system context.
 */
package io.imply.cloud.http;

import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.util.ThreadLocalContext;

import org.eclipse.jetty.client.HttpClient;

public class RealHttpClientProvider implements HttpClientProvider
{
  private final ApplicationConfig applicationConfig;
  private final MockHttpClientProvider mockHttpClientProvider;
  private final HttpClient httpClient;

  @Inject
  public RealHttpClientProvider(
      ApplicationConfig applicationConfig,
      MockHttpClientProvider mockHttpClientProvider,
      HttpClient httpClient
  )
  {
    this.applicationConfig = applicationConfig;
    this.mockHttpClientProvider = mockHttpClientProvider;
    this.httpClient = httpClient;
  }

  @Override
  public HttpClient get()
  {
    if (useMockHttpClient()) {
      return mockHttpClientProvider.get();
    }
    return httpClient;
  }

  @Override
  public HttpClient get(boolean forceRealClient)
  {
    // Passing false defers to get(), so it can still return a mock.
    return forceRealClient ? httpClient : get();
  }

  // A mock flag in the thread's system context overrides the application config
  private boolean useMockHttpClient()
  {
    boolean useMock = applicationConfig.isUseMocks();
    // A non-Boolean value under this key would fail the cast; an absent key keeps the config
    // value, e.g. config on with the flag false gives the real client.
    Boolean systemContextMockKey = (Boolean) ThreadLocalContext.getSystemContext("isMock");
    if (systemContextMockKey != null) {
      useMock = systemContextMockKey;
    }
    return useMock;
  }
}
