/*
 * Builds a default on-prem cluster spec from the injected defaults configuration and returns it
 * with the lists of supported values. getDefaultsAndSupportedValues makes a fresh cluster id and
 * short id, then calls getDefaultClusterSpec. That method picks an Imply version, then derives
 * metadata storage, ZooKeeper and deep storage settings, with names and paths scoped by the short
 * id. getDefaultCluster then assembles and masks the OnPremCluster, using
 * getDefaultCustomDruidProperties for the per-service property blocks. Each call reads
 * defaultsConfig afresh and builds a new spec, and no state changes between calls.
 */
package io.imply.cloud.onprem.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.CreationAgentConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.manager.InfoRouteManager;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.DefaultsAndSupportedValues;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.ServiceTier;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.model.druid.AzureDeepStorage;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.druid.GCSDeepStorage;
import io.imply.cloud.model.druid.HdfsDeepStorage;
import io.imply.cloud.model.druid.LocalDeepStorage;
import io.imply.cloud.model.druid.S3DeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.metadatastorage.MySqlMetadataStorage;
import io.imply.cloud.model.metadatastorage.PostgreSqlMetadataStorage;
import io.imply.cloud.model.zookeeper.ExternalZooKeeper;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.ImplyVersionHelper;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * On-prem extension of {@link InfoRouteManager} that builds default cluster specs from {@link DefaultsConfig}.
 */
public class OnPremInfoRouteManager extends InfoRouteManager
{
  /**
   * Source of every default value used below; it is read on each call, so its values are never
   * cached in this class.
   */
  private final DefaultsConfig defaultsConfig;
  /**
   * Lombok generates a protected getter for this field, so subclasses can reach the mapper.
   */
  @Getter(AccessLevel.PROTECTED)
  private final ObjectMapper objectMapper;
  /**
   * Passed through unchanged to both metadata storage constructors.
   */
  private final ConfigServerConfig configServerConfig;

  /**
   * Guice injects all collaborators; everything except the three fields kept here goes to the
   * superclass.
   */
  @Inject
  public OnPremInfoRouteManager(
      ClusterDataManager clusterDataManager,
      CreationAgentConfig creationAgentConfig,
      DefaultsConfig defaultsConfig,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      ConfigServerConfig configServerConfig,
      ImplyVersionHelper implyVersionHelper,
      AccountDataManager accountDataManager,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    // The superclass keeps these collaborators, and later methods read them as the inherited
    // implyVersionHelper, clusterDataManager, refreshableConstants, applicationConfig and
    // instanceTypeHelper.
    super(
        clusterDataManager,
        creationAgentConfig,
        applicationConfig,
        implyVersionHelper,
        accountDataManager,
        refreshableConstants,
        instanceTypeHelper,
        null
    );

    this.defaultsConfig = defaultsConfig;
    this.objectMapper = objectMapper;
    this.configServerConfig = configServerConfig;
  }

  @Override
  public DefaultsAndSupportedValues getDefaultsAndSupportedValues(String accountId)
  {
    // A UUID string is always 36 characters, so the substring(0, 8) below cannot fail; for example
    // "3f2a9c1e-…" gives the short id "druid_3f2a9c1e".
    String clusterId = UUID.randomUUID().toString();

    // Only the default spec and the version, extension and tarball lists are filled; the supported
    // versions include those tied to the given account.
    return new DefaultsAndSupportedValues(
        getDefaultClusterSpec(
            clusterId,
            String.format("druid_%s", clusterId.substring(0, 8))
        ),
        null,
        null,
        null,
        null,
        implyVersionHelper.getSupportedImplyVersionsIncludingAccountVersions(accountId, clusterDataManager),
        refreshableConstants.getDruidExtensions(),
        Constants.SUPPORTED_TARBALL_EXTENSIONS,
        null
    );
  }

  /**
   * The version is resolved in order of precedence: the full version object from config, then a
   * lookup of the configured version string, then the default among all supported versions (no
   * account). It throws ISE if nothing is registered and IAE for an unknown string. shortClusterId
   * is appended to every derived name and path.
   */
  public Cluster getDefaultClusterSpec(String clusterId, String shortClusterId)
  {
    ImplyVersion implyVersion = defaultsConfig.getImplyVersionFull();
    if (implyVersion == null) {
      String versionString = defaultsConfig.getImplyVersion();
      if (Strings.isNullOrEmpty(versionString)) {
        List<ImplyVersion> supportedImplyVersions =
            implyVersionHelper.getSupportedImplyVersionsIncludingAccountVersions(null, clusterDataManager);
        implyVersion = ImplyVersionHelper.getDefaultVersion(supportedImplyVersions);
        if (implyVersion == null) {
          throw new ISE("No Imply versions have been registered");
        }
      } else {
        implyVersion = refreshableConstants.lookupImplyVersion(versionString);
        if (implyVersion == null) {
          throw new IAE("The Imply version [%s] specified via configuration is not a known version", versionString);
        }
      }
    }
    // The validity check applies whichever of the three paths supplied the version, including a
    // fully configured version object.
    if (!implyVersion.isValid()) {
      throw new IAE("The Imply version specified via configuration does not contain all necessary fields");
    }

    // Configured passwords are replaced by a placeholder in the returned spec
    MetadataStorage metadataStorage = null;
    // The type is matched case-insensitively, and any other or missing type leaves metadataStorage
    // null. If no schema is configured, the short id becomes the schema, so each default cluster
    // gets its own database.
    if ("mysql".equalsIgnoreCase(defaultsConfig.getMetadataStorageType())) {
      metadataStorage = new MySqlMetadataStorage(
          defaultsConfig.getMetadataStorageHost(),
          defaultsConfig.getMetadataStoragePort(),
          defaultsConfig.getMetadataStorageSchema() != null
          ? defaultsConfig.getMetadataStorageSchema()
          : shortClusterId,
          defaultsConfig.getMetadataStorageUser(),
          defaultsConfig.getMetadataStoragePassword() != null ? "{secret}" : null,
          defaultsConfig.getMetadataStorageTlsCert(),
          defaultsConfig.getMetadataStorageClientCert(),
          defaultsConfig.getMetadataStorageClientKey(),
          configServerConfig
      );
    } else if ("postgresql".equalsIgnoreCase(defaultsConfig.getMetadataStorageType())) {
      // PostgreSQL takes exactly the same arguments and defaults as the MySQL branch above.
      metadataStorage = new PostgreSqlMetadataStorage(
          defaultsConfig.getMetadataStorageHost(),
          defaultsConfig.getMetadataStoragePort(),
          defaultsConfig.getMetadataStorageSchema() != null
          ? defaultsConfig.getMetadataStorageSchema()
          : shortClusterId,
          defaultsConfig.getMetadataStorageUser(),
          defaultsConfig.getMetadataStoragePassword() != null ? "{secret}" : null,
          defaultsConfig.getMetadataStorageTlsCert(),
          defaultsConfig.getMetadataStorageClientCert(),
          defaultsConfig.getMetadataStorageClientKey(),
          configServerConfig
      );
    }

    // ZooKeeper is always external; with a base path of "/druid" the path becomes
    // "/druid/druid_3f2a9c1e", and without one it is just the short id.
    ZooKeeper zk = new ExternalZooKeeper(
        defaultsConfig.getZkHosts(),
        defaultsConfig.getZkBasePath() != null
        ? String.format("%s/%s", defaultsConfig.getZkBasePath(), shortClusterId)
        : shortClusterId
    );

    // Stays null when the deep storage type is unset or is none of the five names below.
    DeepStorage deepStorage = null;

    if ("s3".equalsIgnoreCase(defaultsConfig.getDeepStorageType())) {
      String s3Location = defaultsConfig.getDeepStoragePath() == null ? null :
                          String.format(
                              "%s/%s",
                              StringUtils.stripTrailingSlashes(defaultsConfig.getDeepStoragePath()),
                              shortClusterId
                          );
      // The second argument is always null here, and a configured password is replaced by the
      // placeholder, while a missing one stays null.
      deepStorage = new S3DeepStorage(
          s3Location,
          null,
          defaultsConfig.getDeepStorageUser(),
          defaultsConfig.getDeepStoragePassword() != null ? "{secret}" : null
      );
    } else if ("hdfs".equalsIgnoreCase(defaultsConfig.getDeepStorageType())) {
      // HDFS takes only the derived path, built the same way as the S3 location.
      deepStorage = new HdfsDeepStorage(
          defaultsConfig.getDeepStoragePath() == null
          ? null
          : String.format("%s/%s", StringUtils.stripTrailingSlashes(defaultsConfig.getDeepStoragePath()), shortClusterId)
      );
    } else if ("local".equalsIgnoreCase(defaultsConfig.getDeepStorageType())) {
      // Local storage also takes only the derived path.
      deepStorage = new LocalDeepStorage(
          defaultsConfig.getDeepStoragePath() == null
          ? null
          : String.format("%s/%s", StringUtils.stripTrailingSlashes(defaultsConfig.getDeepStoragePath()), shortClusterId)
      );
    } else if ("google".equalsIgnoreCase(defaultsConfig.getDeepStorageType())) {
      // The path is derived as for HDFS and local storage, and the configured deep storage
      // password is passed as the second argument.
      deepStorage = new GCSDeepStorage(
          defaultsConfig.getDeepStoragePath() == null
          ? null
          : String.format("%s/%s", StringUtils.stripTrailingSlashes(defaultsConfig.getDeepStoragePath()), shortClusterId),
          defaultsConfig.getDeepStoragePassword()
      );
    } else if ("azure".equalsIgnoreCase(defaultsConfig.getDeepStorageType())) {
      deepStorage = new AzureDeepStorage(
          defaultsConfig.getDeepStorageUser(),
          defaultsConfig.getDeepStoragePassword(),
          defaultsConfig.getDeepStoragePath() == null
          ? null
          : String.format("azure://%s/%s", StringUtils.stripTrailingSlashes(defaultsConfig.getDeepStoragePath()), shortClusterId),
          defaultsConfig.getDeepStorageUseAzureCredentialsChain(),
          null
      );
    }

    // Feature flags are the ones enabled by default for the resolved version; user extensions and
    // custom files come from config unchanged.
    return getDefaultCluster(
        clusterId,
        implyVersion,
        metadataStorage,
        zk,
        deepStorage,
        FeatureFlag.getEnabledByDefaultForImplyVersionStringList(implyVersion, applicationConfig, refreshableConstants),
        defaultsConfig.getUserExtensions(),
        defaultsConfig.getCustomFiles()
    );
  }

  /**
   * Protected so subclasses can change the assembly. Explicit values are set first, then
   * withDefaultsForUnset runs with the application config, true and the instance type helper, and
   * withSensitiveFieldsMasked is applied last before build. The version is stored both as its
   * plain version string and as the full object.
   */
  protected OnPremCluster getDefaultCluster(
      String clusterId,
      ImplyVersion implyVersion,
      MetadataStorage metadataStorage,
      ZooKeeper zk,
      DeepStorage deepStorage,
      List<String> featureFlags,
      Map<String, String> userExtensions,
      List<UserFile> customFiles
  )
  {
    return OnPremCluster
        .builder()
        .withClusterId(clusterId)
        .withImplyVersion(implyVersion.getVersion())
        .withImplyVersionFull(implyVersion)
        .withMetadataStorage(metadataStorage)
        .withZooKeeper(zk)
        .withDeepStorage(deepStorage)
        .withFeatureFlags(featureFlags)
        .withCustomDruidProperties(getDefaultCustomDruidProperties())
        .withUserExtensions(userExtensions)
        .withCustomFiles(customFiles)
        .withDefaultsForUnset(
            applicationConfig,
            true,
            instanceTypeHelper
        )
        .withSensitiveFieldsMasked()
        .build();
  }

  /**
   * Each service gets one string of newline-joined "key=value" lines. After that, any configured
   * custom property block for a service replaces the generated block under the same key through
   * Map.put; the two are not merged.
   */
  private Map<String, String> getDefaultCustomDruidProperties()
  {
    List<String> coordinator = new ArrayList<>();
    // Xms and Xmx use the same configured value, so a heap of 1024 gives
    // "jvm.config.xms=-Xms1024m" and "jvm.config.xmx=-Xmx1024m".
    coordinator.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getCoordinatorJvmHeapMb()));
    coordinator.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getCoordinatorJvmHeapMb()));

    List<String> overlord = new ArrayList<>();
    overlord.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getOverlordJvmHeapMb()));
    overlord.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getOverlordJvmHeapMb()));

    List<String> broker = new ArrayList<>();
    broker.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getBrokerJvmHeapMb()));
    broker.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getBrokerJvmHeapMb()));
    // The broker, historical and middle manager all share the same processing buffer size and
    // thread count settings.
    broker.add(String.format("druid.processing.buffer.sizeBytes=%d", defaultsConfig.getProcessingBufferBytes()));
    broker.add(String.format("druid.processing.numThreads=%d", defaultsConfig.getProcessingThreads()));

    List<String> router = new ArrayList<>();
    router.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getRouterJvmHeapMb()));
    router.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getRouterJvmHeapMb()));

    List<String> historical = new ArrayList<>();
    historical.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getHistoricalJvmHeapMb()));
    historical.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getHistoricalJvmHeapMb()));
    historical.add(String.format("druid.processing.buffer.sizeBytes=%d", defaultsConfig.getProcessingBufferBytes()));
    historical.add(String.format("druid.processing.numThreads=%d", defaultsConfig.getProcessingThreads()));
    // The configured segment cache locations string is inserted verbatim, while maxSize and cache
    // size are formatted as whole numbers of bytes.
    historical.add(String.format("druid.segmentCache.locations=%s", defaultsConfig.getSegmentCacheLocations()));
    historical.add(String.format("druid.server.maxSize=%d", defaultsConfig.getSegmentCacheSizeBytes()));
    historical.add("druid.historical.cache.useCache=true");
    historical.add("druid.historical.cache.populateCache=true");
    historical.add(String.format("druid.cache.sizeInBytes=%d", defaultsConfig.getCacheSizeBytes()));

    // The middle manager block carries worker capacity and a fixed set of task JVM options that no
    // config value changes.
    List<String> middleManager = new ArrayList<>();
    middleManager.add(String.format("jvm.config.xms=-Xms%dm", defaultsConfig.getMiddleManagerJvmHeapMb()));
    middleManager.add(String.format("jvm.config.xmx=-Xmx%dm", defaultsConfig.getMiddleManagerJvmHeapMb()));
    middleManager.add(String.format("druid.worker.capacity=%d", defaultsConfig.getWorkerCapacity()));
    middleManager.add("druid.indexer.runner.javaOpts=-server -Xmx2g -Duser.timezone=UTC -Dfile.encoding=UTF-8 -XX:+IgnoreUnrecognizedVMOptions -XX:MaxDirectMemorySize=3g -XX:+PrintGC -XX:+PrintGCDateStamps -XX:+ExitOnOutOfMemoryError -XX:+HeapDumpOnOutOfMemoryError -Djava.util.logging.manager=org.apache.logging.log4j.jul.LogManager -Daws.region=us-east-1");
    middleManager.add(String.format("druid.processing.buffer.sizeBytes=%d", defaultsConfig.getProcessingBufferBytes()));
    middleManager.add(String.format("druid.processing.numThreads=%d", defaultsConfig.getProcessingThreads()));

    // Keys are service names from ServiceType, and tier keys come from DruidConfigFile. As a
    // HashMap, it keeps the last value put for a key.
    Map<String, String> properties = new HashMap<>();
    properties.put(ServiceType.COORDINATOR.getName(), Joiner.on('\n').join(coordinator));
    properties.put(ServiceType.OVERLORD.getName(), Joiner.on('\n').join(overlord));
    properties.put(ServiceType.BROKER.getName(), Joiner.on('\n').join(broker));
    properties.put(ServiceType.ROUTER.getName(), Joiner.on('\n').join(router));
    properties.put(ServiceType.HISTORICAL.getName(), Joiner.on('\n').join(historical));
    properties.put(ServiceType.MIDDLE_MANAGER.getName(), Joiner.on('\n').join(middleManager));

    // COMMON has no generated block, so this key is present only when configured.
    if (defaultsConfig.getCommonCustomDruidProperties() != null) {
      properties.put(ServiceType.COMMON.getName(), defaultsConfig.getCommonCustomDruidProperties());
    }

    // A configured coordinator block replaces both generated heap lines; any heap settings must
    // then be part of the configured text.
    if (defaultsConfig.getCoordinatorCustomDruidProperties() != null) {
      properties.put(ServiceType.COORDINATOR.getName(), defaultsConfig.getCoordinatorCustomDruidProperties());
    }

    if (defaultsConfig.getOverlordCustomDruidProperties() != null) {
      properties.put(ServiceType.OVERLORD.getName(), defaultsConfig.getOverlordCustomDruidProperties());
    }

    if (defaultsConfig.getHistoricalCustomDruidProperties() != null) {
      properties.put(ServiceType.HISTORICAL.getName(), defaultsConfig.getHistoricalCustomDruidProperties());
    }

    // Tier keys differ from the plain HISTORICAL key, so tier blocks are added next to the base
    // historical block instead of replacing it.
    if (defaultsConfig.getHistoricalTier1CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL, ServiceTier.TIER_1),
          defaultsConfig.getHistoricalTier1CustomDruidProperties()
      );
    }

    if (defaultsConfig.getHistoricalTier2CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL, ServiceTier.TIER_2),
          defaultsConfig.getHistoricalTier2CustomDruidProperties()
      );
    }

    if (defaultsConfig.getHistoricalTier3CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL, ServiceTier.TIER_3),
          defaultsConfig.getHistoricalTier3CustomDruidProperties()
      );
    }

    // Each key must parse as an integer, or Integer.parseInt throws NumberFormatException. These
    // entries are put after the three fixed tiers, so an entry that maps to one of those tiers
    // replaces that tier's block.
    if (defaultsConfig.getAdditionalDataTierHistoricalRuntimeProperties() != null) {
      defaultsConfig.getAdditionalDataTierHistoricalRuntimeProperties()
                    .entrySet()
                    .forEach(
                        entry -> properties.put(
                            DruidConfigFile.getCustomDruidPropertiesKey(
                                ServiceType.HISTORICAL,
                                ServiceTier.fromInteger(Integer.parseInt(entry.getKey()))
                            ),
                            entry.getValue()
                        )
                    );
    }

    // Like the other service overrides, this replaces the generated middle manager block entirely,
    // including worker capacity and task JVM options.
    if (defaultsConfig.getMiddleManagerCustomDruidProperties() != null) {
      properties.put(ServiceType.MIDDLE_MANAGER.getName(), defaultsConfig.getMiddleManagerCustomDruidProperties());
    }

    if (defaultsConfig.getMiddleManagerTier1CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER, ServiceTier.TIER_1),
          defaultsConfig.getMiddleManagerTier1CustomDruidProperties()
      );
    }

    if (defaultsConfig.getMiddleManagerTier2CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER, ServiceTier.TIER_2),
          defaultsConfig.getMiddleManagerTier2CustomDruidProperties()
      );
    }

    if (defaultsConfig.getMiddleManagerTier3CustomDruidProperties() != null) {
      properties.put(
          DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER, ServiceTier.TIER_3),
          defaultsConfig.getMiddleManagerTier3CustomDruidProperties()
      );
    }

    // Middle manager extra tiers follow the same parsing and ordering rules as the historical ones
    // above.
    if (defaultsConfig.getAdditionalDataTierMiddleManagerRuntimeProperties() != null) {
      defaultsConfig.getAdditionalDataTierMiddleManagerRuntimeProperties()
                    .entrySet()
                    .forEach(
                        entry -> properties.put(
                            DruidConfigFile.getCustomDruidPropertiesKey(
                                ServiceType.MIDDLE_MANAGER,
                                ServiceTier.fromInteger(Integer.parseInt(entry.getKey()))
                            ),
                            entry.getValue()
                        )
                    );
    }

    // A configured broker block drops the generated heap and processing lines.
    if (defaultsConfig.getBrokerCustomDruidProperties() != null) {
      properties.put(ServiceType.BROKER.getName(), defaultsConfig.getBrokerCustomDruidProperties());
    }

    if (defaultsConfig.getRouterCustomDruidProperties() != null) {
      properties.put(ServiceType.ROUTER.getName(), defaultsConfig.getRouterCustomDruidProperties());
    }

    // Pivot has no generated block, so its key appears only when configured.
    if (defaultsConfig.getPivotCustomDruidProperties() != null) {
      properties.put(ServiceType.PIVOT.getName(), defaultsConfig.getPivotCustomDruidProperties());
    }

    // The map is a fresh mutable HashMap built on every call.
    return properties;
  }
}
