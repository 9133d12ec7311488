/*
 * Models a cluster record for on-prem deployments; Jackson reads and writes it as JSON and leaves
 * null fields out. Jackson builds it through the annotated constructor, which forwards to the full
 * package-private constructor and, from there, to Cluster. The nested Builder makes copies,
 * merges, filtered copies and billing copies: the static builder() creates an empty one, Cluster's
 * helpers work on it, and build() constructs a new OnPremCluster. Validation adds a ZooKeeper
 * requirement and, outside Kubernetes mode, checks the custom Druid properties. Info records for
 * these clusters come from OnPremInfo's builder.
 */
package io.imply.cloud.onprem.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.Toolbox;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.Mapbox;
import io.imply.cloud.model.OtelCollector;
import io.imply.cloud.model.Pivot;
import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.zookeeper.ExternalZooKeeper;
import io.imply.cloud.model.zookeeper.ManagedZooKeeper;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.util.ClusterValidationHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremCluster extends Cluster
{
  /**
   * Test-only constructor that passes null for all 40 JSON properties, so every field starts
   * unset.
   */
  @VisibleForTesting
  OnPremCluster()
  {
    this(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null,
         null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
  }

  /**
   * JSON entry point; log retention days, extra Druid properties, user files, S3 location and
   * encryptDataVolumes have no JSON property here and are passed on as null, so JSON input can
   * never set them on this class.
   */
  @JsonCreator
  @VisibleForTesting
  protected OnPremCluster(
      @JsonProperty("accountId") String accountId,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("name") String name,
      @JsonProperty("implyVersion") String implyVersion,
      @JsonProperty("masterInstanceType") String masterInstanceType,
      @JsonProperty("queryInstanceType") String queryInstanceType,
      @JsonProperty("dataInstanceType") String dataInstanceType,
      @JsonProperty("masterInstanceCount") Integer masterInstanceCount,
      @JsonProperty("queryInstanceCount") Integer queryInstanceCount,
      @JsonProperty("dataInstanceCount") Integer dataInstanceCount,
      @JsonProperty("version") Integer version,
      @JsonProperty("metadataStorage") MetadataStorage metadataStorage,
      @JsonProperty("customDruidProperties") Map<String, String> customDruidProperties,
      @JsonProperty("clusterNumber") Integer clusterNumber,
      @JsonProperty("created") DateTime created,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("userId") String userId,
      @JsonProperty("createdBy") String createdBy,
      @JsonProperty("modifiedBy") String modifiedBy,
      @JsonProperty("comments") String comments,
      @JsonProperty("configServerKey") String configServerKey,
      @JsonProperty("implyBundleId") String implyBundleId,
      @JsonProperty("implyVersionFull") ImplyVersion implyVersionFull,
      @JsonProperty("userExtensions") Map<String, String> userExtensions,
      @JsonProperty("extensionLoadList") List<String> extensionLoadList,
      @JsonProperty("security") SecurityConfiguration securityConfiguration,
      @JsonProperty("customFiles") List<UserFile> customFiles,
      @JsonProperty("deepStorage") DeepStorage deepStorage,
      @JsonProperty("dataInstanceTiers") Map<Integer, InstanceTier> dataInstanceTiers,
      @JsonProperty("featureFlags") List<String> featureFlags,
      @JsonProperty("userTags") Map<String, String> userTags,
      @JsonProperty("zooKeeper") ZooKeeper zooKeeper,
      @JsonProperty("metadata") Map<String, Object> metadata,
      @JsonProperty("useTls") Boolean useTls,
      @JsonProperty("useAuthentication") Boolean useAuthentication,
      @JsonProperty("pivot") Pivot pivot,
      @JsonProperty("deletionProtection") Boolean deletionProtection,
      @JsonProperty("stopProtection") Boolean stopProtection,
      @JsonProperty("mapbox") Mapbox mapbox,
      @JsonProperty("otelCollector") OtelCollector otelCollector
  )
  {
    this(
        accountId,
        clusterId,
        name,
        implyVersion,
        masterInstanceType,
        queryInstanceType,
        dataInstanceType,
        masterInstanceCount,
        queryInstanceCount,
        dataInstanceCount,
        version,
        null,
        metadataStorage,
        null,
        customDruidProperties,
        clusterNumber,
        created,
        lastModified,
        userId,
        createdBy,
        modifiedBy,
        comments,
        configServerKey,
        implyBundleId,
        implyVersionFull,
        userExtensions,
        extensionLoadList,
        securityConfiguration,
        null,
        customFiles,
        null,
        deepStorage,
        null,
        dataInstanceTiers,
        featureFlags,
        userTags,
        zooKeeper,
        metadata,
        useTls,
        useAuthentication,
        pivot,
        deletionProtection,
        stopProtection,
        mapbox,
        otelCollector
    );
  }


  /**
   * Full constructor whose 45 parameters follow the order of Cluster's constructor, and each one
   * is passed through unchanged; both the JSON constructor and Builder.build() reach Cluster
   * through here.
   */
  OnPremCluster(
      String accountId,
      String clusterId,
      String name,
      String implyVersion,
      String masterInstanceType,
      String queryInstanceType,
      String dataInstanceType,
      Integer masterInstanceCount,
      Integer queryInstanceCount,
      Integer dataInstanceCount,
      Integer version,
      Integer logRetentionDays,
      MetadataStorage metadataStorage,
      Map<String, Object> extraDruidProperties,
      Map<String, String> customDruidProperties,
      Integer clusterNumber,
      DateTime created,
      DateTime lastModified,
      String userId,
      String createdBy,
      String modifiedBy,
      String comments,
      String configServerKey,
      String implyBundleId,
      ImplyVersion implyVersionFull,
      Map<String, String> userExtensions,
      List<String> extensionLoadList,
      SecurityConfiguration securityConfiguration,
      List<String> userFiles,
      List<UserFile> customFiles,
      String s3Location,
      DeepStorage deepStorage,
      Boolean encryptDataVolumes,
      Map<Integer, InstanceTier> dataInstanceTiers,
      List<String> featureFlags,
      Map<String, String> userTags,
      ZooKeeper zooKeeper,
      Map<String, Object> metadata,
      Boolean useTls,
      Boolean useAuthentication,
      Pivot pivot,
      Boolean deletionProtection,
      Boolean stopProtection,
      Mapbox mapbox,
      OtelCollector otelCollector
  )
  {
    super(
        accountId,
        clusterId,
        name,
        implyVersion,
        masterInstanceType,
        queryInstanceType,
        dataInstanceType,
        masterInstanceCount,
        queryInstanceCount,
        dataInstanceCount,
        version,
        logRetentionDays,
        metadataStorage,
        extraDruidProperties,
        customDruidProperties,
        clusterNumber,
        created,
        lastModified,
        userId,
        createdBy,
        modifiedBy,
        comments,
        configServerKey,
        implyBundleId,
        implyVersionFull,
        userExtensions,
        extensionLoadList,
        securityConfiguration,
        userFiles,
        customFiles,
        s3Location,
        deepStorage,
        encryptDataVolumes,
        dataInstanceTiers,
        featureFlags,
        userTags,
        zooKeeper,
        metadata,
        useTls,
        useAuthentication,
        pivot,
        deletionProtection,
        stopProtection,
        mapbox,
        otelCollector
    );
  }

  /**
   * Serialized as "isSecure". It returns null while the cluster id or Imply version is missing;
   * otherwise it returns the useTls flag, with an unset flag read as false. Example: id and
   * version set, useTls null gives false; useTls true gives true.
   */
  @JsonProperty("isSecure")
  public Boolean isSecure()
  {
    if (null == getClusterId() || null == getImplyVersion()) {
      // Without a cluster id and version this cannot be determined.
      return null;
    }
    return isUseTls() != null ? isUseTls() : false;
  }

  /**
   * On-prem clusters report log view support unconditionally.
   */
  @Override
  public boolean isLogviewSupported()
  {
    return true;
  }

  /**
   * Errors are collected in results rather than thrown, and the parent's checks run first so their
   * violations come before the on-prem ones.
   */
  @Override
  protected void validateInternal(
      List<ImplyConstraintViolation> results,
      Account account,
      Toolbox toolbox,
      boolean skipClusterId
  )
  {
    super.validateInternal(results, account, toolbox, skipClusterId);

    // Validate ZooKeeper.
    if (getZooKeeper() == null) {
      // A missing ZooKeeper setting is an error here, even though the constructors accept null.
      results.add(ImplyConstraintViolation.error("zooKeeper", "[zooKeeper] required"));
    }

    ApplicationConfig appConfig = toolbox.getApplicationConfig();

    // In Kubernetes mode the custom Druid properties get no check at this level.
    if (!appConfig.isKubernetesMode()) {
      results.addAll(ClusterValidationHelper.validateCustomDruidProperties(getCustomDruidProperties()));
    }
  }

  protected Set<String> getSupportedCustomSchemes()
  {
    return ImmutableSet.of(
        String.format("%s:///", "manager"),
        "http://",
        "https://");
  }

  /**
   * Info records for these clusters are built by OnPremInfo's builder, so they carry OnPremInfo's
   * type.
   */
  @Override
  public Info.Builder getInfoBuilder()
  {
    return OnPremInfo.builder();
  }

  /**
   * Custom Druid properties are printed through maskSensitiveProperties, so sensitive values in
   * the result are masked; every other field is printed as its getter returns it.
   */
  @Override
  public String toString()
  {
    // Sensitive property values are masked
    Map<String, String> maskedProps = maskSensitiveProperties(getCustomDruidProperties());

    return new ToStringBuilder(this)
        .append("accountId", getAccountId())
        .append("clusterId", getClusterId())
        .append("name", getName())
        .append("implyVersion", getImplyVersion())
        .append("masterInstanceType", getMasterInstanceType())
        .append("queryInstanceType", getQueryInstanceType())
        .append("masterInstanceCount", getMasterInstanceCount())
        .append("queryInstanceCount", getQueryInstanceCount())
        .append("version", getVersion())
        .append("logRetentionDays", getLogRetentionDays())
        .append("metadataStorage", getMetadataStorage())
        .append("customDruidProperties", maskedProps)
        .append("clusterNumber", getClusterNumber())
        .append("created", getCreated())
        .append("lastModified", getLastModified())
        .append("createdBy", getCreatedBy())
        .append("modifiedBy", getModifiedBy())
        .append("comments", getComments())
        .append("configServerKey", getConfigServerKey())
        .append("implyVersionFull", getImplyVersionFull())
        .append("userExtensions", getUserExtensions())
        .append("extensionLoadList", getExtensionLoadList())
        .append("securityConfiguration", getSecurityConfiguration())
        .append("customFiles", getCustomFiles())
        .append("deepStorage", getDeepStorage())
        .append("encryptDataVolumes", isEncryptDataVolumes())
        .append("dataInstanceTiers", getDataInstanceTiers())
        .append("featureFlags", getFeatureFlags())
        .append("userTags", getUserTags())
        .append("zooKeeper", getZooKeeper())
        .append("metadata", getMetadata())
        .append("useTls", isUseTls())
        .append("useAuthentication", isUseAuthentication())
        .toString();
  }


  // Cloner stuff

  @Override
  public OnPremCluster.Builder<?, ?> cloner()
  {
    // Starts from an empty on-prem builder loaded with this cluster; the cast narrows the parent's
    // builder return type so callers get OnPremCluster.Builder methods.
    return (OnPremCluster.Builder<?, ?>) builder().withCluster(this);
  }

  /**
   * Cluster's mergeDiff works on a fresh on-prem builder, passing diff and validate through, and
   * building here makes the result an OnPremCluster.
   */
  public Cluster mergeDiff(Cluster diff, boolean validate)
  {
    OnPremCluster.Builder<?, ?> builder = builder();
    super.mergeDiff(builder, diff, validate);
    return builder.build();
  }

  /**
   * Same pattern as mergeDiff: the parent works with this builder against other, and build()
   * yields an OnPremCluster.
   */
  @Override
  public Cluster filterNonNullFields(Cluster other)
  {
    OnPremCluster.Builder<?, ?> builder = builder();
    super.filterNonNullFields(builder, other);
    return builder.build();
  }

  /**
   * The parent reduces the cluster for billing into an on-prem builder, so the simplified copy is
   * still an OnPremCluster.
   */
  public Cluster simplifiedForBilling()
  {
    OnPremCluster.Builder<?, ?> builder = builder();
    super.simplifiedForBilling(builder);
    return builder.build();
  }

  /**
   * Only an ExternalZooKeeper has host names to return. A null or managed ZooKeeper throws
   * UnsupportedOperationException, and any other ZooKeeper subtype throws ISE naming its class, so
   * callers must first make sure the setting is external.
   */
  public String getZkServerHosts()
  {
    ZooKeeper zooKeeper = getZooKeeper();
    if (zooKeeper == null || zooKeeper instanceof ManagedZooKeeper) {
      throw new UnsupportedOperationException();
    }

    if (zooKeeper instanceof ExternalZooKeeper) {
      return ((ExternalZooKeeper) zooKeeper).getHosts();
    } else {
      throw new ISE("Unsupported ZooKeeper configuration [%s]", zooKeeper.getClass().getSimpleName());
    }
  }

  /**
   * Delegates to the parent unchanged; on-prem adds no extra fields to the emptiness check.
   */
  @Override
  public boolean isEmpty()
  {
    return super.isEmpty();
  }

  /**
   * Returns a new builder with wildcard type arguments; the mergeDiff, filterNonNullFields,
   * simplifiedForBilling and cloner methods here all start from it.
   */
  public static OnPremCluster.Builder<?, ?> builder()
  {
    return new OnPremCluster.Builder<>();
  }


  /**
   * Self-typed builder: B is the concrete builder type, so each override calls the parent and then
   * returns getSubclass(), which keeps chained calls on the subclass type.
   */
  public static class Builder<B extends Builder<B, C>, C extends OnPremCluster> extends Cluster.Builder<B, C>
  {
    protected Builder()
    {
    }

    @Override
    public B withCluster(Cluster that, boolean noDefaults)
    {
      super.withCluster(that, noDefaults);
      return getSubclass();
    }

    @Override
    public B withoutNonUpdatableFields()
    {
      super.withoutNonUpdatableFields();
      return getSubclass();
    }

    /**
     * When creation-only defaults are requested, it fills useTls and useAuthentication from the
     * config if they are unset. In Kubernetes mode it also defaults pivot to a PROXIED Pivot with
     * null remaining arguments. Values that are already set are kept, and these on-prem defaults
     * are applied before the parent's defaults run.
     */
    @Override
    public B withDefaultsForUnset(
        ApplicationConfig config,
        boolean isCreationOnlyDefaults,
        InstanceTypeHelper instanceTypeHelper
    )
    {
      if (isCreationOnlyDefaults) {
        if (useTls == null) {
          useTls = config.useTls();
        }

        if (useAuthentication == null) {
          useAuthentication = config.useAuthentication();
        }

        if (pivot == null && config.isKubernetesMode()) {
          // In kubernetes mode, use the proxied pivot by default.
          pivot = new Pivot(Pivot.Type.PROXIED, null, null, null);
        }
      }

      super.withDefaultsForUnset(config, isCreationOnlyDefaults, instanceTypeHelper);
      return getSubclass();
    }

    /**
     * Passes null for dataInstanceType, dataInstanceCount, extraDruidProperties, userId, userFiles
     * and s3Location, so those values never survive a copy, merge or build through this builder
     * even if the builder holds them; the cast to C is unchecked.
     */
    @Override
    public C build()
    {
      //noinspection unchecked
      return (C) new OnPremCluster(
          accountId,
          clusterId,
          name,
          implyVersion,
          masterInstanceType,
          queryInstanceType,
          null,
          masterInstanceCount,
          queryInstanceCount,
          null,
          version,
          logRetentionDays,
          metadataStorage,
          null,
          customDruidProperties,
          clusterNumber,
          created,
          lastModified,
          null,
          createdBy,
          modifiedBy,
          comments,
          configServerKey,
          implyBundleId,
          implyVersionFull,
          userExtensions,
          extensionLoadList,
          securityConfiguration,
          null,
          customFiles,
          null,
          deepStorage,
          encryptDataVolumes,
          dataInstanceTiers,
          featureFlags,
          userTags,
          zooKeeper,
          metadata,
          useTls,
          useAuthentication,
          pivot,
          deletionProtection,
          stopProtection,
          mapbox,
          otelCollector
      );
    }
  }
}
