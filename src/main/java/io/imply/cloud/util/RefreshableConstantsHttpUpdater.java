/*
 * Loads RefreshableConstants over HTTP. refresh hands fetchConfigKey to
 * RefreshableConstants.refresh as its key lookup, and each lookup is a GET against the configured
 * repository host. seed is simply refresh with failOnException set to true. Each refresh marks the
 * calling thread through ThreadLocalContext while it runs. Requests carry the configured timeout,
 * optional query parameters and optional basic credentials; non-2xx statuses and transport errors
 * surface as unchecked exceptions.
 */
package io.imply.cloud.util;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Throwables;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.http.HttpClientProvider;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.eclipse.jetty.client.api.Authentication;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.BasicAuthentication;
import org.eclipse.jetty.http.HttpMethod;

public class RefreshableConstantsHttpUpdater implements RefreshableConstantsUpdater
{
  private static final Logger log = new Logger(RefreshableConstantsHttpUpdater.class);

  private final HttpClientProvider httpClientProvider;
  private final RefreshableConstantsConfig refreshableConstantsConfig;
  private final ApplicationConfig applicationConfig;
  private final RefreshableConstants refreshableConstants;

  @Inject
  public RefreshableConstantsHttpUpdater(
      HttpClientProvider httpClientProvider,
      RefreshableConstantsConfig refreshableConstantsConfig,
      ApplicationConfig applicationConfig,
      RefreshableConstants refreshableConstants
  )
  {
    this.httpClientProvider = httpClientProvider;
    this.refreshableConstantsConfig = refreshableConstantsConfig;
    this.applicationConfig = applicationConfig;
    this.refreshableConstants = refreshableConstants;
  }

  @Override
  public void seed()
  {
    // during seeding failures are thrown, so a missing value stops startup
    refresh(true);
  }

  @Override
  public void refresh(boolean failOnException)
  {
    // Skip refresh if values are already present and refreshing is disabled
    if (!refreshableConstants.isEmpty() && refreshableConstantsConfig.isSkipRefresh()) {
      return;
    }
    log.info("Updating RefreshableConstants");

    try {
      // setup thread local:
      ThreadLocalContext.setNoticeOrActionClass(getClass());
      refreshableConstants.refresh(refreshableConstantsConfig, this::fetchConfigKey, applicationConfig, failOnException);
    } finally {
      // Clearing in finally keeps the thread-local value from leaking into later work on this
      // thread, even when refresh throws.
      ThreadLocalContext.clear();
    }
  }

  private String fetchConfigKey(String key)
  {
    return fetchUri(String.format("%s/%s", refreshableConstantsConfig.getHttpRepositoryHost(), key));
  }

  @VisibleForTesting
  String fetchUri(String uri)
  {
    log.info("Fetching refreshable constant: %s", uri);
    // The timeout is read from config in seconds and bounds the whole request.
    final Request request = httpClientProvider.get(true)
                                              .newRequest(uri)
                                              .method(HttpMethod.GET)
                                              .timeout(
                                                  refreshableConstantsConfig.getHttpTimeout(),
                                                  TimeUnit.SECONDS
                                              );

    // Query parameters are optional; a null map adds none.
    if (refreshableConstantsConfig.getHttpQueryParams() != null) {
      for (Map.Entry<String, String> param : refreshableConstantsConfig.getHttpQueryParams().entrySet()) {
        request.param(param.getKey(), param.getValue());
      }
    }

    // Add BasicAuth header if we have provided creds in config
    if (refreshableConstantsConfig.getUsername() != null && refreshableConstantsConfig.getPassword() != null) {
      // Applying the result sets the Authorization header directly, so the credentials go out on
      // the first request without waiting for a challenge.
      final Authentication.Result auth = new BasicAuthentication.BasicResult(
          request.getURI(),
          refreshableConstantsConfig.getUsername(),
          refreshableConstantsConfig.getPassword()
      );
      auth.apply(request);
    }

    try {
      final ContentResponse response = request.send();

      if (response.getStatus() / 100 != 2) {
        throw new ISE("Status code [%d] calling GET %s", response.getStatus(), uri);
      }
      return response.getContentAsString();
    }
    catch (Exception e) {
      // The ISE from a bad status is unchecked and is rethrown as it is; checked failures such as
      // InterruptedException or TimeoutException are wrapped in RuntimeException.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
