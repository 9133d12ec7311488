/*
 * Bundles the dependencies that on-prem manager code uses, as a Guice-injected subclass of
 * ManagerToolbox. The constructor forwards the shared dependencies to the base class and keeps two
 * on-prem ones itself: the on-prem manager config and the cluster security helper. Lombok @Getter
 * generates accessors for these two fields. @SuperBuilder generates a builder chained to the base
 * class's builder, a second way to construct it beside injection. The stage helper parameter is
 * typed OnPremStageHelper, so injection must supply that variant, though it is passed on through
 * the base's parameter. The annotation keeps the class out of the Jacoco coverage report.
 */
package io.imply.cloud.onprem.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import io.imply.cloud.ExcludeFromJacocoGeneratedReport;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.guice.annotations.Self;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.manager.BillingReportManager;
import io.imply.cloud.manager.ClusterStackHelper;
import io.imply.cloud.manager.ClusterUpdateHelper;
import io.imply.cloud.manager.InfoRouteManager;
import io.imply.cloud.manager.ManagerConfig;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.MapboxManager;
import io.imply.cloud.manager.NetworkStackHelper;
import io.imply.cloud.manager.NodeHelper;
import io.imply.cloud.manager.NoticeManager;
import io.imply.cloud.manager.util.AccountUsageHelper;
import io.imply.cloud.onprem.config.OnPremManagerConfig;
import io.imply.cloud.onprem.stage.OnPremStageHelper;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.BillingDataManager;
import io.imply.cloud.persistence.CloudResourcesDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.ClusterNodesDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.persistence.InstanceHealthDataManager;
import io.imply.cloud.persistence.NotificationDataManager;
import io.imply.cloud.persistence.UserDataManager;
import io.imply.cloud.server.ApplicationNode;
import io.imply.cloud.server.jetty.ServerConfig;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.ImplyVersionHelper;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.telemetry.Emitter;

import lombok.Getter;
import lombok.experimental.SuperBuilder;

@ExcludeFromJacocoGeneratedReport
@Getter
@SuperBuilder
public class OnPremManagerToolbox
    extends ManagerToolbox
{
  /**
   * Read by on-prem code through the Lombok-generated getter; the base class does not receive it.
   */
  private final OnPremManagerConfig onPremManagerConfig;
  private final OnPremClusterSecurityHelper onPremClusterSecurityHelper;

  @Inject
  public OnPremManagerToolbox(
      final ApplicationConfig applicationConfig,
      final ManagerConfig managerConfig,
      final SecurityConfig securityConfig,
      final AccountDataManager accountDataManager,
      final ClusterDataManager clusterDataManager,
      final UserDataManager userDataManager,
      final EntityStateDataManager entityStateDataManager,
      final InstanceHealthDataManager instanceHealthDataManager,
      final CloudResourcesDataManager cloudResourcesDataManager,
      final NotificationDataManager notificationDataManager,
      final ClusterNodesDataManager clusterNodesDataManager,
      final BillingDataManager billingDataManager,
      final NoticeManager noticeManager,
      final HttpClientProvider httpClientProvider,
      final ObjectMapper objectMapper,
      final DruidApiClient druidApiClient,
      final GroveClient groveClient,
      final NetworkStackHelper networkStackHelper,
      final ClusterStackHelper clusterStackHelper,
      final ClusterUpdateHelper clusterUpdateHelper,
      final DefaultsConfig defaultsConfig,
      final ConfiguratorManager configuratorManager,
      @Self final ApplicationNode applicationNode,
      final ClusterNodesHelper clusterNodesHelper,
      final InfoRouteManager infoRouteManager,
      final OnPremManagerConfig onPremManagerConfig,
      final OnPremStageHelper stageHelper,
      final NodeHelper nodeHelper,
      final ServerConfig serverConfig,
      final AccountUsageHelper accountUsageHelper,
      final BillingReportManager billingReportManager,
      final ImplyVersionHelper implyVersionHelper,
      final OnPremClusterSecurityHelper onPremClusterSecurityHelper,
      final Emitter emitter,
      final MapboxManager mapboxManager,
      final RefreshableConstants refreshableConstants,
      final InstanceTypeHelper instanceTypeHelper
  )
  {
    // Arguments are positional and follow the base constructor's order, with onPremManagerConfig
    // and onPremClusterSecurityHelper left out. A new base dependency must be added both to this
    // signature and to this call, in the matching slot.
    super(
        applicationConfig,
        managerConfig,
        securityConfig,
        accountDataManager,
        clusterDataManager,
        userDataManager,
        entityStateDataManager,
        instanceHealthDataManager,
        cloudResourcesDataManager,
        notificationDataManager,
        clusterNodesDataManager,
        billingDataManager,
        noticeManager,
        httpClientProvider,
        objectMapper,
        druidApiClient,
        groveClient,
        networkStackHelper,
        clusterStackHelper,
        clusterUpdateHelper,
        defaultsConfig,
        configuratorManager,
        applicationNode,
        clusterNodesHelper,
        infoRouteManager,
        stageHelper,
        nodeHelper,
        serverConfig,
        accountUsageHelper,
        billingReportManager,
        implyVersionHelper,
        emitter,
        mapboxManager,
        refreshableConstants,
        instanceTypeHelper
    );
    // Assigned after super because Java requires the base constructor call first.
    this.onPremManagerConfig = onPremManagerConfig;
    this.onPremClusterSecurityHelper = onPremClusterSecurityHelper;
  }
}
