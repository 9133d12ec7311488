package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

import lombok.Getter;

/**
 * On-prem defaults for new clusters: Imply version, metadata store, ZooKeeper, deep storage, JVM
 * and processing sizes and custom Druid properties. Bound from the "defaults" prefix. The sizing
 * defaults are the quickstart values, exposed as constants so that cluster validation can warn
 * when a cluster still uses them; the metadata store, ZooKeeper and deep storage defaults describe
 * a one-machine setup. A null version, custom properties block or extension map means "none".
 */
@Getter
public class DefaultsConfig
{
  public static final int COORDINATOR_JVM_HEAP_MB = 512;
  public static final int OVERLORD_JVM_HEAP_MB = 512;
  public static final int BROKER_JVM_HEAP_MB = 1024;
  public static final int ROUTER_JVM_HEAP_MB = 256;
  public static final int HISTORICAL_JVM_HEAP_MB = 1024;
  public static final int PROCESSING_THREADS = 2;
  public static final long PROCESSING_BUFFER_BYTES = 134217728L;
  public static final long CACHE_SIZE_BYTES = 268435456L;
  public static final long SEGMENT_CACHE_SIZE_BYTES = 10000000000L;
  public static final int WORKER_CAPACITY = 2;

  private static final int MYSQL_DEFAULT_PORT = 3306;
  private static final int POSTGRESQL_DEFAULT_PORT = 5432;

  /**
   * Looked up among the known versions; implyVersionFull, when set, is used instead. With neither,
   * the default supported version is used.
   */
  @JsonProperty
  private String implyVersion;

  @JsonProperty
  private ImplyVersion implyVersionFull;

  /**
   * Offered before the versions from the refreshable constants.
   */
  @JsonProperty
  private List<ImplyVersion> customImplyVersions;

  /**
   * "mysql" or "postgresql"; any other value gives a spec without a metadata store.
   */
  @JsonProperty
  private String metadataStorageType = "mysql";

  @JsonProperty
  private String metadataStorageHost = "localhost";

  /**
   * When unset, the usual port of the metadata storage type.
   */
  @JsonProperty
  private Integer metadataStoragePort;

  /**
   * When unset, each cluster gets a schema named after its short id.
   */
  @JsonProperty
  private String metadataStorageSchema;

  @JsonProperty
  private String metadataStorageUser = "druid";

  @JsonProperty
  private String metadataStoragePassword;

  @JsonProperty
  private String metadataStorageTlsCert;

  @JsonProperty
  private String metadataStorageClientCert;

  @JsonProperty
  private String metadataStorageClientKey;

  @JsonProperty
  private String zkHosts = "localhost:2181";

  /**
   * Each cluster's ZooKeeper path is this base plus its short id, or the short id alone when unset.
   */
  @JsonProperty
  private String zkBasePath;

  /**
   * "s3", "hdfs", "local", "google" or "azure"; any other value gives a spec without deep storage.
   */
  @JsonProperty
  private String deepStorageType = "local";

  /**
   * Each cluster's deep storage is under this path, in a directory named after its short id.
   */
  @JsonProperty
  private String deepStoragePath = "/mnt/var/druid/deep-storage";

  /**
   * The access key (S3) or storage account (Azure).
   */
  @JsonProperty
  private String deepStorageUser;

  /**
   * The secret key (S3), JSON key (Google) or account key (Azure).
   */
  @JsonProperty
  private String deepStoragePassword;

  @JsonProperty
  private Boolean deepStorageUseAzureCredentialsChain;

  @JsonProperty
  private Integer coordinatorJvmHeapMb = COORDINATOR_JVM_HEAP_MB;

  @JsonProperty
  private Integer overlordJvmHeapMb = OVERLORD_JVM_HEAP_MB;

  @JsonProperty
  private Integer brokerJvmHeapMb = BROKER_JVM_HEAP_MB;

  @JsonProperty
  private Integer routerJvmHeapMb = ROUTER_JVM_HEAP_MB;

  @JsonProperty
  private Integer historicalJvmHeapMb = HISTORICAL_JVM_HEAP_MB;

  @JsonProperty
  private Integer middleManagerJvmHeapMb = 128;

  @JsonProperty
  private Integer processingThreads = PROCESSING_THREADS;

  @JsonProperty
  private Long processingBufferBytes = PROCESSING_BUFFER_BYTES;

  @JsonProperty
  private Long cacheSizeBytes = CACHE_SIZE_BYTES;

  /**
   * The value of druid.segmentCache.locations.
   */
  @JsonProperty
  private String segmentCacheLocations =
      "[{\"path\":\"/mnt/var/druid/segment-cache\",\"maxSize\":" + SEGMENT_CACHE_SIZE_BYTES + "}]";

  @JsonProperty
  private Long segmentCacheSizeBytes = SEGMENT_CACHE_SIZE_BYTES;

  @JsonProperty
  private Integer workerCapacity = WORKER_CAPACITY;

  /**
   * Custom Druid properties, one "key=value" line each. A block set here replaces the generated
   * block of its service.
   */
  @JsonProperty
  private String commonCustomDruidProperties;

  @JsonProperty
  private String coordinatorCustomDruidProperties;

  @JsonProperty
  private String overlordCustomDruidProperties;

  @JsonProperty
  private String brokerCustomDruidProperties;

  @JsonProperty
  private String routerCustomDruidProperties;

  @JsonProperty
  private String pivotCustomDruidProperties;

  @JsonProperty
  private String historicalCustomDruidProperties;

  @JsonProperty
  private String historicalTier1CustomDruidProperties;

  @JsonProperty
  private String historicalTier2CustomDruidProperties;

  @JsonProperty
  private String historicalTier3CustomDruidProperties;

  @JsonProperty
  private String middleManagerCustomDruidProperties;

  @JsonProperty
  private String middleManagerTier1CustomDruidProperties;

  @JsonProperty
  private String middleManagerTier2CustomDruidProperties;

  @JsonProperty
  private String middleManagerTier3CustomDruidProperties;

  /**
   * Blocks for data tiers beyond the third, keyed by tier number ("4", "5", ...).
   */
  @JsonProperty
  private Map<String, String> additionalDataTierHistoricalRuntimeProperties;

  @JsonProperty
  private Map<String, String> additionalDataTierMiddleManagerRuntimeProperties;

  /**
   * Extension name to tarball location.
   */
  @JsonProperty
  private Map<String, String> userExtensions;

  @JsonProperty
  private List<UserFile> customFiles;

  public Integer getMetadataStoragePort()
  {
    if (metadataStoragePort != null) {
      return metadataStoragePort;
    }
    return "postgresql".equalsIgnoreCase(metadataStorageType) ? POSTGRESQL_DEFAULT_PORT : MYSQL_DEFAULT_PORT;
  }

  @Override
  public String toString()
  {
    // Passwords and the client key are masked whether or not they are set.
    return new ToStringBuilder(this)
        .append("implyVersion", implyVersion)
        .append("implyVersionFull", implyVersionFull)
        .append("customImplyVersions", customImplyVersions)
        .append("metadataStorageType", metadataStorageType)
        .append("metadataStorageHost", metadataStorageHost)
        .append("metadataStoragePort", metadataStoragePort)
        .append("metadataStorageSchema", metadataStorageSchema)
        .append("metadataStorageUser", metadataStorageUser)
        .append("metadataStoragePassword", "*****************")
        .append("metadataStorageTlsCert", metadataStorageTlsCert)
        .append("metadataStorageClientCert", metadataStorageClientCert)
        .append("metadataStorageClientKey", "*****************")
        .append("zkHosts", zkHosts)
        .append("zkBasePath", zkBasePath)
        .append("deepStorageType", deepStorageType)
        .append("deepStoragePath", deepStoragePath)
        .append("deepStorageUser", deepStorageUser)
        .append("deepStoragePassword", "*****************")
        .append("deepStorageUseAzureCredentialsChain", deepStorageUseAzureCredentialsChain)
        .append("coordinatorJvmHeapMb", coordinatorJvmHeapMb)
        .append("overlordJvmHeapMb", overlordJvmHeapMb)
        .append("brokerJvmHeapMb", brokerJvmHeapMb)
        .append("routerJvmHeapMb", routerJvmHeapMb)
        .append("historicalJvmHeapMb", historicalJvmHeapMb)
        .append("middleManagerJvmHeapMb", middleManagerJvmHeapMb)
        .append("processingThreads", processingThreads)
        .append("processingBufferBytes", processingBufferBytes)
        .append("cacheSizeBytes", cacheSizeBytes)
        .append("segmentCacheLocations", segmentCacheLocations)
        .append("segmentCacheSizeBytes", segmentCacheSizeBytes)
        .append("workerCapacity", workerCapacity)
        .append("userExtensions", userExtensions)
        .append("customFiles", customFiles)
        .toString();
  }
}
