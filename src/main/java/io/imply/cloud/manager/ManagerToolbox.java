/*
 * Bundles the manager's dependencies into one object: the Guice-injected constructor passes the
 * shared services up to Toolbox and keeps the manager-specific helpers in its own fields. Lombok's
 * @Getter generates accessors for those fields, and callers such as ManagerResource pull what they
 * need through them, for example getManagerConfig, getUserDataManager, getInfoRouteManager and
 * getBillingReportManager. @SuperBuilder generates a builder that can build the class without
 * Guice, alongside the injected constructor. The fields are final and set once, so a toolbox
 * instance is never rewired after construction.
 */
package io.imply.cloud.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Inject;

import io.imply.cloud.ExcludeFromJacocoGeneratedReport;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.Toolbox;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.ConfiguratorManager;
import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.guice.annotations.Self;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.manager.stage.StageHelper;
import io.imply.cloud.manager.util.AccountUsageHelper;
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
@SuperBuilder
@Getter
public class ManagerToolbox extends Toolbox
{
    /**
     * Holds the manager-only configuration; ManagerResource reads its super principal setting
     * through this field.
     */
    private final ManagerConfig managerConfig;
    private final NoticeManager noticeManager;
    private final NetworkStackHelper networkStackHelper;
    private final ClusterStackHelper clusterStackHelper;
    private final ClusterUpdateHelper clusterUpdateHelper;
    private final ApplicationNode applicationNode;
    private final ClusterNodesHelper clusterNodesHelper;
    private final InfoRouteManager infoRouteManager;
    private final StageHelper stageHelper;
    private final NodeHelper nodeHelper;
    private final ServerConfig serverConfig;
    private final AccountUsageHelper accountUsageHelper;
    /**
     * Used by the billing-report route, which calls generateReport on it lazily while streaming
     * the response.
     */
    private final BillingReportManager billingReportManager;
    private final MapboxManager mapboxManager;

    @Inject
    public ManagerToolbox(
        ApplicationConfig applicationConfig,
        ManagerConfig managerConfig,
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
        NoticeManager noticeManager,
        HttpClientProvider httpClientProvider,
        ObjectMapper objectMapper,
        DruidApiClient druidApiClient,
        GroveClient groveClient,
        NetworkStackHelper networkStackHelper,
        ClusterStackHelper clusterStackHelper,
        ClusterUpdateHelper clusterUpdateHelper,
        DefaultsConfig defaultsConfig,
        ConfiguratorManager configuratorManager,
        @Self final ApplicationNode applicationNode,
        ClusterNodesHelper clusterNodesHelper,
        InfoRouteManager infoRouteManager,
        StageHelper stageHelper,
        NodeHelper nodeHelper,
        ServerConfig serverConfig,
        AccountUsageHelper accountUsageHelper,
        BillingReportManager billingReportManager,
        ImplyVersionHelper implyVersionHelper,
        Emitter emitter,
        MapboxManager mapboxManager,
        RefreshableConstants refreshableConstants,
        InstanceTypeHelper instanceTypeHelper)
    {
        // The arguments are positional and must follow the Toolbox constructor's parameter order.
        // Manager-only dependencies such as managerConfig, noticeManager and the stack helpers are
        // left out and stored below instead.
        super(
            applicationConfig,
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
            httpClientProvider,
            objectMapper,
            druidApiClient,
            groveClient,
            defaultsConfig,
            configuratorManager,
            implyVersionHelper,
            emitter,
            refreshableConstants,
            instanceTypeHelper
        );

        // Java requires the super call first, so subclass fields can only be assigned after the
        // shared ones are initialized.
        this.managerConfig = managerConfig;
        this.noticeManager = noticeManager;
        this.networkStackHelper = networkStackHelper;
        this.clusterStackHelper = clusterStackHelper;
        this.clusterUpdateHelper = clusterUpdateHelper;
        this.applicationNode = applicationNode;
        this.clusterNodesHelper = clusterNodesHelper;
        this.infoRouteManager = infoRouteManager;
        this.stageHelper = stageHelper;
        this.nodeHelper = nodeHelper;
        this.serverConfig = serverConfig;
        this.accountUsageHelper = accountUsageHelper;
        this.billingReportManager = billingReportManager;
        this.mapboxManager = mapboxManager;
    }
}
