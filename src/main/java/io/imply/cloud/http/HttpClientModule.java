/*
 * Provides the shared outgoing Jetty HTTP client and registers a Lifecycle handler for it, so the
 * client starts when the Lifecycle starts and stops when it stops.
 */
package io.imply.cloud.http;

import com.google.inject.Binder;
import com.google.inject.Provides;

import io.imply.cloud.config.ClientConfig;
import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.lifecycle.Lifecycle;
import io.imply.cloud.security.CertificateManager;
import io.imply.cloud.util.Logger;

import org.eclipse.jetty.client.HttpClient;

/**
 * Binds the Jetty HttpClient for outgoing calls: it trusts the CertificateManager's roots, takes its
 * request buffer size from the "client" settings, and starts and stops with the Lifecycle.
 */
public class HttpClientModule implements com.google.inject.Module
{
  private static final Logger log = new Logger(HttpClientModule.class);

  @Override
  public void configure(Binder binder)
  {
    JsonConfigProvider.bind(binder, "client", ClientConfig.class);
  }

  @Provides
  @LazySingleton
  public HttpClient getHttpClient(CertificateManager certificateManager, ClientConfig clientConfig, Lifecycle lifecycle)
  {
    // The TLS settings come from the certificate manager's SslContextFactory and are fixed when
    // the client is created.
    final HttpClient httpClient = new HttpClient(certificateManager.getSslContextFactory());
    httpClient.setRequestBufferSize(clientConfig.getRequestBufferSize());
    // The client is returned unstarted. It is started when the Lifecycle runs this handler's
    // start.
    lifecycle.addHandler(
        new Lifecycle.Handler()
        {
          @Override
          public void start() throws Exception
          {
            httpClient.start();
          }

          @Override
          public void stop()
          {
            // A failure to stop is logged and not rethrown, so this handler's stop never throws.
            try {
              httpClient.stop();
            }
            catch (Exception e) {
              log.warn(e, "Unable to stop the HTTP client.");
            }
          }
        }
    );
    return httpClient;
  }
}
