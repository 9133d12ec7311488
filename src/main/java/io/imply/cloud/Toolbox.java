/*
 * Gathers the application's configs, persistence managers, API clients and helpers into one shared
 * object, built either by Guice through the injected constructor or by the Lombok-generated
 * builder, and exposes them through getters. The injected constructor stores every argument as
 * given except one: it builds a worker thread pool sized from the application config. HTTP clients
 * are not held directly but fetched from a provider on each call. The platform checks read the
 * application config on every call.
 */
package io.imply.cloud;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.inject.Inject;

import io.imply.cloud.concurrent.Execs;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.model.Platform;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.BillingDataManager;
import io.imply.cloud.persistence.CloudResourcesDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.ClusterNodesDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.persistence.InstanceHealthDataManager;
import io.imply.cloud.persistence.NotificationDataManager;
import io.imply.cloud.persistence.UserDataManager;
import io.imply.cloud.util.ImplyVersionHelper;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.telemetry.Emitter;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

import org.eclipse.jetty.client.HttpClient;

@ExcludeFromJacocoGeneratedReport
@SuperBuilder
public class Toolbox
{
  @Getter
  private final ApplicationConfig applicationConfig;

  @Getter
  private final SecurityConfig securityConfig;

  @Getter
  private final AccountDataManager accountDataManager;

  @Getter
  private final ClusterDataManager clusterDataManager;

  @Getter
  private final UserDataManager userDataManager;

  @Getter
  private final EntityStateDataManager entityStateDataManager;

  @Getter
  private final InstanceHealthDataManager instanceHealthDataManager;

  @Getter
  private final CloudResourcesDataManager cloudResourcesDataManager;

  @Getter
  private final NotificationDataManager notificationDataManager;

  @Getter
  private final ClusterNodesDataManager clusterNodesDataManager;

  @Getter
  private final BillingDataManager billingDataManager;

  /**
   * Has no getter; callers go through getHttpClient, so each request reaches the provider instead
   * of reusing a stored client.
   */
  private final HttpClientProvider httpClientProvider;

  @Getter
  private final ObjectMapper objectMapper;

  @Getter
  private final DruidApiClient druidApiClient;

  @Getter
  private final GroveClient groveClient;

  @Getter
  private final DefaultsConfig defaultsConfig;

  @Getter
  private final ConfiguratorManager configuratorManager;

  @Getter
  private final ImplyVersionHelper implyVersionHelper;

  @Getter
  private final Emitter emitter;

  @Getter
  private final RefreshableConstants refreshableConstants;

  @Getter
  private final InstanceTypeHelper instanceTypeHelper;

  /**
   * This is the only field not taken straight from a constructor argument; on the injected path it
   * is created inside the constructor.
   */
  @Getter
  private final ListeningExecutorService workerExecutor;

  @Inject
  public Toolbox(
      ApplicationConfig applicationConfig,
      SecurityConfig securityConfig,
      AccountDataManager accountDataManager,
      ClusterDataManager clusterDataManager,
      UserDataManager userDataManager,
      EntityStateDataManager entityStateDataManager,
      InstanceHealthDataManager instanceHealthDataManager,
      CloudResourcesDataManager cloudResourcesDataManager,
      NotificationDataManager notificationDataManager,
      ClusterNodesDataManager clusterNodesDataManager,
      BillingDataManager billingDataManager,
      HttpClientProvider httpClientProvider,
      ObjectMapper objectMapper,
      DruidApiClient druidApiClient,
      GroveClient groveClient,
      DefaultsConfig defaultsConfig,
      ConfiguratorManager configuratorManager,
      ImplyVersionHelper implyVersionHelper,
      Emitter emitter,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    this.applicationConfig = applicationConfig;
    this.securityConfig = securityConfig;
    this.accountDataManager = accountDataManager;
    this.clusterDataManager = clusterDataManager;
    this.userDataManager = userDataManager;
    this.entityStateDataManager = entityStateDataManager;
    this.instanceHealthDataManager = instanceHealthDataManager;
    this.cloudResourcesDataManager = cloudResourcesDataManager;
    this.notificationDataManager = notificationDataManager;
    this.clusterNodesDataManager = clusterNodesDataManager;
    this.billingDataManager = billingDataManager;
    this.httpClientProvider = httpClientProvider;
    this.objectMapper = objectMapper;
    this.druidApiClient = druidApiClient;
    this.groveClient = groveClient;
    this.defaultsConfig = defaultsConfig;
    this.configuratorManager = configuratorManager;
    // applicationConfig must be non-null here because it is dereferenced, while the other
    // arguments are only stored. The %02d in the name pattern formats a number with at least two
    // digits, so 3 gives Toolbox-03. The listening decorator makes submitted tasks return
    // ListenableFuture, so callers can attach callbacks.
    this.workerExecutor = MoreExecutors.listeningDecorator(
        Execs.multiThreaded(applicationConfig.getNumWorkerThreads(), "Toolbox-%02d"));
    this.implyVersionHelper = implyVersionHelper;
    this.emitter = emitter;
    this.refreshableConstants = refreshableConstants;
    this.instanceTypeHelper = instanceTypeHelper;
  }

  public HttpClient getHttpClient()
  {
    // A new provider call is made each time, so whether the same client comes back depends on the
    // provider.
    return httpClientProvider.get();
  }

  public HttpClient getHttpClient(boolean forceRealClient)
  {
    // The flag is passed straight to the provider, and what each value selects is decided there.
    return httpClientProvider.get(forceRealClient);
  }

  /**
   * This check and the two below delegate to applicationConfig, so they reflect its values at call
   * time rather than values read during construction.
   */
  public Platform getPlatform() {
    return applicationConfig.getPlatform();
  }

  public boolean isOnPrem() {
    return applicationConfig.isOnPrem();
  }

  public boolean isAWS() {
    return applicationConfig.isAWS();
  }
}
