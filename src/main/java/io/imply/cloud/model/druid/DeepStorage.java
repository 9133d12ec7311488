/*
 * Defines the contract for a Druid deep storage setting, which Jackson reads and writes
 * polymorphically through a "type" property naming one of five implementations. Implementations
 * report problems into a shared violation list, combine with another instance through merge,
 * mergeDiff and filterNonNullFields, and produce Druid runtime properties for segment and
 * indexing-log locations using the keys declared here. getForImplyVersion decides which type names
 * a deployment may choose.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.DruidExtensions;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Mergeable;
import io.imply.cloud.model.UpdateDetails;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.Diffable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "s3", value = S3DeepStorage.class),
    @JsonSubTypes.Type(name = "local", value = LocalDeepStorage.class),
    @JsonSubTypes.Type(name = "hdfs", value = HdfsDeepStorage.class),
    @JsonSubTypes.Type(name = "google", value = GCSDeepStorage.class),
    @JsonSubTypes.Type(name = "azure", value = AzureDeepStorage.class)
})
public interface DeepStorage extends Mergeable<DeepStorage>, Diffable<DeepStorage>
{
  String INDEXER_LOGS_PREFIX = "druid.indexer.logs.prefix";
  String INDEXER_LOGS_TYPE = "druid.indexer.logs.type";
  String STORAGE_TYPE = "druid.storage.type";
  String MSQE_INTERMEDIATE_STORAGE_TYPE = "druid.msq.intermediate.storage.type";

  // Adds a violation for each bad field to results instead of throwing, so problems from several
  // objects can be gathered into one list.
  void validate(List<ImplyConstraintViolation> results);

  DeepStorage merge(DeepStorage other);

  DeepStorage mergeDiff(DeepStorage other);

  DeepStorage filterNonNullFields(DeepStorage filter);

  default DeepStorage withDefaultsForUnset(boolean setCreationOnlyDefaults)
  {
    return this;
  }

  boolean isEmpty();

  Properties getSegmentLocationProperties();

  Properties getIndexingLogLocationProperties();

  // Empty by default, so a type that does not override it adds no durable storage keys.
  default Properties getMSQEDurableStorageLocationProperties(@Nullable ImplyVersion implyVersion)
  {
    return new Properties();
  }

  default DeepStorage withSensitiveFieldsMasked()
  {
    return this;
  }

  default DeepStorage withSensitiveFieldPlaceholdersRemoved()
  {
    return this;
  }

  default DeepStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    return this;
  }

  default Boolean isUseEncryption()
  {
    return false;
  }

  // An empty setting needs no update and gets an empty list; otherwise the options depend only on
  // isHA.
  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(boolean isHA)
  {
    return isEmpty() ? ImmutableList.of() : getSupportedUpdates(isHA);
  }

  // The diff is ignored by default, so this returns the same options as getSupportedUpdates, even
  // for an empty setting.
  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Diff<DeepStorage> diff, boolean isHA)
  {
    return getSupportedUpdates(isHA);
  }

  // Always one set: with HA it holds hard(10) and rolling(999), without HA only hard(10).
  static List<Set<UpdateDetails>> getSupportedUpdates(boolean isHA)
  {
    return isHA
           ? ImmutableList.of(ImmutableSet.of(UpdateDetails.hard(10), UpdateDetails.rolling(999)))
           : ImmutableList.of(ImmutableSet.of(UpdateDetails.hard(10)));
  }

  // Trace: a deployment that is neither on-prem nor SaaS gets only s3; an on-prem one whose
  // version's extensions include druid-google-extensions but not druid-azure-extensions gets s3,
  // local, hdfs and google.
  static Map<String, Class<? extends DeepStorage>> getForImplyVersion(
      ImplyVersion implyVersion,
      ApplicationConfig applicationConfig,
      RefreshableConstants refreshableConstants
  )
  {
    final ImmutableMap.Builder<String, Class<? extends DeepStorage>> mapBuilder = ImmutableMap.builder();

    mapBuilder.put("s3", S3DeepStorage.class);

    if (!applicationConfig.isOnPrem() && !applicationConfig.isSaaS()) {
      return mapBuilder.build();
    }

    mapBuilder
        .put("local", LocalDeepStorage.class)
        .put("hdfs", HdfsDeepStorage.class);

    final DruidExtensions extensions = DruidExtensions.getForImplyVersion(implyVersion, refreshableConstants);
    // With no extension list for the version, the cloud-specific types are left out.
    if (extensions == null) {
      return mapBuilder.build();
    }

    if (extensions.getAllExtensions().contains("druid-google-extensions")) {
      mapBuilder.put("google", GCSDeepStorage.class);
    }
    if (extensions.getAllExtensions().contains("druid-azure-extensions")) {
      mapBuilder.put("azure", AzureDeepStorage.class);
    }

    return mapBuilder.build();
  }
}
