/*
 * Wires the persistence layer into Guice. Each SQL data manager is bound under the Internal
 * qualifier, and the @Provides methods build the unqualified bindings that other code injects.
 * They do this by wrapping the Internal instance in transforming, billing and cache decorators, or
 * by swapping in a no-op manager, depending on ApplicationConfig. Table and connector settings are
 * bound from JSON config under storage.tables, postgresql.tables and storage.connector.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.inject.Binder;
import com.google.inject.BindingAnnotation;
import com.google.inject.Provides;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.persistence.cache.CachedAccountDataManager;
import io.imply.cloud.persistence.cache.CachedClusterDataManager;
import io.imply.cloud.persistence.cache.CachedClusterNodesDataManager;
import io.imply.cloud.persistence.cache.CachedEntityStateDataManager;
import io.imply.cloud.persistence.cache.CachedInstanceHealthDataManager;
import io.imply.cloud.persistence.cache.CachedNotificationDataManager;
import io.imply.cloud.persistence.cache.CachedUserDataManager;
import io.imply.cloud.persistence.postgresql.PostgreSQLTablesConfig;
import io.imply.cloud.security.DruidAuthManager;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class PersistenceModule implements com.google.inject.Module
{
  @Override
  public void configure(final Binder binder)
  {
    // StorageTablesConfig supplies table names, such as the accounts table that
    // SQLAccountDataManager reads in its constructor.
    JsonConfigProvider.bind(binder, "storage.tables", StorageTablesConfig.class);
    JsonConfigProvider.bind(binder, "postgresql.tables", PostgreSQLTablesConfig.class);

    JsonConfigProvider.bind(binder, "storage.connector", StorageConnectorConfig.class);

    // Binding the SQL classes under Internal keeps them apart from the unqualified bindings, so
    // each provider below can take the raw instance as input without asking for itself.
    binder.bind(AccountDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLAccountDataManager.class)
          .in(LazySingleton.class);
    binder.bind(UserDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLUserDataManager.class)
          .in(LazySingleton.class);
    binder.bind(ClusterDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLClusterDataManager.class)
          .in(LazySingleton.class);
    binder.bind(ClusterNodesDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLClusterNodesDataManager.class)
          .in(LazySingleton.class);
    binder.bind(NotificationDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLNotificationDataManager.class)
          .in(LazySingleton.class);
    binder.bind(EntityStateDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLEntityStateDataManager.class)
          .in(LazySingleton.class);
    binder.bind(InstanceHealthDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLInstanceHealthDataManager.class)
          .in(LazySingleton.class);
    binder.bind(CloudResourcesDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLCloudResourcesDataManager.class)
          .in(LazySingleton.class);
    binder.bind(BillingDataManager.class)
          .annotatedWith(Internal.class)
          .to(SQLBillingDataManager.class)
          .in(LazySingleton.class);
    // AuditDataManager is bound directly, with no Internal qualifier and no provider, so it gets
    // no wrapping.
    binder.bind(AuditDataManager.class)
          .to(SQLAuditDataManager.class)
          .in(LazySingleton.class);

    // These registrations use the unqualified keys, which resolve through the providers below
    // rather than through the Internal bindings.
    LifecycleModule.register(binder, AccountDataManager.class);
    LifecycleModule.register(binder, UserDataManager.class);
    LifecycleModule.register(binder, ClusterDataManager.class);
    LifecycleModule.register(binder, ClusterNodesDataManager.class);
    LifecycleModule.register(binder, NotificationDataManager.class);
    LifecycleModule.register(binder, EntityStateDataManager.class);
    LifecycleModule.register(binder, InstanceHealthDataManager.class);
    LifecycleModule.register(binder, CloudResourcesDataManager.class);
    LifecycleModule.register(binder, BillingDataManager.class);
    LifecycleModule.register(binder, AuditDataManager.class);
  }

  @Provides
  @LazySingleton
  public AccountDataManager getAccountDataManager(
      @Internal AccountDataManager accountDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    // With the persistence cache disabled, the SQL instance is returned as it is; otherwise it is
    // wrapped in a cache decorator sharing the injected Cache and ObjectMapper. Users, cluster
    // nodes, notifications and instance health follow the same pattern.
    return applicationConfig.isDisablePersistenceCache()
           ? accountDataManager
           : new CachedAccountDataManager(accountDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public UserDataManager getUserDataManager(
      @Internal UserDataManager userDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    return applicationConfig.isDisablePersistenceCache()
           ? userDataManager
           : new CachedUserDataManager(userDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public ClusterDataManager getClusterDataManager(
      @Internal ClusterDataManager clusterDataManager,
      SecurityConfig securityConfig,
      DruidAuthManager druidAuthManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    // The transforming layer is always present; when caching is on, the cache wraps it from
    // outside and so sees the transformed results.
    final ClusterDataManager transformingClusterDataManager =
        new TransformingClusterDataManager(clusterDataManager, securityConfig, druidAuthManager);
    return applicationConfig.isDisablePersistenceCache()
           ? transformingClusterDataManager
           : new CachedClusterDataManager(transformingClusterDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public ClusterNodesDataManager getClusterNodesDataManager(
      @Internal ClusterNodesDataManager clusterNodesDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    return applicationConfig.isDisablePersistenceCache()
           ? clusterNodesDataManager
           : new CachedClusterNodesDataManager(clusterNodesDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public NotificationDataManager getNotificationDataManager(
      @Internal NotificationDataManager notificationDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    return applicationConfig.isDisablePersistenceCache()
           ? notificationDataManager
           : new CachedNotificationDataManager(notificationDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public EntityStateDataManager getEntityStateDataManager(
      @Internal EntityStateDataManager entityStateDataManager,
      BillingDataManager billingDataManager,
      ClusterDataManager clusterDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    // The layers from the inside out are SQL storage, billing, transforming and, when enabled,
    // cache. The billing layer receives the unqualified BillingDataManager and ClusterDataManager,
    // so it gets the provided versions (possibly no-op, possibly cached), not the raw SQL ones.
    final EntityStateDataManager transformingEntityStateDataManager =
        new TransformingEntityStateDataManager(
            new BillingEntityStateDataManager(
                entityStateDataManager,
                billingDataManager,
                clusterDataManager,
                applicationConfig
            )
        );
    return applicationConfig.isDisablePersistenceCache()
           ? transformingEntityStateDataManager
           : new CachedEntityStateDataManager(transformingEntityStateDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public InstanceHealthDataManager getInstanceHealthDataManager(
      @Internal InstanceHealthDataManager instanceHealthDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      Cache cache)
  {
    return applicationConfig.isDisablePersistenceCache()
           ? instanceHealthDataManager
           : new CachedInstanceHealthDataManager(instanceHealthDataManager, cache, objectMapper);
  }

  @Provides
  @LazySingleton
  public CloudResourcesDataManager getCloudResourcesDataManager(
      @Internal CloudResourcesDataManager cloudResourcesDataManager,
      ApplicationConfig applicationConfig
  )
  {
    // Cloud resources are stored only when the deployment is AWS, SaaS or IOW; any other
    // deployment gets the no-op manager.
    return !applicationConfig.isAWS() && !applicationConfig.isSaaS() && !applicationConfig.isIOW()
           ? new NoopCloudResourcesDataManager() : cloudResourcesDataManager;
  }

  @Provides
  @LazySingleton
  public BillingDataManager getBillingDataManager(
      @Internal BillingDataManager billingDataManager,
      ApplicationConfig applicationConfig
  )
  {
    // On-premises deployments get the no-op billing manager. Because getEntityStateDataManager
    // injects the unqualified BillingDataManager, its billing layer receives the no-op manager
    // too.
    return applicationConfig.isOnPrem() ? new NoopBillingDataManager() : billingDataManager;
  }

  /**
   * Qualifier for the undecorated SQL bindings. It is a BindingAnnotation kept at runtime, which
   * lets Guice tell these bindings apart from the provided ones for the same interface.
   */
  @BindingAnnotation
  @Target({ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD})
  @Retention(RetentionPolicy.RUNTIME)
  public @interface Internal
  {
  }
}
