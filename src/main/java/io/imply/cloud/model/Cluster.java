/*
 * Models one cluster's settings as a Jackson-serialized object whose fields are all final, and
 * provides the rules and tools around it. The constructor folds legacy JSON inputs
 * (extraDruidProperties, userId, userFiles, s3Location, dataInstanceType/Count) into their current
 * fields, so every other method reads only the current ones. validate runs validateInternal, which
 * appends violations to a shared list and checks nested objects through their own validate
 * methods. The generic Builder copies or merges clusters through withCluster, and build goes back
 * through the same constructor. mergeDiff, filterNonNullFields and diff produce update deltas and
 * change reports, with null and blank values normalized so they compare alike.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.Toolbox;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.exception.ImplyViolationException;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.druid.S3DeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.util.DiffUtils;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.PropertiesHelper;
import io.imply.cloud.util.ToStringBuilder;
import io.imply.cloud.util.YAML;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.Diffable;
import org.apache.commons.lang3.builder.ToStringStyle;
import org.joda.time.DateTime;

/**
 * A model representing a specific cluster.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public class Cluster implements Diffable<Cluster>
{
  /**
   * Together with clusterId this forms key(), and validation requires it to be non-empty. It is
   * left untouched by withoutNonUpdatableFields but cleared by withInfoOnlyFieldsRemoved.
   */
  private final String accountId;
  private final String clusterId;
  private final String name;
  private final String implyVersion;
  private final String masterInstanceType;
  private final String queryInstanceType;
  private final Integer masterInstanceCount;
  private final Integer queryInstanceCount;
  private final Integer version;
  private final Integer logRetentionDays;
  /**
   * Required by validateInternal, which reports a violation when it is null. Builder.withCluster
   * merges it with MetadataStorage.merge in merge mode and replaces it otherwise.
   */
  private final MetadataStorage metadataStorage;
  /**
   * @deprecated use customDruidProperties instead
   */
  @Deprecated
  private final Map<String, Object> extraDruidProperties;
  /**
   * Maps a service key to that service's properties text (YAML for the pivot key). The constructor
   * always derives it from the legacy extraDruidProperties when it is not given, so it is null
   * only when both inputs are null.
   */
  private final Map<String, String> customDruidProperties;
  private final Integer clusterNumber;
  private final DateTime created;
  private final DateTime lastModified;
  private final String configServerKey;
  private final String createdBy;
  private final String modifiedBy;
  private final String comments;
  /**
   * @deprecated use implyVersionFull instead
   */
  @Deprecated
  private final String implyBundleId;
  /**
   * Preferred over the plain implyVersion string by getImplyBundleId,
   * lookupComparableImplyVersion, feature-flag and pivot validation. Deep-storage validation
   * instead builds a version from the implyVersion string.
   */
  private final ImplyVersion implyVersionFull;
  private final Map<String, String> userExtensions;
  private final List<String> extensionLoadList;
  private final SecurityConfiguration securityConfiguration;
  private final List<UserFile> customFiles;
  private final DeepStorage deepStorage;
  private final Boolean encryptDataVolumes;
  /**
   * Tier number to tier definition. validateInternal requires the keys to be exactly 1..n, and the
   * constructor applies InstanceTier.withDefaultsForUnset to every value.
   */
  private final Map<Integer, InstanceTier> dataInstanceTiers;
  private final List<String> featureFlags;
  private final ZooKeeper zooKeeper;
  private final Map<String, String> userTags;
  /**
   * Free-form map that the constructor stores without copying. diffBuilder compares it with null
   * and empty treated alike.
   */
  private final Map<String, Object> metadata;
  private final Boolean useTls;
  private final Boolean useAuthentication;
  private final Boolean deletionProtection;
  private final Boolean stopProtection;
  private final Pivot pivot;
  private final Mapbox mapbox;
  private final OtelCollector otelCollector;

  /**
   * Create an Cluster object.
   */
  @SuppressWarnings("unchecked")
  @JsonCreator
  public Cluster(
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
      @JsonProperty("logRetentionDays") Integer logRetentionDays,
      @JsonProperty("metadataStorage") MetadataStorage metadataStorage,
      @JsonProperty("extraDruidProperties") Map<String, Object> extraDruidProperties,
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
      @JsonProperty("userFiles") List<String> userFiles,
      @JsonProperty("customFiles") List<UserFile> customFiles,
      @JsonProperty("s3Location") String s3Location,
      @JsonProperty("deepStorage") DeepStorage deepStorage,
      @JsonProperty("encryptDataVolumes") Boolean encryptDataVolumes,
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
    this.accountId = accountId;
    this.clusterId = clusterId;
    this.name = name;
    this.implyVersion = implyVersion;
    this.masterInstanceType = masterInstanceType;
    this.queryInstanceType = queryInstanceType;
    this.masterInstanceCount = masterInstanceCount;
    this.queryInstanceCount = queryInstanceCount;
    this.version = version;
    this.logRetentionDays = logRetentionDays;
    this.metadataStorage = metadataStorage;
    // If customDruidProperties is present, any extraDruidProperties value in the same payload is
    // discarded, and the legacy form is rebuilt from customDruidProperties. Each value is
    // converted by PropertiesHelper into a nested map, so the two fields always describe the same
    // settings.
    this.extraDruidProperties =
        customDruidProperties != null
        ? convertCustomDruidPropertiesToExtraDruidProperties(customDruidProperties)
        : extraDruidProperties;
    // Copied so later changes to the caller's map do not leak in. If only the legacy map is given,
    // it is turned back into per-service properties text. If both are null, the result is null.
    this.customDruidProperties = customDruidProperties != null
                                 ? new HashMap<>(customDruidProperties)
                                 : convertExtraDruidPropertiesToCustomDruidProperties(extraDruidProperties);
    this.clusterNumber = clusterNumber;
    this.created = created;
    this.lastModified = lastModified;
    this.createdBy = createdBy;
    // Legacy payloads carry the editor as userId. getUserIdLegacy writes modifiedBy back out under
    // that name, so a round trip keeps the value.
    this.modifiedBy = modifiedBy != null ? modifiedBy : userId;
    this.comments = comments;
    this.configServerKey = configServerKey;
    this.implyBundleId = implyBundleId;
    this.implyVersionFull = implyVersionFull;
    this.userExtensions = userExtensions;
    this.extensionLoadList = extensionLoadList != null ? new ArrayList<>(extensionLoadList) : null;
    this.securityConfiguration = securityConfiguration;
    // customFiles wins when both forms are present. Otherwise each legacy path string is wrapped
    // by UserFile's single-argument constructor, and the list stays null when neither is given.
    this.customFiles =
        customFiles != null
        ? new ArrayList<>(customFiles)
        : userFiles == null
          ? null
          : userFiles.stream().map(UserFile::new).collect(Collectors.toList());
    // A legacy s3Location becomes an S3DeepStorage holding only that location, with the other
    // three arguments null. An explicit deepStorage always takes precedence.
    this.deepStorage =
        deepStorage != null
        ? deepStorage
        : s3Location != null
          ? new S3DeepStorage(s3Location, null, null, null)
          : null;
    this.encryptDataVolumes = encryptDataVolumes;
    // Explicit tiers are rebuilt with defaults filled in. The legacy path needs both
    // dataInstanceType and dataInstanceCount and creates a single immutable tier keyed 1 named
    // _default_tier with the default priority. If only one of the two is given, tiers stay null
    // and validation later reports them as empty.
    this.dataInstanceTiers =
        dataInstanceTiers != null ?
        dataInstanceTiers.entrySet()
                         .stream()
                         .collect(Collectors.toMap(Map.Entry::getKey, x -> x.getValue().withDefaultsForUnset())) :
        dataInstanceType != null && dataInstanceCount != null ?
        ImmutableMap.of(
            1,
            new InstanceTier(
                "_default_tier",
                dataInstanceType,
                dataInstanceCount,
                Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT
            )
        ) : null;
    // Lists and maps that the builder also mutates are copied here so the stored object does not
    // share them with callers.
    this.featureFlags = featureFlags != null ? new ArrayList<>(featureFlags) : null;
    this.userTags = userTags != null ? new HashMap<>(userTags) : null;
    this.zooKeeper = zooKeeper;
    this.metadata = metadata;
    this.useTls = useTls;
    this.useAuthentication = useAuthentication;
    this.pivot = pivot;
    this.mapbox = mapbox;
    this.deletionProtection = deletionProtection;
    this.stopProtection = stopProtection;
    this.otelCollector = otelCollector;
  }

  /**
   * Uniquely identifies this cluster by account and cluster id.
   *
   * @return cluster identifier
   */
  public String key()
  {
    // For example, accountId a1 and clusterId c9 give a1/c9. If either part is null the key is
    // null rather than containing the text null.
    return accountId != null && clusterId != null ? String.format("%s/%s", accountId, clusterId) : null;
  }

  /**
   * Returns the accountId for this cluster.
   *
   * @return accountId
   */
  @JsonProperty
  public String getAccountId()
  {
    return accountId;
  }

  /**
   * Returns the cluster Id for this cluster.
   *
   * @return cluster id
   */
  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  /**
   * Returns the name for this cluster.
   *
   * @return name
   */
  @JsonProperty
  public String getName()
  {
    return name;
  }

  /**
   * Returns the Imply's installed version for this cluster.
   *
   * @return version
   */
  @JsonProperty
  public String getImplyVersion()
  {
    return implyVersion;
  }

  /**
   * Returns the instance type for the master nodes in the cluster.
   *
   * @return instance type
   */
  @JsonProperty
  public String getMasterInstanceType()
  {
    return masterInstanceType;
  }

  /**
   * Returns the instance type for the query nodes in the cluster.
   *
   * @return instance type
   */
  @JsonProperty
  public String getQueryInstanceType()
  {
    return queryInstanceType;
  }

  /**
   * Returns the number of master nodes in the cluster.
   *
   * @return instance count
   */
  @JsonProperty
  public Integer getMasterInstanceCount()
  {
    return masterInstanceCount;
  }

  /**
   * Returns the number of query nodes in the cluster.
   *
   * @return instance count
   */
  @JsonProperty
  public Integer getQueryInstanceCount()
  {
    return queryInstanceCount;
  }

  /**
   * Returns the cluster version.
   *
   * @return version
   */
  @JsonProperty
  public Integer getVersion()
  {
    return version;
  }

  /**
   * Returns the number of retention days for cluster log files. Log files older than this
   * should be removed.
   *
   * @return retention days
   */
  @JsonProperty
  public Integer getLogRetentionDays()
  {
    return logRetentionDays;
  }

  /**
   * Returns metadata storage settings
   *
   * @return metadata storage config
   */
  @JsonProperty
  public MetadataStorage getMetadataStorage()
  {
    return metadataStorage;
  }

  /**
   * The base class reports no log viewer support; the method is public and non-final, so a
   * subclass can return true.
   */
  public boolean isLogviewSupported()
  {
    return false;
  }

  /**
   * Returns a string representation of the Java properties to include in the Druid configuration.
   *
   * This method will convert the properties defined in extraDruidProperties if needed.
   *
   * @return Java .properties file format
   */
  @JsonProperty
  public Map<String, String> getCustomDruidProperties()
  {
    // Returns the stored map itself, not a copy. The legacy branch converts on every call.
    if (customDruidProperties != null) {
      return customDruidProperties;
    } else if (extraDruidProperties != null) {
      return convertExtraDruidPropertiesToCustomDruidProperties(extraDruidProperties);
    } else {
      return null;
    }
  }

  /**
   * Returns the cluster number for this cluster. Cluster number is unique to
   * each cluster for the account.
   *
   * @return cluster number
   */
  @JsonProperty
  public Integer getClusterNumber()
  {
    return clusterNumber;
  }

  /**
   * Returns when this cluster was created.
   *
   * @return creation time
   */
  @JsonProperty
  public DateTime getCreated()
  {
    return created;
  }

  /**
   * Returns when this cluster was last modified.
   *
   * @return last modification time
   */
  @JsonProperty
  public DateTime getLastModified()
  {
    return lastModified;
  }

  @Deprecated
  @JsonProperty("userId")
  public String getUserIdLegacy()
  {
    // Serialized under the legacy JSON name userId and always equal to modifiedBy, which mirrors
    // the constructor's userId fallback.
    return getModifiedBy();
  }

  @JsonProperty
  public String getCreatedBy()
  {
    return createdBy;
  }

  @JsonProperty
  public String getModifiedBy()
  {
    return modifiedBy;
  }

  @JsonProperty
  public String getComments()
  {
    return comments;
  }

  @JsonProperty
  public String getConfigServerKey()
  {
    return configServerKey;
  }

  @Deprecated
  @JsonProperty
  public String getImplyBundleId()
  {
    // The bundle id inside implyVersionFull takes precedence, and the separately stored legacy
    // implyBundleId is only a fallback.
    return implyVersionFull != null ? implyVersionFull.getBundleId() : implyBundleId;
  }

  @JsonProperty
  public ImplyVersion getImplyVersionFull()
  {
    return implyVersionFull;
  }

  @JsonProperty
  public Map<String, String> getUserExtensions()
  {
    return userExtensions;
  }

  @JsonProperty
  public List<String> getExtensionLoadList()
  {
    return extensionLoadList;
  }

  @JsonProperty("security")
  public SecurityConfiguration getSecurityConfiguration()
  {
    return securityConfiguration;
  }

  @Deprecated
  @JsonProperty
  public List<String> getUserFiles()
  {
    // Legacy view: only each custom file's path, in the same order, is exposed. All other UserFile
    // data is dropped from this property.
    return customFiles == null ? null : customFiles.stream().map(UserFile::getPath).collect(Collectors.toList());
  }

  @JsonProperty
  public List<UserFile> getCustomFiles()
  {
    return customFiles;
  }

  @JsonProperty
  public DeepStorage getDeepStorage()
  {
    return deepStorage;
  }

  @JsonProperty
  public Boolean isEncryptDataVolumes()
  {
    return encryptDataVolumes;
  }

  @JsonProperty
  public Map<Integer, InstanceTier> getDataInstanceTiers()
  {
    return dataInstanceTiers;
  }

  @JsonProperty
  public List<String> getFeatureFlags()
  {
    return featureFlags;
  }

  @JsonProperty
  public Map<String, String> getUserTags()
  {
    return userTags;
  }

  @JsonProperty
  public ZooKeeper getZooKeeper()
  {
    return zooKeeper;
  }

  @JsonProperty
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  @JsonProperty
  public Boolean isUseTls()
  {
    return useTls;
  }

  @JsonProperty
  public Boolean isUseAuthentication()
  {
    return useAuthentication;
  }

  @JsonProperty
  public Pivot getPivot()
  {
    return pivot;
  }

  @JsonProperty
  public Mapbox getMapbox()
  {
    return mapbox;
  }

  @JsonProperty
  public Boolean isDeletionProtection()
  {
    return deletionProtection;
  }

  @JsonProperty
  public Boolean isStopProtection()
  {
    return stopProtection;
  }

  public String getLogGroupName()
  {
    // The clusterId is put after a fixed prefix; a null clusterId is formatted as the text null.
    return String.format("imply-cloud-%s", clusterId);
  }

  @JsonProperty
  public OtelCollector getOtelCollector()
  {
    return otelCollector;
  }

  /**
   * Validates the cluster, and if invalid, throws ImplyViolationException.
   *
   * @param account              account
   * @param toolbox              toolbox
   * @param skipClusterId        when true, cluster ID is omitted from validation. primarily this is used
   *                             because some callers want to specify a cluster ID (e.g. create, update)
   *                             but other callers do not (e.g. clone).
   */
  public final List<ImplyConstraintViolation> validate(
      final Account account,
      final Toolbox toolbox,
      final boolean skipClusterId
  )
  {
    // Throwing mode: any violation with ERROR severity ends in an ImplyViolationException, and the
    // list is returned only when there are none.
    return validate(account, toolbox, skipClusterId, true);
  }

  /**
   * Validates the cluster and returns any violations non-exceptionally.
   *
   * @param account              account
   * @param toolbox              toolbox
   * @param skipClusterId        when true, cluster ID is omitted from validation. primarily this is used because
   *                             some callers want to specify a cluster ID (e.g. create, update) but other callers
   *                             do not (e.g. clone).
   * @param throwExceptions      whether to throw exceptions for any validation failures
   * @return                     list of constraint violations
   */
  public final List<ImplyConstraintViolation> validate(
      final Account account,
      final Toolbox toolbox,
      final boolean skipClusterId,
      final boolean throwExceptions
  )
  {
    // A new list is passed to validateInternal, so each call starts with no violations and
    // subclass checks can simply append.
    List<ImplyConstraintViolation> results = new ArrayList<>();

    validateInternal(results, account, toolbox, skipClusterId);

    // Only ERROR-severity entries go into the exception. Warnings and other severities are
    // returned but never cause a throw.
    final Set<ImplyConstraintViolation> constraintViolations =
        results.stream()
               .filter(v -> ImplyConstraintViolation.Severity.ERROR.equals(v.getSeverity()))
               .collect(Collectors.toSet());

    // When throwExceptions is false, the full list including errors is returned, and the caller
    // must inspect severities itself.
    if (throwExceptions && CollectionUtils.isNotEmpty(constraintViolations)) {
      throw new ImplyViolationException(constraintViolations);
    }

    return results;
  }

  /**
   * Appends every problem it finds instead of stopping at the first, so one call reports all
   * issues. Subclasses that override it can call this version and add their own checks to the same
   * list.
   */
  protected void validateInternal(
      List<ImplyConstraintViolation> results,
      Account account,
      Toolbox toolbox, boolean skipClusterId
  )
  {
    // Known supported versions
    final List<String> supportedImplyVersions = toolbox.getImplyVersionHelper()
                                                       .getSupportedImplyVersionsIncludingAccountVersions(
                                                           account != null ? account.getAccountId() : null,
                                                           toolbox.getClusterDataManager()
                                                       )
                                                       .stream()
                                                       .map(ImplyVersion::getVersion)
                                                       .collect(Collectors.toList());

    // Each helper call passes this cluster, so the allowed instance types may depend on the
    // cluster's own settings. The three lists are built even when the platform checks below do not
    // run.
    final List<String> supportedMasterInstanceTypes =
        toolbox.getInstanceTypeHelper()
               .getInstanceTypes(this, ImplyNodeType.MASTER)
               .stream()
               .map(InstanceType::getInstanceType)
               .collect(Collectors.toList());

    final List<String> supportedQueryInstanceTypes =
        toolbox.getInstanceTypeHelper()
               .getInstanceTypes(this, ImplyNodeType.QUERY)
               .stream()
               .map(InstanceType::getInstanceType)
               .collect(Collectors.toList());

    final List<String> supportedDataInstanceTypes =
        toolbox.getInstanceTypeHelper()
               .getInstanceTypes(this, ImplyNodeType.DATA)
               .stream()
               .map(InstanceType::getInstanceType)
               .collect(Collectors.toList());

    // An empty string counts as missing, the same as null. clusterId follows the same rule unless
    // skipClusterId is set.
    if (accountId == null || accountId.isEmpty()) {
      results.add(ImplyConstraintViolation.error("accountId", "[accountId] cannot be empty"));
    }

    if (!skipClusterId && (clusterId == null || clusterId.isEmpty())) {
      results.add(ImplyConstraintViolation.error("clusterId", "[clusterId] cannot be empty"));
    }

    if (name == null || name.isEmpty()) {
      results.add(ImplyConstraintViolation.error("name", "[name] cannot be empty"));
    }

    // Only implyVersionFull is required here; the message lists the supported version strings.
    // When it is present, its own validate adds any further violations to the same list.
    if (implyVersionFull == null) {
      results.add(
          ImplyConstraintViolation.error("implyVersion", "[implyVersion] must be one of %s", supportedImplyVersions)
      );
    } else {
      implyVersionFull.validate(results);
    }

    // Instance types, counts and data tiers are checked only on AWS or in Kubernetes mode. On
    // other platforms a cluster without these fields can still pass.
    if (toolbox.getApplicationConfig().isAWS() || toolbox.getApplicationConfig().isKubernetesMode()) {
      if (getMasterInstanceType() == null || !supportedMasterInstanceTypes.contains(getMasterInstanceType())) {
        results.add(
            ImplyConstraintViolation.error(
                "masterInstanceType",
                "[masterInstanceType] must be one of %s",
                supportedMasterInstanceTypes
            )
        );
      }

      if (getQueryInstanceType() == null || !supportedQueryInstanceTypes.contains(getQueryInstanceType())) {
        results.add(
            ImplyConstraintViolation.error(
                "queryInstanceType",
                "[queryInstanceType] must be one of %s",
                supportedQueryInstanceTypes
            )
        );
      }

      // Outside SaaS and IOW modes the master count must be exactly 1 or 3. For example 2 is
      // rejected and null is rejected, while in those two modes no count is checked at all.
      if (!toolbox.getApplicationConfig().isSaaS() &&
          !toolbox.getApplicationConfig().isIOW()  &&
          (getMasterInstanceCount() == null ||
           (!getMasterInstanceCount().equals(1) && !getMasterInstanceCount().equals(3)))) {
        results.add(
            ImplyConstraintViolation.error(
                "masterInstanceCount",
                "[masterInstanceCount] must be either 1 or 3"
            )
        );
      }

      // Query instance count is mandatory
      if (getQueryInstanceCount() == null || (getQueryInstanceCount() < 1 || getQueryInstanceCount() > 100)) {
        // The bounds are inclusive: 1 and 100 pass, 0 and 101 fail, and null fails as well.
        results.add(
            ImplyConstraintViolation.error(
                "queryInstanceCount",
                "[queryInstanceCount] must be between 1 and 100"
            )
        );
      }

      // Data tier fields are mandatory
      if (getDataInstanceTiers() != null && !getDataInstanceTiers().isEmpty()) {

        // Every tier's name is collected, null names included, so that duplicates can be detected
        // below.
        List<String> tierNames =
            getDataInstanceTiers()
                .entrySet()
                .stream()
                .map(x -> x.getValue().getName())
                .collect(Collectors.toList());

        // Duplicate check by size. Names [hot, hot, cold] give a set of 2 against a list of 3,
        // which adds one violation no matter how many repeats there are.
        if (new HashSet<>(tierNames).size() != tierNames.size()) {
          results.add(
              ImplyConstraintViolation.error(
                  "dataInstanceTiers",
                  "Duplicate [name] not allowed in dataInstanceTiers"
              )
          );
        }

        getDataInstanceTiers()
            .forEach((k, v) -> {

              // Zero or negative tier keys are reported once for each such key. This works with
              // the max-equals-size check below.
              if (k < 1) {
                results.add(
                    ImplyConstraintViolation.error(
                        "dataInstanceTiers",
                        "[dataInstanceTiers] key must be greater than 0"
                    )
                );
              }

              // The field name includes the tier key, for example dataInstanceTiers.2, so the
              // client can point at the tier that is wrong.
              if (v.getInstanceType() == null || !supportedDataInstanceTypes.contains(v.getInstanceType())) {
                results.add(
                    ImplyConstraintViolation.error(
                        String.format("dataInstanceTiers.%d", k),
                        "[dataInstanceType] must be one of %s",
                        supportedDataInstanceTypes
                    )
                );
              }

              // The base minimum is 0, so here only null or negative counts fail; for example -1 <
              // 0. Subclasses that raise getMinimumDataInstanceCount tighten this, and the same
              // value appears in the message.
              if (v.getInstanceCount() == null || (v.getInstanceCount() < getMinimumDataInstanceCount())) {
                results.add(
                    ImplyConstraintViolation.error(
                        String.format("dataInstanceTiers.%d", k),
                        String.format(
                            "[dataInstanceCount] must be greater than or equal to %s",
                            getMinimumDataInstanceCount()
                        )
                    )
                );
              }

              if (v.getName() == null || v.getName().isEmpty()) {
                results.add(
                    ImplyConstraintViolation.error(
                        String.format("dataInstanceTiers.%d", k),
                        "[name] cannot be empty in dataInstanceTiers"
                    )
                );
              }

              // Priority is already filled by InstanceTier.withDefaultsForUnset in the
              // constructor, so this only fails if that default is itself null.
              if (v.getPriority() == null) {
                results.add(
                    ImplyConstraintViolation.error(
                        String.format("dataInstanceTiers.%d", k),
                        "[priority] cannot be empty in dataInstanceTiers"
                    )
                );
              }
            });

        // Keys are distinct integers, and the earlier check rejects keys below 1, so max == size
        // means exactly 1..n. Keys {1,2,3} pass (max 3, size 3). {1,3} fail (max 3, size 2). {0,2}
        // pass this test, but key 0 has already been reported.
        if (Collections.max(getDataInstanceTiers().keySet()) != getDataInstanceTiers().size()) {
          results.add(
              ImplyConstraintViolation.error(
                  "dataInstanceTiers",
                  "The keys for dataInstanceTiers must be the set of integers between 1 and the total number of keys"
              )
          );
        }
      } else {
        // Null and empty tier maps are treated the same and give one violation.
        results.add(
            ImplyConstraintViolation.error(
                "dataInstanceTiers",
                "[dataInstanceTiers] cannot be empty"
            )
        );
      }
    }

    // Metadata storage is required on every platform. Its validate receives the refreshable
    // constants so its checks can depend on current settings.
    if (metadataStorage == null) {
      results.add(ImplyConstraintViolation.error("metadataStorage", "[metadataStorage] required"));
    } else {
      getMetadataStorage().validate(results, toolbox.getRefreshableConstants());
    }

    // Three outcomes: missing deep storage is an error. With implyVersion set, the storage class
    // must be among those DeepStorage.getForImplyVersion allows for a version built from that
    // string, and if it is not, the storage's own validate is skipped. With implyVersion null, the
    // version check is skipped and only the storage's own validate runs.
    if (deepStorage == null) {
      results.add(ImplyConstraintViolation.error("deepStorage", "[deepStorage] required"));
    } else if (implyVersion != null && !DeepStorage.getForImplyVersion(
        new ImplyVersion(implyVersion, toolbox.getRefreshableConstants()),
        toolbox.getApplicationConfig(),
        toolbox.getRefreshableConstants()
    ).containsValue(deepStorage.getClass())) {
      results.add(
          ImplyConstraintViolation.error(
              "deepStorage",
              "[deepStorage.type] is not supported by version [%s]",
              implyVersion
          )
      );
    } else {
      deepStorage.validate(results);
    }

    if (userExtensions != null) {
      for (String extensionPath : userExtensions.values()) {
        if (extensionPath != null && !extensionPath.isEmpty()) {
          String lowercasePath = extensionPath.toLowerCase();
          if (getSupportedCustomSchemes().stream().noneMatch(lowercasePath::startsWith)) {
            results.add(ImplyConstraintViolation.error("userExtensions", "[userExtensions] must begin with %s", getSupportedCustomSchemes()));
          } else {
            if (lowercasePath.startsWith("s3://") &&
                !Constants.S3_LOCATION_PATTERN_KEY_REQUIRED.matcher(lowercasePath).matches()) {
              results.add(
                  ImplyConstraintViolation.error(
                      "userExtensions",
                      "S3 path must match regex: %s",
                      Constants.S3_LOCATION_PATTERN_KEY_REQUIRED
                  )
              );
            }
          }

          // Checked with endsWith on the lowercased path, so an upper-case extension also matches
          // a lower-case entry in the supported set.
          if (Constants.SUPPORTED_TARBALL_EXTENSIONS.stream().noneMatch(lowercasePath::endsWith)) {
            results.add(ImplyConstraintViolation.error("userExtensions", "Path must reference a tarball with one of the following extensions: %s", Constants.SUPPORTED_TARBALL_EXTENSIONS));
          }
        }
      }
    }

    // Custom files follow the same scheme and S3 rules as extensions but have no tarball-extension
    // rule and no skip for blank paths.
    if (customFiles != null) {
      for (UserFile userFile : customFiles) {
        String lowercasePath = userFile.getPath().toLowerCase();
        if (getSupportedCustomSchemes().stream().noneMatch(lowercasePath::startsWith)) {
          results.add(ImplyConstraintViolation.error("customFiles", "[customFiles] must begin with %s", getSupportedCustomSchemes()));
        } else {
          if (lowercasePath.startsWith("s3://") &&
              !Constants.S3_LOCATION_PATTERN_KEY_REQUIRED.matcher(lowercasePath).matches()) {
            results.add(
                ImplyConstraintViolation.error(
                    "customFiles",
                    "S3 path must match regex: %s",
                    Constants.S3_LOCATION_PATTERN_KEY_REQUIRED
                )
            );
          }
        }
      }
    }

    /**
     * Validate custom Java properties.
     */
    Map<String, String> customDruidProperties = getCustomDruidProperties();
    // The local variable hides the field and comes from getCustomDruidProperties, so
    // legacy-derived properties are validated too.
    if (customDruidProperties != null) {
      for (Map.Entry<String, String> entry : customDruidProperties.entrySet()) {

        // Only null or empty values are skipped. A value of only whitespace still goes through the
        // checks below.
        if (entry.getValue() == null || entry.getValue().isEmpty()) {
          continue;
        }

        // YAML check
        if (ServiceType.PIVOT.getCustomDruidPropertiesKey().equals(entry.getKey())) {
          try {
            YAML.fromYaml(entry.getValue());
          }
          catch (YAML.YamlException e) {
            results.add(
                ImplyConstraintViolation.error(
                    "customDruidProperties.pivot",
                    "Failed to parse custom Druid properties for [pivot]: Must be valid YAML."
                )
            );
          }
        } else {
          // Pre-parse check, since the Properties loader accepts almost any input
          for (String bit : entry.getValue().split("\\r?\\n")) {
            // Each line that is not empty and not a comment must start with a character other than
            // =, contain =, and have something other than = after it. a.b=5 passes. a.b fails (no
            // =). a.b= fails (nothing after). =5 fails. A line of only spaces is not empty and
            // does not match, so it fails too. Lines starting with # after trimming are allowed.
            if (!bit.isEmpty() && !bit.trim().startsWith("#") && !bit.matches("^[^=].*?=[^=].*$")) {
              results.add(
                  ImplyConstraintViolation.error(
                      String.format("customDruidProperties.%s", entry.getKey()),
                      "Failed to parse custom Druid properties for [%s]: must be in Java properties file format.",
                      entry.getKey()
                  )
              );
              // Stops at the first bad line, so each key gets at most one pre-parse violation. The
              // Properties load below still runs and can add a second violation for the same key.
              break;
            }
          }

          // Regular (pseudo) check using Java properties lib
          try {
            // This catches IOException and IllegalArgumentException from the properties loader. The
            // pre-parse check above is what rejects most malformed text.
            new Properties().load(new ByteArrayInputStream(entry.getValue().getBytes(StandardCharsets.UTF_8)));
          }
          catch (IOException | IllegalArgumentException e) {
            results.add(
                ImplyConstraintViolation.error(
                    String.format("customDruidProperties.%s", entry.getKey()),
                    "Failed to parse custom Druid properties for [%s]: %s",
                    entry.getKey(),
                    e.getMessage()
                )
            );
          }
        }
      }
    }

    // Only checked when flags are present. Each unsupported id adds its own violation. The allowed
    // list depends on implyVersionFull, the platform and the account, while the message shows the
    // plain implyVersion string.
    if (featureFlags != null) {
      final List<String> supportedFeatureFlagIds =
          FeatureFlag.getForImplyVersionAndPlatform(
              implyVersionFull,
              toolbox.getApplicationConfig(),
              account,
              toolbox.getRefreshableConstants()
          ).stream().map(FeatureFlag::getId).collect(Collectors.toList());

      featureFlags.forEach(
          x -> {
            if (!supportedFeatureFlagIds.contains(x)) {
              results.add(
                  ImplyConstraintViolation.error(
                      "featureFlags",
                      "Feature flag [%s] is not supported for Imply version [%s] and platform [%s], valid: %s",
                      x,
                      implyVersion,
                      toolbox.getApplicationConfig().getPlatform().toString(),
                      supportedFeatureFlagIds
                  )
              );
            }
          }
      );
    }

    // Tag length checks
    Map<String, String> userTags = getAllTags(account);
    // Limits apply to the merged tags from getAllTags, so automatic tags count toward the 10. For
    // example, with auto-tagging on and a cluster name set, 7 user tags with other keys merge with
    // creator, contact, team and application into 11 and fail.
    if (userTags != null) {
      if (userTags.size() > 10) {
        results.add(ImplyConstraintViolation.error("userTags", "[userTags] can have a maximum of 10 entries"));
      }

      userTags.keySet().forEach(x -> {
        if (x.length() > 128) {
          results.add(ImplyConstraintViolation.error("userTags", "Keys in [userTags] cannot be longer than 128 characters"));
        }
        // The aws: prefix test is case-sensitive, while the reserved Name test ignores case, so
        // NAME and name are both rejected.
        if (x.startsWith("aws:")) {
          results.add(ImplyConstraintViolation.error("userTags", "Keys in [userTags] cannot start with 'aws:'"));
        }
        if (x.toLowerCase().equals("name")) {
          results.add(ImplyConstraintViolation.error("userTags", "'Name' is a reserved tag and cannot be specified in [userTags]"));
        }
      });

      // Values are limited to 256 characters, twice the 128 allowed for keys, and also may not
      // start with aws:.
      userTags.values().forEach(x -> {
        if (x.length() > 256) {
          results.add(ImplyConstraintViolation.error("userTags", "Values in [userTags] cannot be longer than 256 characters"));
        }
        if (x.startsWith("aws:")) {
          results.add(ImplyConstraintViolation.error("userTags", "Values in [userTags] cannot start with 'aws:'"));
        }
      });
    }

    // Security and ZooKeeper settings are optional; when present, each adds its own violations to
    // the same list.
    if (securityConfiguration != null) {
      securityConfiguration.validate(results);
    }

    if (zooKeeper != null) {
      zooKeeper.validate(results);
    }

    // Validate that if usetls=true && aws && dev mode, error is returned
    if ((useTls != null && useTls)
        && toolbox.isAWS()
        && toolbox.getApplicationConfig().isDevelopmentMode()) {
      // All three conditions must hold: useTls explicitly true, toolbox.isAWS(), and development
      // mode. Null useTls never triggers this.
      results.add(ImplyConstraintViolation.error("useTls", "TLS cannot be used if " +
          "application.platform=aws and application.dev.mode=true (since dev mode pushes configs to S3 instead of using " +
          "the config server, and TLS certificates cannot be generated without knowing the IPs and hostnames of the " +
          "EC2 instances)"));
    }

    // When implyVersionFull is null, the version support check is skipped and only pivot.validate
    // runs. When the type is unsupported, pivot.validate is not run, so only the version error is
    // reported.
    if (pivot != null) {
      if (getImplyVersionFull() != null
          && !Pivot.getForImplyVersion(getImplyVersionFull(), toolbox.getApplicationConfig()).containsValue(pivot.getType())) {
        results.add(ImplyConstraintViolation.error("pivot", "[pivot.type] is not supported by version [%s]", getImplyVersionFull().getVersion()));
      } else {
        pivot.validate(results);
      }
    }

    // Like security and ZooKeeper, the collector is optional and validates itself when present.
    if (otelCollector != null) {
      otelCollector.validate(results);
    }
  }

  /**
   * The URI schemes that are supported for things like extensions and custom files on a given Cluster subclass
   *
   * @return a set of lower-case URI schemes (including "://") that are supported
   */
  protected Set<String> getSupportedCustomSchemes()
  {
    // Entries must be lower case and include ://, because validation lowercases paths before
    // calling startsWith. Subclasses override this to allow other schemes.
    return ImmutableSet.of("s3://", "http://", "https://");
  }

  /**
   * Validates that the cluster is in a state that it is updatable.
   *
   * If no exception is thrown, the cluster is OK to update.
   *
   * @param toolbox       toolbox
   */
  public void validateClusterInUpdatableState(final Toolbox toolbox)
  {
    // Override as necessary.
  }

  /**
   * Lower bound for every data tier's instance count in validateInternal; subclasses override it
   * to require more.
   */
  protected Integer getMinimumDataInstanceCount()
  {
    return 0;
  }

  /**
   * The union of three sources: the version's base extension paths, non-blank user extension
   * values, and custom file paths. A HashSet drops duplicates and keeps no order.
   */
  public Set<String> getAllFetchablePaths(ApplicationConfig applicationConfig, RefreshableConstants refreshableConstants)
  {
    Set<String> fetchablePaths = new HashSet<>();

    // A null result or null path list from DruidExtensions contributes nothing, so an unknown
    // version still returns the user paths.
    DruidExtensions druidExtensions = DruidExtensions.getForImplyVersion(getImplyVersionFull(), refreshableConstants);
    if (druidExtensions != null && druidExtensions.getBaseExtensionPaths() != null) {
      fetchablePaths.addAll(druidExtensions.getBaseExtensionPaths());
    }

    if (getUserExtensions() != null) {
      fetchablePaths.addAll(getUserExtensions().values().stream().filter(x -> x != null && !x.isEmpty()).collect(Collectors.toList()));
    }

    if (getCustomFiles() != null) {
      fetchablePaths.addAll(getCustomFiles().stream().map(UserFile::getPath).collect(Collectors.toList()));
    }

    return fetchablePaths;
  }

  /**
   * Gets all tags applicable for this cluster
   *
   * @param account  the {@link Account} the returned tags apply to, or null for no account-specific tags
   * @return tags to be added to cluster and resources owned by it
   */
  public Map<String, String> getAllTags(Account account)
  {
    // If the account has been flagged for auto-tagging, add the automatic tags.
    // In case of collision, the user tags take precedence
    if (account != null
        && account.getFeatureFlags() != null
        && account.getFeatureFlags().contains("_implyInternalAutoTag_")) {
      // A new map is built each time in the auto-tag branch, so callers do not mutate userTags
      // through it. In the other branch the field itself is returned.
      Map<String, String> tags = new HashMap<>();
      tags.put("creator", "Imply Cloud");
      // If the creator is not recorded, the contact tag is the literal UNKNOWN.
      tags.put("contact", StringUtils.defaultString(createdBy, "UNKNOWN"));
      tags.put("team", account.getName());
      if (name != null) {
        // Every character other than word characters, . : / = + - @ and space becomes _. For
        // example my#cluster! becomes my_cluster_.
        tags.put("application", name.replaceAll("[^\\w\\.:/=\\+\\-@ ]", "_"));
      }
      // User tags are applied last, so a user tag named team replaces the account name.
      if (userTags != null) {
        tags.putAll(userTags);
      }
      return tags;
    }

    return userTags;
  }

  public Info.Builder getInfoBuilder()
  {
    return Info.builder();
  }

  @Override
  public String toString()
  {
    // customDruidProperties goes through maskSensitiveProperties, so password and secret values do
    // not appear in logs built from toString.
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("clusterId", clusterId)
        .append("name", name)
        .append("implyVersion", implyVersion)
        .append("masterInstanceType", getMasterInstanceType())
        .append("queryInstanceType", getQueryInstanceType())
        .append("masterInstanceCount", getMasterInstanceCount())
        .append("queryInstanceCount", getQueryInstanceCount())
        .append("version", version)
        .append("logRetentionDays", logRetentionDays)
        .append("metadataStorage", metadataStorage)
        .append("customDruidProperties", maskSensitiveProperties(customDruidProperties))
        .append("clusterNumber", clusterNumber)
        .append("created", created)
        .append("lastModified", lastModified)
        .append("createdBy", createdBy)
        .append("modifiedBy", modifiedBy)
        .append("comments", comments)
        .append("configServerKey", configServerKey)
        .append("implyVersionFull", implyVersionFull)
        .append("userExtensions", userExtensions)
        .append("extensionLoadList", extensionLoadList)
        .append("securityConfiguration", securityConfiguration)
        .append("customFiles", customFiles)
        .append("deepStorage", deepStorage)
        .append("encryptDataVolumes", encryptDataVolumes)
        .append("dataInstanceTiers", getDataInstanceTiers())
        .append("featureFlags", featureFlags)
        .append("userTags", userTags)
        .append("zooKeeper", zooKeeper)
        .append("metadata", metadata)
        .append("useTls", useTls)
        .append("useAuthentication", useAuthentication)
        .append("deletionProtection", deletionProtection)
        .append("stopProtection", stopProtection)
        .toString();
  }

  public Builder cloner()
  {
    // A fresh base builder filled in overwrite mode; withCluster copies only non-null fields, so
    // the builder mirrors this cluster.
    return builder().withCluster(this);
  }

  /**
   * Obtains a new cluster instance based on {@code this}, optionally minimizing the object such that
   * it does not specify any values of {@code other}. This is mostly useful for operations like cluster
   * update or cluster create, where we want to pass around a full object ({@code this}), but provide
   * the default values to compare against.
   *
   * @param other        the cluster for which to omit values
   * @param defaultValues when true, "" and null are treated as interchangeable and
   *                      set properties not in {@code other} to "". When false, properties are diff'd properly
   *                      if they both exist and fall back to {@code other} if they are unset in {@code this}.
   * @return the new trimmed cluster
   */
  public Cluster mergeDiff(final Cluster other, final boolean defaultValues)
  {
    // The public overload always uses the base Builder. Subclasses pass their own builder to the
    // protected overload so their extra fields are included.
    return mergeDiff(builder(), other, defaultValues).build();
  }

  /**
   * Same as {@link #mergeDiff(Cluster, boolean)} with defaultValues=false.
   */
  public Cluster mergeDiff(final Cluster other)
  {
    return mergeDiff(other, false);
  }

  /**
   * Obtains a new cluster instance based on {@code this}, keeping only the fields that
   * are set in {@code filter}.
   *
   * @param filter  the cluster whose non-null fields select the fields to keep
   * @return the new trimmed cluster
   */
  public Cluster filterNonNullFields(final Cluster filter)
  {
    // Uses the base Builder, so the result is a plain Cluster. filterNonNullFields then copies
    // only the fields the filter has set.
    return filterNonNullFields(builder(), filter).build();
  }

  public Cluster simplifiedForBilling()
  {
    // Produces a Cluster with only identity, version, sizing and audit fields; all other fields
    // stay null.
    return simplifiedForBilling(builder()).build();
  }

  public static Builder builder()
  {
    return new Builder<>();
  }

  /**
   * Self-typed builder: Subclass is the concrete builder type returned by every with method so
   * chains keep subclass methods, and TypeToBuild is the type build casts to. It has no
   * extraDruidProperties field, and build passes null for all legacy constructor inputs.
   */
  public static class Builder<
      Subclass extends Builder,
      TypeToBuild extends Cluster
      >
  {
    protected String accountId;
    protected String clusterId;
    protected String name;
    protected String implyVersion;
    protected String masterInstanceType;
    protected String queryInstanceType;
    protected Integer masterInstanceCount;
    protected Integer queryInstanceCount;
    protected Integer version;
    protected Integer logRetentionDays;
    protected MetadataStorage metadataStorage;
    protected Map<String, String> customDruidProperties;
    protected Integer clusterNumber;
    protected DateTime created;
    protected DateTime lastModified;
    protected String createdBy;
    protected String modifiedBy;
    protected String comments;
    protected String configServerKey;
    /**
     * @deprecated use implyVersionFull instead
     */
    protected String implyBundleId;
    protected ImplyVersion implyVersionFull;
    protected Map<String, String> userExtensions;
    protected List<String> extensionLoadList;
    protected SecurityConfiguration securityConfiguration;
    protected List<UserFile> customFiles;
    protected DeepStorage deepStorage;
    protected Boolean encryptDataVolumes;
    protected Map<Integer, InstanceTier> dataInstanceTiers;
    protected List<String> featureFlags;
    protected Map<String, String> userTags;
    protected ZooKeeper zooKeeper;
    protected Map<String, Object> metadata;
    protected Boolean useTls;
    protected Boolean useAuthentication;
    protected Pivot pivot;
    protected Mapbox mapbox;
    protected Boolean deletionProtection;
    protected Boolean stopProtection;
    protected OtelCollector otelCollector;

    protected Builder()
    {
    }

    @SuppressWarnings("unchecked")
    protected final Subclass getSubclass()
    {
      // The unchecked cast holds only when the concrete builder class really is Subclass; a
      // mismatched type parameter would fail where the value is used.
      return (Subclass) this;
    }

    @SuppressWarnings("unchecked")
    public TypeToBuild build()
    {
      // Going through the JSON constructor means the builder gets the same normalization as parsed
      // input: tier defaults are applied and extraDruidProperties is rebuilt from
      // customDruidProperties. Passing null for the legacy parameters keeps their fallback
      // branches from firing.
      return (TypeToBuild) new Cluster(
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

    /**
     * Initialize this builder with the values from a given Cluster object.
     *
     * @param cluster              cluster model object
     */
    public Subclass withCluster(Cluster cluster)
    {
      // Overwrite mode: every non-null field of the cluster replaces the builder's value and null
      // fields leave it unchanged.
      return withCluster(cluster, false);
    }

    /**
     * A null cluster leaves the builder unchanged. With merge true, nested objects that support it
     * are merged instead of replaced, and modifiedBy and comments are reset so they come only from
     * the incoming cluster.
     */
    public Subclass withCluster(Cluster cluster, boolean merge)
    {
      if (cluster == null) {
        return getSubclass();
      }
      if (cluster.accountId != null) {
        accountId = cluster.accountId;
      }
      if (cluster.clusterId != null) {
        clusterId = cluster.clusterId;
      }
      if (cluster.name != null) {
        name = cluster.name;
      }
      if (cluster.implyVersion != null) {
        implyVersion = cluster.implyVersion;
      }
      if (cluster.getMasterInstanceType() != null) {
        masterInstanceType = cluster.getMasterInstanceType();
      }
      if (cluster.getQueryInstanceType() != null) {
        queryInstanceType = cluster.getQueryInstanceType();
      }
      if (cluster.getMasterInstanceCount() != null) {
        masterInstanceCount = cluster.getMasterInstanceCount();
      }
      if (cluster.getQueryInstanceCount() != null) {
        queryInstanceCount = cluster.getQueryInstanceCount();
      }
      if (cluster.version != null) {
        version = cluster.version;
      }
      if (cluster.logRetentionDays != null) {
        logRetentionDays = cluster.logRetentionDays;
      }
      // In merge mode an empty builder value takes the incoming one, and when both exist
      // MetadataStorage.merge combines them. Outside merge mode a non-null incoming value simply
      // replaces the builder's.
      if (merge) {
        if (metadataStorage == null) {
          metadataStorage = cluster.metadataStorage;
        } else if (cluster.metadataStorage != null) {
          metadataStorage = metadataStorage.merge(cluster.metadataStorage);
        }
      } else if (cluster.metadataStorage != null) {
        metadataStorage = cluster.metadataStorage;
      }
      // Merge overlays the map key by key. Builder {broker: a=1, historical: b=2} merged with
      // {broker: a=3} gives {broker: a=3, historical: b=2}. The builder's map is copied first so
      // the source map is not changed.
      if (merge) {
        if (customDruidProperties == null) {
          customDruidProperties = cluster.customDruidProperties;
        } else if (cluster.customDruidProperties != null) {
          customDruidProperties = new HashMap<>(customDruidProperties);
          customDruidProperties.putAll(cluster.customDruidProperties);
        }
      } else if (cluster.customDruidProperties != null) {
        customDruidProperties = cluster.customDruidProperties;
      }
      // Runs after both paths and always copies. Removing null values means an incoming key mapped
      // to null deletes that property in merge mode. For example, {broker: null} merged into
      // {broker: a=1} leaves no broker entry.
      if (customDruidProperties != null) {
        customDruidProperties = new HashMap<>(customDruidProperties);
        customDruidProperties.values().removeIf(Objects::isNull);
      }
      if (cluster.clusterNumber != null) {
        clusterNumber = cluster.clusterNumber;
      }
      if (cluster.created != null) {
        created = cluster.created;
      }
      if (cluster.lastModified != null) {
        lastModified = cluster.lastModified;
      }
      // In merge mode, a null modifiedBy or comments on the incoming cluster clears the earlier
      // value instead of keeping it.
      if (merge) {
        modifiedBy = null;
        comments = null;
      }
      if (cluster.createdBy != null) {
        createdBy = cluster.createdBy;
      }
      if (cluster.modifiedBy != null) {
        modifiedBy = cluster.modifiedBy;
      }
      if (cluster.comments != null) {
        comments = cluster.comments;
      }
      if (cluster.configServerKey != null) {
        configServerKey = cluster.configServerKey;
      }
      if (cluster.implyBundleId != null) {
        implyBundleId = cluster.implyBundleId;
      }
      if (cluster.implyVersionFull != null) {
        implyVersionFull = cluster.implyVersionFull;
      }
      if (cluster.userExtensions != null) {
        userExtensions = new HashMap<>(cluster.userExtensions);
      }
      if (cluster.extensionLoadList != null) {
        extensionLoadList = new ArrayList<>(cluster.extensionLoadList);
      }
      if (merge) {
        // In merge mode this assignment always runs: an empty builder value takes the incoming
        // one, even null, and otherwise the merge goes through SecurityConfiguration's cloner with
        // its merge flag set.
        securityConfiguration = securityConfiguration == null
                                ? cluster.securityConfiguration
                                : securityConfiguration.cloner()
                                                       .withSecurityConfiguration(cluster.securityConfiguration, true)
                                                       .build();
      } else if (cluster.securityConfiguration != null) {
        securityConfiguration = cluster.securityConfiguration;
      }

      if (cluster.customFiles != null) {
        customFiles = new ArrayList<>(cluster.customFiles);
      }
      // Same pattern as metadataStorage: fill if empty, DeepStorage.merge if both exist, replace
      // outside merge mode.
      if (merge) {
        if (deepStorage == null) {
          deepStorage = cluster.deepStorage;
        } else if (cluster.deepStorage != null) {
          deepStorage = deepStorage.merge(cluster.deepStorage);
        }
      } else if (cluster.deepStorage != null) {
        deepStorage = cluster.deepStorage;
      }
      if (cluster.encryptDataVolumes != null) {
        encryptDataVolumes = cluster.encryptDataVolumes;
      }
      // Copied into a mutable HashMap so later withDataInstanceTier calls on the builder can add
      // entries.
      if (cluster.getDataInstanceTiers() != null) {
        dataInstanceTiers = new HashMap<>(cluster.getDataInstanceTiers());
      }
      if (cluster.featureFlags != null) {
        featureFlags = new ArrayList<>(cluster.featureFlags);
      }
      if (cluster.userTags != null) {
        userTags = new HashMap<>(cluster.userTags);
      }
      if (cluster.zooKeeper != null) {
        zooKeeper = cluster.zooKeeper;
      }
      if (cluster.metadata != null) {
        metadata = new HashMap<>(cluster.metadata);
      }
      if (cluster.useTls != null) {
        useTls = cluster.useTls;
      }
      if (cluster.useAuthentication != null) {
        useAuthentication = cluster.useAuthentication;
      }
      // In merge mode with an existing pivot, the incoming value, even when null, is handed to
      // Pivot.merge. Otherwise a non-null incoming pivot replaces it. Mapbox and otelCollector
      // follow the same pattern.
      if (merge && pivot != null) {
        pivot = pivot.merge(cluster.pivot);
      } else if (cluster.pivot != null) {
        pivot = cluster.pivot;
      }
      if (merge && mapbox != null) {
        mapbox = mapbox.merge(cluster.mapbox);
      } else if (cluster.mapbox != null) {
        mapbox = cluster.mapbox;
      }
      if (cluster.deletionProtection != null) {
        deletionProtection = cluster.deletionProtection;
      }
      if (cluster.stopProtection != null) {
        stopProtection = cluster.stopProtection;
      }
      if (merge && otelCollector != null) {
        otelCollector = otelCollector.merge(cluster.otelCollector);
      } else if (cluster.otelCollector != null) {
        otelCollector = cluster.otelCollector;
      }
      return getSubclass();
    }

    public Subclass withAccountId(String accountId)
    {
      this.accountId = accountId;
      return getSubclass();
    }

    public Subclass withClusterId(String clusterId)
    {
      this.clusterId = clusterId;
      return getSubclass();
    }

    public Subclass withName(String name)
    {
      this.name = name;
      return getSubclass();
    }

    public Subclass withImplyVersion(String implyVersion)
    {
      this.implyVersion = implyVersion;
      return getSubclass();
    }

    public Subclass withMasterInstanceType(String masterInstanceType)
    {
      this.masterInstanceType = masterInstanceType;
      return getSubclass();
    }

    public Subclass withQueryInstanceType(String queryInstanceType)
    {
      this.queryInstanceType = queryInstanceType;
      return getSubclass();
    }

    public Subclass withMasterInstanceCount(Integer masterInstanceCount)
    {
      this.masterInstanceCount = masterInstanceCount;
      return getSubclass();
    }

    public Subclass withQueryInstanceCount(Integer queryInstanceCount)
    {
      this.queryInstanceCount = queryInstanceCount;
      return getSubclass();
    }

    public Subclass withVersion(Integer version)
    {
      this.version = version;
      return getSubclass();
    }

    public Subclass withLogRetentionDays(Integer logRetentionDays)
    {
      this.logRetentionDays = logRetentionDays;
      return getSubclass();
    }

    public Subclass withMetadataStorage(MetadataStorage metadataStorage)
    {
      this.metadataStorage = metadataStorage;
      return getSubclass();
    }

    public Subclass withCustomDruidProperties(Map<String, String> customDruidProperties)
    {
      // Copied so that withCustomDruidProperty can later add entries without changing the caller's
      // map.
      this.customDruidProperties = customDruidProperties != null ? new HashMap<>(customDruidProperties)
                                                                 : customDruidProperties;
      return getSubclass();
    }

    /**
     * The map is created on demand. An existing map is already a builder-owned copy, so putting
     * into it does not touch maps owned elsewhere.
     */
    public Subclass withCustomDruidProperty(String customDruidPropertyKey, String customDruidProperties)
    {
      if (this.customDruidProperties == null) {
        this.customDruidProperties = new HashMap<>();
      }
      this.customDruidProperties.put(customDruidPropertyKey, customDruidProperties);

      return getSubclass();
    }

    public Subclass withCustomDruidProperty(ServiceType customDruidPropertyKey, String customDruidProperties)
    {
      // The key used is ServiceType.getName(), not getCustomDruidPropertiesKey(), which validation
      // and diffing use for the pivot entry.
      return withCustomDruidProperty(customDruidPropertyKey.getName(), customDruidProperties);
    }

    public Subclass withClusterNumber(Integer clusterNumber)
    {
      this.clusterNumber = clusterNumber;
      return getSubclass();
    }

    public Subclass withCreated(DateTime created)
    {
      this.created = created;
      return getSubclass();
    }

    public Subclass withLastModified(DateTime lastModified)
    {
      this.lastModified = lastModified;
      return getSubclass();
    }

    public Subclass withCreatedBy(String createdBy)
    {
      this.createdBy = createdBy;
      return getSubclass();
    }

    public Subclass withModifiedBy(String modifiedBy)
    {
      this.modifiedBy = modifiedBy;
      return getSubclass();
    }

    public Subclass withComments(String comments)
    {
      this.comments = comments;
      return getSubclass();
    }

    public Subclass withConfigServerKey(String configServerKey)
    {
      this.configServerKey = configServerKey;
      return getSubclass();
    }

    public Subclass withImplyBundleId(String implyBundleId)
    {
      this.implyBundleId = implyBundleId;
      return getSubclass();
    }

    public Subclass withImplyVersionFull(ImplyVersion implyVersionFull)
    {
      this.implyVersionFull = implyVersionFull;
      return getSubclass();
    }

    public Subclass withUserExtensions(Map<String, String> userExtensions)
    {
      this.userExtensions = userExtensions;
      return getSubclass();
    }

    public Subclass withExtensionLoadList(List<String> extensionLoadList)
    {
      // Copied for the same reason as the properties map: withExtension appends to it in place.
      this.extensionLoadList = extensionLoadList != null ? new ArrayList<>(extensionLoadList) : extensionLoadList;
      return getSubclass();
    }

    public Subclass withExtension(String extension)
    {
      if (extensionLoadList == null) {
        extensionLoadList = new ArrayList<>();
      }
      extensionLoadList.add(extension);

      return getSubclass();
    }

    public Subclass withSecurityConfiguration(SecurityConfiguration securityConfiguration)
    {
      this.securityConfiguration = securityConfiguration;
      return getSubclass();
    }

    public Subclass withCustomFiles(List<UserFile> customFiles)
    {
      this.customFiles = customFiles != null ? new ArrayList<>(customFiles) : customFiles;
      return getSubclass();
    }

    public Subclass withCustomFile(UserFile userFile)
    {
      if (customFiles == null) {
        customFiles = new ArrayList<>();
      }
      customFiles.add(userFile);

      return getSubclass();
    }

    public Subclass withDeepStorage(DeepStorage deepStorage)
    {
      this.deepStorage = deepStorage;
      return getSubclass();
    }

    public Subclass withEncryptDataVolumes(Boolean encryptDataVolumes)
    {
      this.encryptDataVolumes = encryptDataVolumes;
      return getSubclass();
    }

    public Subclass withDataInstanceTiers(Map<Integer, InstanceTier> dataInstanceTiers)
    {
      this.dataInstanceTiers = dataInstanceTiers != null ? new HashMap<>(dataInstanceTiers) : dataInstanceTiers;
      return getSubclass();
    }

    /**
     * Tier numbers are stored as given. Validation later requires the full set of keys to be
     * exactly 1..n.
     */
    public Subclass withDataInstanceTier(Integer tierNumber, InstanceTier instanceTier)
    {
      if (dataInstanceTiers == null) {
        dataInstanceTiers = new HashMap<>();
      }
      dataInstanceTiers.put(tierNumber, instanceTier);

      return getSubclass();
    }


    public Subclass withFeatureFlags(List<String> featureFlags)
    {
      this.featureFlags = featureFlags != null ? new ArrayList<>(featureFlags) : featureFlags;
      return getSubclass();
    }

    /**
     * Appends without checking for duplicates; validation checks each id against the supported
     * list but does not reject repeats.
     */
    public Subclass withFeatureFlag(String featureFlag)
    {
      if (featureFlags == null) {
        featureFlags = new ArrayList<>();
      }
      featureFlags.add(featureFlag);
      return getSubclass();
    }

    public Subclass withUserTags(Map<String, String> userTags)
    {
      this.userTags = userTags != null ? new HashMap<>(userTags) : userTags;
      return getSubclass();
    }

    public Subclass withUserTag(String name, String value)
    {
      if (userTags == null) {
        userTags = new HashMap<>();
      }
      userTags.put(name, value);
      return getSubclass();
    }

    public Subclass withZooKeeper(ZooKeeper zooKeeper)
    {
      this.zooKeeper = zooKeeper;
      return getSubclass();
    }

    public Subclass withMetadata(Map<String, Object> metadata)
    {
      this.metadata = metadata;
      return getSubclass();
    }

    public Subclass withUseTls(Boolean useTls)
    {
      this.useTls = useTls;
      return getSubclass();
    }

    public Subclass withUseAuthentication(Boolean useAuthentication)
    {
      this.useAuthentication = useAuthentication;
      return getSubclass();
    }

    public Subclass withPivot(Pivot pivot)
    {
      this.pivot = pivot;
      return getSubclass();
    }

    public Subclass withMapbox(Mapbox mapbox)
    {
      this.mapbox = mapbox;
      return getSubclass();
    }

    public Subclass withDeletionProtection(Boolean deletionProtection)
    {
      this.deletionProtection = deletionProtection;
      return getSubclass();
    }

    public Subclass withStopProtection(Boolean stopProtection)
    {
      this.stopProtection = stopProtection;
      return getSubclass();
    }

    public Subclass withOtelCollector(OtelCollector otelCollector)
    {
      this.otelCollector = otelCollector;
      return getSubclass();
    }

    /**
     * Clears the fields the server assigns, such as numbering, timestamps, audit users and the
     * config key. The security configuration keeps only its updatable parts through its own
     * method.
     */
    public Subclass withoutNonUpdatableFields()
    {
      this.clusterNumber = null;
      this.created = null;
      this.lastModified = null;
      this.createdBy = null;
      this.modifiedBy = null;
      this.configServerKey = null;
      this.implyBundleId = null;
      this.securityConfiguration = securityConfiguration == null
                                   ? null
                                   : securityConfiguration.withoutNonUpdatableFields();

      return getSubclass();
    }

    /**
     * Clearing first means fields not restored below, namely lastModified, modifiedBy and
     * implyBundleId, end up null and must be set again if needed. The stored cluster's security
     * configuration replaces the builder's whole.
     */
    public Subclass withNonUpdatableFields(Cluster cluster)
    {
      // First, to ensure non-set non-updatable fields are unset
      withoutNonUpdatableFields();

      // Apply the subset of non-updatable fields we'll keep
      this.clusterNumber = cluster.clusterNumber;
      this.created = cluster.created;
      this.createdBy = cluster.createdBy;
      this.configServerKey = cluster.configServerKey;
      this.securityConfiguration = cluster.securityConfiguration;

      return getSubclass();
    }

    public Subclass withDefaultsForUnset(
        ApplicationConfig applicationConfig,
        boolean setCreationOnlyDefaults,
        InstanceTypeHelper instanceTypeHelper
    )
    {
      // Defaults go only into nested objects that already exist; a null metadata storage, deep
      // storage or ZooKeeper stays null. setCreationOnlyDefaults is passed through to the
      // storages.
      this.metadataStorage = metadataStorage != null
                             ? metadataStorage.withDefaultsForUnset(
                                 setCreationOnlyDefaults,
                                 instanceTypeHelper
                             )
                             : null;
      this.deepStorage = deepStorage != null ? deepStorage.withDefaultsForUnset(setCreationOnlyDefaults) : null;

      this.zooKeeper = zooKeeper != null ? zooKeeper.withDefaultsForUnset() : null;

      if (pivot != null) {
        this.pivot = pivot.withDefaultsForUnset();
      }

      return getSubclass();
    }

    public Subclass withSensitiveFieldsMasked()
    {
      // Unlike withSensitiveFieldPlaceholdersReplaced, masking and placeholder removal also cover
      // otelCollector.
      this.metadataStorage = metadataStorage != null ? metadataStorage.withSensitiveFieldsMasked() : null;
      this.deepStorage = deepStorage != null ? deepStorage.withSensitiveFieldsMasked() : null;
      this.otelCollector = otelCollector != null ? otelCollector.withSensitiveFieldsMasked() : null;

      return getSubclass();
    }

    public Subclass withSensitiveFieldPlaceholdersRemoved()
    {
      this.metadataStorage = metadataStorage != null ? metadataStorage.withSensitiveFieldPlaceholdersRemoved() : null;
      this.deepStorage = deepStorage != null ? deepStorage.withSensitiveFieldPlaceholdersRemoved() : null;
      this.otelCollector = otelCollector != null ? otelCollector.withSensitiveFieldPlaceholdersRemoved() : null;

      return getSubclass();
    }

    public Subclass withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
    {
      // Only the two storages get placeholders replaced from DefaultsConfig; every other field
      // stays as set.
      this.metadataStorage = metadataStorage != null
                             ? metadataStorage.withSensitiveFieldPlaceholdersReplaced(defaultsConfig)
                             : null;
      this.deepStorage = deepStorage != null
                         ? deepStorage.withSensitiveFieldPlaceholdersReplaced(defaultsConfig)
                         : null;

      // otelCollector is not handled here

      return getSubclass();
    }

    public Subclass withInfoOnlyFieldsRemoved()
    {
      // Clears these seven fields: name, accountId, metadata, comments, deletionProtection,
      // stopProtection and otelCollector. Deployment settings such as sizing, storage, pivot and
      // mapbox are kept.
      this.name = null;
      this.accountId = null;
      this.metadata = null;
      this.comments = null;
      this.deletionProtection = null;
      this.stopProtection = null;
      this.otelCollector = null;

      return getSubclass();
    }
  }

  protected Builder mergeDiff(
      final Builder builder,
      final Cluster other,
      final boolean defaultValues
  )
  {
    // With nothing to compare against, the whole cluster is copied through withCluster, so every
    // non-null field is kept.
    if (other == null) {
      return builder.withCluster(this);
    }

    // Each simple field is reduced by DiffUtils.nullIf against the other cluster's value, using
    // the same defaultValues flag.
    builder.withAccountId(DiffUtils.nullIf(accountId, other.accountId, defaultValues));
    builder.withClusterId(DiffUtils.nullIf(clusterId, other.clusterId, defaultValues));
    builder.withName(DiffUtils.nullIf(name, other.name, defaultValues));
    builder.withImplyVersion(DiffUtils.nullIf(implyVersion, other.implyVersion, defaultValues));
    builder.withMasterInstanceType(DiffUtils.nullIf(masterInstanceType, other.masterInstanceType, defaultValues));
    builder.withQueryInstanceType(DiffUtils.nullIf(queryInstanceType, other.queryInstanceType, defaultValues));
    builder.withMasterInstanceCount(DiffUtils.nullIf(masterInstanceCount, other.masterInstanceCount, defaultValues));
    builder.withQueryInstanceCount(DiffUtils.nullIf(queryInstanceCount, other.queryInstanceCount, defaultValues));
    builder.withVersion(DiffUtils.nullIf(version, other.version, defaultValues));
    builder.withLogRetentionDays(DiffUtils.nullIf(logRetentionDays, other.logRetentionDays, defaultValues));
    builder.withClusterNumber(DiffUtils.nullIf(clusterNumber, other.clusterNumber, defaultValues));
    builder.withCreated(DiffUtils.nullIf(created, other.created, defaultValues));
    builder.withLastModified(DiffUtils.nullIf(lastModified, other.lastModified, defaultValues));
    builder.withCreatedBy(DiffUtils.nullIf(createdBy, other.createdBy, defaultValues));
    builder.withModifiedBy(DiffUtils.nullIf(modifiedBy, other.modifiedBy, defaultValues));
    builder.withComments(DiffUtils.nullIf(comments, other.comments, defaultValues));
    builder.withConfigServerKey(DiffUtils.nullIf(configServerKey, other.configServerKey, defaultValues));
    builder.withImplyBundleId(DiffUtils.nullIf(implyBundleId, other.implyBundleId, defaultValues));
    builder.withImplyVersionFull(DiffUtils.nullIf(implyVersionFull, other.implyVersionFull, defaultValues));
    builder.withEncryptDataVolumes(DiffUtils.nullIf(encryptDataVolumes, other.encryptDataVolumes, defaultValues));
    builder.withUseTls(DiffUtils.nullIf(useTls, other.useTls, defaultValues));
    builder.withUseAuthentication(DiffUtils.nullIf(useAuthentication, other.useAuthentication, defaultValues));
    builder.withUserExtensions(DiffUtils.nullIf(userExtensions, other.userExtensions, defaultValues));
    builder.withExtensionLoadList(DiffUtils.nullIf(extensionLoadList, other.extensionLoadList, defaultValues));
    builder.withDataInstanceTiers(DiffUtils.nullIf(dataInstanceTiers, other.dataInstanceTiers, defaultValues));
    builder.withFeatureFlags(DiffUtils.nullIf(featureFlags, other.featureFlags, defaultValues));
    builder.withUserTags(DiffUtils.nullIf(userTags, other.userTags, defaultValues));
    builder.withMetadata(DiffUtils.nullIf(metadata, other.metadata, defaultValues));

    builder.withMetadataStorage(DiffUtils.nullIf(metadataStorage, other.metadataStorage, defaultValues));
    builder.withSecurityConfiguration(DiffUtils.nullIf(securityConfiguration, other.securityConfiguration, defaultValues));
    builder.withDeepStorage(DiffUtils.nullIf(deepStorage, other.deepStorage, defaultValues));
    builder.withZooKeeper(DiffUtils.nullIf(zooKeeper, other.zooKeeper, defaultValues));

    // Properties use their own per-key diff. Reading through getCustomDruidProperties includes
    // values that came from the legacy map.
    builder.withCustomDruidProperties(
        diffCustomDruidProperties(getCustomDruidProperties(), other.customDruidProperties, defaultValues)
    );

    // Custom files are compared as a whole list. An empty list against a null one counts as
    // unchanged. Lists of equal size that match position by position after defaults, ignoring
    // metadata, also count as unchanged. Any other difference keeps the full list.
    List<UserFile> customFiles = this.customFiles;
    if (customFiles != null) {
      if (customFiles.isEmpty() && other.customFiles == null) {
        customFiles = null;
      } else if (other.customFiles != null && customFiles.size() == other.customFiles.size()) {
        boolean equalsExcludingMetadata = true;
        for (int i = 0; i < customFiles.size(); i++) {
          // The comparison goes by position, so [A, B] against [B, A] counts as changed even with
          // the same files. Both sides get defaults first, so unset and defaulted fields compare
          // equal.
          if (!customFiles.get(i).withDefaultsForUnset()
                          .equalsExcludingMetadata(other.customFiles.get(i).withDefaultsForUnset())) {
            equalsExcludingMetadata = false;
            break;
          }
        }
        if (equalsExcludingMetadata) {
          customFiles = null;
        }
      }
    } else if (defaultValues && other.customFiles != null) {
      // With defaultValues, a missing list against an existing one becomes an empty list, which
      // clears the files instead of leaving them unchanged.
      customFiles = Collections.emptyList();
    }
    builder.withCustomFiles(customFiles);

    builder.withPivot(DiffUtils.nullIf(pivot, other.pivot, defaultValues));
    builder.withMapbox(DiffUtils.nullIf(mapbox, other.mapbox, defaultValues));

    builder.withDeletionProtection(DiffUtils.nullIf(deletionProtection, other.deletionProtection, defaultValues));
    builder.withStopProtection(DiffUtils.nullIf(stopProtection, other.stopProtection, defaultValues));

    builder.withOtelCollector(DiffUtils.nullIf(otelCollector, other.otelCollector, defaultValues));

    return builder;
  }

  /**
   * Null and empty collections compare as equal for user extensions, load list, feature flags,
   * tags and metadata; dataInstanceTiers are compared as stored. clusterNumber, timestamps,
   * createdBy, modifiedBy, configServerKey and implyBundleId are left out, so they never show up
   * as differences.
   */
  protected DiffBuilder<Cluster> diffBuilder(final Cluster other)
  {
    DiffBuilder<Cluster> builder = new DiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE)

        .append("accountId", accountId, other.accountId)
        .append("clusterId", clusterId, other.clusterId)
        .append("name", name, other.name)
        .append("implyVersion", implyVersion, other.implyVersion)
        .append("masterInstanceType", masterInstanceType, other.masterInstanceType)
        .append("queryInstanceType", queryInstanceType, other.queryInstanceType)
        .append("masterInstanceCount", masterInstanceCount, other.masterInstanceCount)
        .append("queryInstanceCount", queryInstanceCount, other.queryInstanceCount)
        .append("version", version, other.version)
        .append("logRetentionDays", logRetentionDays, other.logRetentionDays)
        .append("metadataStorage", metadataStorage, other.metadataStorage)
        .append("comments", comments, other.comments)
        .append("implyVersionFull", implyVersionFull, other.implyVersionFull)
        .append(
            "userExtensions",
            MapUtils.emptyIfNull(userExtensions),
            MapUtils.emptyIfNull(other.userExtensions)
        )
        .append(
            "extensionLoadList",
            CollectionUtils.emptyIfNull(extensionLoadList),
            CollectionUtils.emptyIfNull(other.extensionLoadList)
        )
        .append("securityConfiguration", securityConfiguration, other.securityConfiguration)
        .append("deepStorage", deepStorage, other.deepStorage)
        .append("encryptDataVolumes", encryptDataVolumes, other.encryptDataVolumes)
        .append("dataInstanceTiers", dataInstanceTiers, other.dataInstanceTiers)
        .append(
            "featureFlags",
            CollectionUtils.emptyIfNull(featureFlags),
            CollectionUtils.emptyIfNull(other.featureFlags)
        )
        .append("zookeeper", zooKeeper, other.zooKeeper)
        .append(
            "userTags",
            MapUtils.emptyIfNull(userTags),
            MapUtils.emptyIfNull(other.userTags)
        )
        .append(
            "metadata",
            MapUtils.emptyIfNull(metadata),
            MapUtils.emptyIfNull(other.metadata)
        )
        .append("useTls", useTls, other.useTls)
        .append("useAuthentication", useAuthentication, other.useAuthentication)
        .append("pivot", pivot, other.pivot)
        .append("mapbox", mapbox, other.mapbox)
        .append("deletionProtection", deletionProtection, other.deletionProtection)
        .append("stopProtection", stopProtection, other.stopProtection)
        .append("otelCollector", otelCollector, other.otelCollector);

    // Custom files and properties are compared after normalization by the static helpers below,
    // and they are added only when they really differ.
    builder = diffCustomFiles(customFiles, other.customFiles, builder);
    return diffCustomDruidProperties(customDruidProperties, other.customDruidProperties, builder);
  }

  @Override
  public DiffResult<Cluster> diff(final Cluster other)
  {
    return diffBuilder(other).build();
  }

  /**
   * For every field the filter has set, this cluster's value is copied, even if it is null. Nested
   * storage, security, pivot, mapbox and collector objects are filtered recursively only when both
   * sides are non-null.
   */
  protected Builder filterNonNullFields(
      final Builder builder,
      final Cluster filter
  )
  {
    if (filter == null) {
      return builder;
    }

    if (filter.accountId != null) {
      builder.withAccountId(accountId);
    }
    if (filter.clusterId != null) {
      builder.withClusterId(clusterId);
    }
    if (filter.name != null) {
      builder.withName(name);
    }
    if (filter.implyVersion != null) {
      builder.withImplyVersion(implyVersion);
    }
    if (filter.getMasterInstanceType() != null) {
      builder.withMasterInstanceType(getMasterInstanceType());
    }
    if (filter.getQueryInstanceType() != null) {
      builder.withQueryInstanceType(getQueryInstanceType());
    }
    if (filter.getMasterInstanceCount() != null) {
      builder.withMasterInstanceCount(getMasterInstanceCount());
    }
    if (filter.getQueryInstanceCount() != null) {
      builder.withQueryInstanceCount(getQueryInstanceCount());
    }
    if (filter.version != null) {
      builder.withVersion(version);
    }
    if (filter.logRetentionDays != null) {
      builder.withLogRetentionDays(logRetentionDays);
    }
    if (filter.metadataStorage != null && metadataStorage != null) {
      builder.withMetadataStorage(metadataStorage.filterNonNullFields(filter.metadataStorage));
    }
    if (filter.customDruidProperties != null && customDruidProperties != null) {
      // Keeps only the service keys the filter names. For example, this {broker: a=1, router: b=2}
      // with filter {broker: x} gives {broker: a=1}.
      builder.withCustomDruidProperties(
          customDruidProperties.entrySet()
                               .stream()
                               .filter(x -> filter.customDruidProperties.containsKey(x.getKey()))
                               .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))
      );
    }
    if (filter.clusterNumber != null) {
      builder.withClusterNumber(clusterNumber);
    }
    if (filter.created != null) {
      builder.withCreated(created);
    }
    if (filter.lastModified != null) {
      builder.withLastModified(lastModified);
    }
    if (filter.createdBy != null) {
      builder.withCreatedBy(createdBy);
    }
    if (filter.modifiedBy != null) {
      builder.withModifiedBy(modifiedBy);
    }
    if (filter.comments != null) {
      builder.withComments(comments);
    }
    if (filter.configServerKey != null) {
      builder.withConfigServerKey(configServerKey);
    }
    if (filter.implyBundleId != null) {
      builder.withImplyBundleId(implyBundleId);
    }
    if (filter.implyVersionFull != null) {
      builder.withImplyVersionFull(implyVersionFull);
    }
    if (filter.userExtensions != null) {
      builder.withUserExtensions(userExtensions);
    }
    if (filter.extensionLoadList != null) {
      builder.withExtensionLoadList(extensionLoadList);
    }
    if (filter.securityConfiguration != null && securityConfiguration != null) {
      builder.withSecurityConfiguration(securityConfiguration.filterNonNullFields(filter.securityConfiguration));
    }
    if (filter.customFiles != null) {
      builder.withCustomFiles(customFiles);
    }
    if (filter.deepStorage != null && deepStorage != null) {
      builder.withDeepStorage(deepStorage.filterNonNullFields(filter.deepStorage));
    }
    if (filter.encryptDataVolumes != null) {
      builder.withEncryptDataVolumes(encryptDataVolumes);
    }
    if (filter.getDataInstanceTiers() != null) {
      builder.withDataInstanceTiers(getDataInstanceTiers());
    }
    if (filter.featureFlags != null) {
      builder.withFeatureFlags(featureFlags);
    }
    if (filter.userTags != null) {
      builder.withUserTags(userTags);
    }
    if (filter.zooKeeper != null) {
      builder.withZooKeeper(zooKeeper);
    }
    if (filter.metadata != null) {
      builder.withMetadata(metadata);
    }
    if (filter.useTls != null) {
      builder.withUseTls(useTls);
    }
    if (filter.useAuthentication != null) {
      builder.withUseAuthentication(useAuthentication);
    }
    if (filter.pivot != null && pivot != null) {
      builder.withPivot(pivot.filterNonNullFields(filter.pivot));
    }
    if (filter.mapbox != null && mapbox != null) {
      builder.withMapbox(mapbox.filterNonNullFields(filter.mapbox));
    }

    if (filter.deletionProtection != null) {
      builder.withDeletionProtection(deletionProtection);
    }

    if (filter.stopProtection != null) {
      builder.withStopProtection(stopProtection);
    }

    if (filter.otelCollector != null && otelCollector != null) {
      builder.withOtelCollector(otelCollector.filterNonNullFields(filter.otelCollector));
    }

    return builder;
  }

  /**
   * Returns true if the cluster is "empty" (i.e., nothing is set in it)
   *
   * @return true if empty
   */
  public boolean isEmpty()
  {
    // clusterId, version, clusterNumber, created and lastModified are not considered. Instance
    // counts of 0 count as unset, and nested storages, pivot, mapbox and collector count as unset
    // when their own isEmpty is true.
    return this.accountId == null
           && this.name == null

           && this.implyVersion == null
           && this.getMasterInstanceType() == null
           && this.getQueryInstanceType() == null

           && (this.getMasterInstanceCount() == null || this.getMasterInstanceCount() == 0)
           && (this.getQueryInstanceCount() == null || this.getQueryInstanceCount() == 0)

           && this.logRetentionDays == null
           && (this.metadataStorage == null || this.metadataStorage.isEmpty())

           && this.extraDruidProperties == null
           && this.customDruidProperties == null

           && this.createdBy == null
           && this.modifiedBy == null
           && this.comments == null
           && this.configServerKey == null
           && this.implyBundleId == null
           && this.implyVersionFull == null
           && this.userExtensions == null
           && this.extensionLoadList == null
           && this.securityConfiguration == null
           && this.customFiles == null
           && (this.deepStorage == null || this.deepStorage.isEmpty())
           && this.encryptDataVolumes == null
           && this.getDataInstanceTiers() == null
           && this.featureFlags == null
           && this.userTags == null
           && this.zooKeeper == null
           && this.metadata == null
           && this.useTls == null
           && this.useAuthentication == null
           && (this.pivot == null || this.pivot.isEmpty())
           && (this.mapbox == null || this.mapbox.isEmpty())
           && this.deletionProtection == null
           && this.stopProtection == null
           && (this.otelCollector == null || this.otelCollector.isEmpty());
  }

  protected Builder simplifiedForBilling(final Builder copy)
  {
    // Copies only identity, version, sizing, tier and audit fields into the given builder, which
    // subclasses can extend before build.
    copy.withAccountId(accountId)
        .withClusterId(clusterId)
        .withName(name)
        .withImplyVersion(implyVersion)
        .withMasterInstanceType(getMasterInstanceType())
        .withQueryInstanceType(getQueryInstanceType())
        .withMasterInstanceCount(getMasterInstanceCount())
        .withQueryInstanceCount(getQueryInstanceCount())
        .withVersion(version)
        .withCreated(created)
        .withLastModified(lastModified)
        .withCreatedBy(createdBy)
        .withModifiedBy(modifiedBy)
        .withDataInstanceTiers(getDataInstanceTiers());

    return copy;
  }

  public ComparableVersion lookupComparableImplyVersion(final RefreshableConstants refreshableConstants)
  {
    // The comparable form stored in implyVersionFull is used when present. Otherwise the plain
    // implyVersion string is looked up in the refreshable constants.
    return implyVersionFull != null && implyVersionFull.getComparableVersion() != null
           ? implyVersionFull.getComparableVersion()
           : refreshableConstants.lookupComparableVersion(implyVersion);
  }

  /**
   * Converts custom Java properties into the legacy extraDruidProperties format for backwards compatibility purposes.
   *
   * @param customDruidProperties  Java .properties file format
   *
   * @return extraDruidProperties
   */
  @Deprecated
  public static Map<String, Object> convertCustomDruidPropertiesToExtraDruidProperties(
      Map<String, String> customDruidProperties
  )
  {
    // The opposite of convertExtraDruidPropertiesToCustomDruidProperties: each service's
    // properties text becomes a nested map through PropertiesHelper, keyed by the same service
    // key.
    if (customDruidProperties == null) {
      return null;
    }

    return customDruidProperties.entrySet()
                                .stream()
                                .collect(Collectors.toMap(
                                    Map.Entry::getKey,
                                    x -> PropertiesHelper.convertPropertiesFileToMap(x.getValue())
                                ));
  }

  /**
   * Converts legacy extraDruidProperties into custom Java properties for backwards compatibility purposes.
   *
   * @param extraDruidProperties    Map with properties for nodes for String:Object format
   *
   * @return custom Java properties
   */
  @Deprecated
  @SuppressWarnings("unchecked")
  public static Map<String, String> convertExtraDruidPropertiesToCustomDruidProperties(
      Map<String, Object> extraDruidProperties
  )
  {
    if (extraDruidProperties == null) {
      return null;
    }

    // Every value must be a map. A value of any other type makes the cast on the next line throw
    // ClassCastException.
    Map<String, String> retVal = new HashMap<>();

    for (Map.Entry<String, Object> entry : extraDruidProperties.entrySet()) {
      Map<String, Object> nodeProperties = (Map<String, Object>) entry.getValue();
      // Each service's nested map is written back as properties-file text by PropertiesHelper.
      retVal.put(entry.getKey(), PropertiesHelper.convertMapToPropertiesFileFormat(nodeProperties));
    }

    return retVal;
  }

  /**
   * Returns a map representation of cluster with type information omitted.
   */
  public static Map<String, Object> clusterToMapWithoutType(final ObjectMapper mapper, final Cluster cluster)
  {
    // The Jackson type property added by the class's type annotation is part of the converted map,
    // so it is removed afterwards.
    Map<String, Object> modifiedMap = mapper.convertValue(cluster, new TypeReference<Map<String, Object>>()
    {
    });

    modifiedMap.remove("type");

    return modifiedMap;
  }

  public static <T> DiffBuilder<T> diffCustomDruidProperties(
      Map<String, String> newProperties,
      Map<String, String> originalProperties,
      DiffBuilder<T> builder
  )
  {
    // Null maps become empty, so a missing map and a map with only blank values lead to the same
    // comparison.
    newProperties = MapUtils.emptyIfNull(newProperties);
    originalProperties = MapUtils.emptyIfNull(originalProperties);

    // Ignore "" vs. null properties by dropping blank values from both Maps, then compare them.
    Map<String, Map<String, Object>> newPropsMap = newProperties.entrySet()
                                                                .stream()
                                                                .filter(e -> StringUtils.isNotBlank(e.getValue()))
                                                                .collect(Collectors.toMap(
                                                                    Map.Entry::getKey,
                                                                    Cluster::customDruidPropertiesToMap
                                                                ));

    Map<String, Map<String, Object>> originalPropsMap = originalProperties.entrySet()
                                                                          .stream()
                                                                          .filter(e -> StringUtils.isNotBlank(e.getValue()))
                                                                          .collect(Collectors.toMap(
                                                                              Map.Entry::getKey,
                                                                              Cluster::customDruidPropertiesToMap
                                                                          ));

    // A difference is recorded only when the parsed maps differ; otherwise the builder comes back
    // unchanged.
    if (!Objects.equals(newPropsMap, originalPropsMap)) {
      builder.append("customDruidProperties", newPropsMap, originalPropsMap);
    }

    return builder;
  }

  public static <T> DiffBuilder<T> diffCustomFiles(
      List<UserFile> newFiles,
      List<UserFile> originalFiles,
      DiffBuilder<T> builder
  )
  {
    // Defaults are applied on both sides so unset and defaulted fields compare equal. Null lists
    // count as empty, and order matters.
    newFiles = ListUtils.emptyIfNull(newFiles)
                        .stream()
                        .map(UserFile::withDefaultsForUnset)
                        .collect(Collectors.toList());

    originalFiles = ListUtils.emptyIfNull(originalFiles)
                             .stream()
                             .map(UserFile::withDefaultsForUnset)
                             .collect(Collectors.toList());

    if (!Objects.equals(newFiles, originalFiles)) {
      builder.append("customFiles", newFiles, originalFiles);
    }

    return builder;
  }

  private static Map<String, Object> customDruidPropertiesToMap(Map.Entry<String, String> entry)
  {
    // Only the pivot entry holds YAML; every other service's text is parsed as properties and
    // copied into a HashMap.
    if (ServiceType.PIVOT.getCustomDruidPropertiesKey().equals(entry.getKey())) {
      return YAML.fromYaml(entry.getValue());
    } else {
      return new HashMap<>(PropertiesHelper.convertPropertiesFileToMap(entry.getValue()));
    }
  }

  /**
   * Returns a Map of custom Java properties which contain only the properties not included in another cluster's properties.
   *
   * Specifically, the following rules apply:
   * - properties keys whose values were added will be included in the output with the appropriate values
   * - properties keys whose values were updated will be included in the output with the appropriate values
   * - properties keys whose values were removed are ignored, unless defaultValues is set, in which case they map to ""
   *
   *
   * @param newProperties The new properties to diff.
   * @param originalProperties The properties to compare against.
   * @param defaultValues When true, removed properties are included with "" values, and null newProperties
   *                      yields an empty map.
   */
  public static Map<String, String> diffCustomDruidProperties(
      Map<String, String> newProperties,
      Map<String, String> originalProperties,
      boolean defaultValues
  )
  {
    Map<String, String> customProperties;
    // Equal maps give null (no change). A null new map also gives null unless defaultValues is
    // set, in which case the next branch returns an empty map and skips the empty-to-null
    // conversion at the end.
    if (Objects.equals(newProperties, originalProperties) || (newProperties == null && !defaultValues)) {
      customProperties = null;
    } else if (newProperties == null) { // an empty map clears all custom properties
      return Collections.emptyMap();
    } else if (originalProperties == null) {
      // With nothing to compare against, every non-blank new value is a change. For example,
      // {broker: a=1, router: blank} gives {broker: a=1}.
      customProperties = newProperties.entrySet()
                                      .stream()
                                      .filter(x -> {
                                        // why: filter out "" values which yield no semantics
                                        return x.getValue() != null && !x.getValue().trim().isEmpty();
                                      }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
    } else {
      customProperties = newProperties.entrySet()
                                      .stream()
                                      .filter(x -> {
                                        if (x.getValue() == null) {
                                          return false;
                                        } else if (originalProperties.containsKey(x.getKey())) {
                                          return !x.getValue().equals(originalProperties.get(x.getKey()));
                                        } else {
                                          // why: filter out "" values which yield no semantics
                                          return !x.getValue().trim().isEmpty();
                                        }
                                      }).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));

      // With defaultValues, original keys with non-blank values that are missing from the new map
      // become "" entries. New {broker: a=2} against original {broker: a=1, historical: c=3} gives
      // {broker: a=2, historical: ""}; without the flag it gives {broker: a=2}.
      if (defaultValues) {
        originalProperties.entrySet()
                          .stream()
                          .filter(x -> StringUtils.isNotBlank(x.getValue()))
                          .filter(x -> !newProperties.containsKey(x.getKey()))
                          .forEach(x -> customProperties.put(x.getKey(), ""));
      }
    }

    // An empty result becomes null, so callers see null for no change. The only empty map returned
    // comes from the early return above.
    return customProperties == null || customProperties.isEmpty() ? null : customProperties;
  }

  public static OtelCollector maskSensitiveProperties(OtelCollector otelCollector)
  {
    // Null stays null; otherwise the collector's own masking produces the masked copy.
    if (otelCollector == null) {
      return null;
    }
    return otelCollector.withSensitiveFieldsMasked();
  }

  public static Map<String, String> maskSensitiveProperties(Map<String, String> properties)
  {
    if (properties == null) {
      return properties;
    }

    // A new map is returned so the caller's properties are never changed. Null or empty values are
    // copied as they are.
    HashMap<String, String> toReturn = new HashMap<>();

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      if (entry.getValue() == null || entry.getValue().isEmpty()) {
        toReturn.put(entry.getKey(), entry.getValue());
      } else {
        // Multiline, case-insensitive: on any line whose key part contains secret or password,
        // everything after the first = (or :) is replaced. db.password=abc becomes
        // db.password=*****************, and apiSecret: x becomes apiSecret:*****************,
        // because the space after : belongs to the replaced value.
        toReturn.put(
            entry.getKey(),
            entry.getValue()
                 .replaceAll("(?mi)^([^=]*(secret|password)[^=]*=)(.*)$", "$1*****************")
                 .replaceAll("(?mi)^([^:]*(secret|password)[^:]*:)(.*)$", "$1*****************")
        );
      }
    }

    return toReturn;
  }

  public boolean isOnOrAfterVersion(ComparableVersion version)
  {
    // True when the given version is at most the cluster's version, meaning the cluster is on or
    // after it. A null argument gives false.
    return version != null && version.compareTo(getImplyVersionFull().getComparableVersion()) <= 0;
  }
}
