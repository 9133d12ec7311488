package io.imply.cloud.http;

import org.eclipse.jetty.client.HttpClient;

/**
 * Supplies the Jetty HttpClient for outgoing calls, which may be a mock in development.
 */
public interface HttpClientProvider
{
  HttpClient get();

  /**
   * With forceRealClient set, always the real client, whatever the mock settings.
   */
  HttpClient get(boolean forceRealClient);
}
