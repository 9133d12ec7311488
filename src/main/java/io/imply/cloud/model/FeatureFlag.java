/*
 * Describes one feature flag as read from JSON, with inclusive version ranges for when it is
 * offered and when it is on by default, plus conditions on manager support, Kubernetes mode and an
 * account-level flag. The static helpers pick flags from the catalog held by RefreshableConstants.
 * getStreamForImplyVersion is the shared base filter by version and manager support. The list
 * methods add visibility, platform or account filters on top of it. getForCluster then keeps only
 * the IDs a cluster has switched on, and enabledForCluster tests one ID against that result.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.FeatureFlags;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Holder for a supported feature flag.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class FeatureFlag
{
  private final String id;
  private final String name;
  private final String description;
  /**
   * Lower bound of the default-on range; when null the flag is never on by default, whatever the
   * upper bound.
   */
  private final ComparableVersion enabledByDefaultMinImplyVersion;
  /**
   * Inclusive upper bound of the default-on range; null leaves the range open above.
   */
  private final ComparableVersion enabledByDefaultMaxImplyVersion;
  private final ComparableVersion minImplyVersion;
  /**
   * Inclusive upper bound of the offered range; null means every version from the minimum upward
   * qualifies.
   */
  private final ComparableVersion maxImplyVersion;
  private final Map<String, Object> druidProperties;
  private final UpdateType requiredUpdateType;
  private final List<String> userExtensions;
  /**
   * Read by getVisibleForImplyVersion to choose the flags shown without being asked for.
   */
  private final boolean visibleByDefault;
  /**
   * Null counts as false; when true, the flag is kept only if FeatureFlags.isSupported accepts its
   * ID.
   */
  private final Boolean requiresManagerSupport;
  /**
   * When true, the platform-aware lookups drop this flag unless the application config is in
   * Kubernetes mode.
   */
  private final boolean kubernetesModeOnly;
  /**
   * When set, getForImplyVersionAndPlatform keeps this flag only for a non-null account whose own
   * flags contain this exact ID.
   */
  private final String requiredAccountFeatureFlag;

  /**
   * Stores every argument as given, with no validation; JSON properties left out become null, or
   * false for the two primitive booleans.
   */
  @JsonCreator
  public FeatureFlag(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("description") String description,
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("maxImplyVersion") ComparableVersion maxImplyVersion,
      @JsonProperty("druidProperties") Map<String, Object> druidProperties,
      @JsonProperty("requiresManagerSupport") Boolean requiresManagerSupport, // null means false
      @JsonProperty("enabledByDefaultMinImplyVersion") ComparableVersion enabledByDefaultMinImplyVersion,
      @JsonProperty("enabledByDefaultMaxImplyVersion") ComparableVersion enabledByDefaultMaxImplyVersion,
      @JsonProperty("requiredUpdateType") UpdateType requiredUpdateType,
      @JsonProperty("userExtensions") List<String> userExtensions,
      @JsonProperty("visibleByDefault") boolean visibleByDefault,
      @JsonProperty("kubernetesModeOnly") boolean kubernetesModeOnly,
      @JsonProperty("requiredAccountFeatureFlag") String requiredAccountFeatureFlag
  )
  {
    this.id = id;
    this.name = name;
    this.description = description;
    this.minImplyVersion = minImplyVersion;
    this.maxImplyVersion = maxImplyVersion;
    this.druidProperties = druidProperties;
    this.requiresManagerSupport = requiresManagerSupport;
    this.enabledByDefaultMinImplyVersion = enabledByDefaultMinImplyVersion;
    this.enabledByDefaultMaxImplyVersion = enabledByDefaultMaxImplyVersion;
    this.requiredUpdateType = requiredUpdateType;
    this.userExtensions = userExtensions;
    this.visibleByDefault = visibleByDefault;
    this.kubernetesModeOnly = kubernetesModeOnly;
    this.requiredAccountFeatureFlag = requiredAccountFeatureFlag;
  }

  @JsonProperty
  public String getId()
  {
    return id;
  }

  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public String getDescription()
  {
    return description;
  }

  @JsonProperty
  public ComparableVersion getEnabledByDefaultMinImplyVersion()
  {
    return enabledByDefaultMinImplyVersion;
  }

  @JsonProperty
  public ComparableVersion getEnabledByDefaultMaxImplyVersion()
  {
    return enabledByDefaultMaxImplyVersion;
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public ComparableVersion getMaxImplyVersion()
  {
    return maxImplyVersion;
  }

  public Map<String, Object> getDruidProperties()
  {
    return druidProperties;
  }

  public UpdateType getRequiredUpdateType()
  {
    return requiredUpdateType;
  }

  @JsonProperty
  public List<String> getUserExtensions()
  {
    return userExtensions;
  }

  @JsonProperty
  public boolean getVisibleByDefault()
  {
    return visibleByDefault;
  }

  @JsonProperty
  public boolean getKubernetesModeOnly()
  {
    return kubernetesModeOnly;
  }

  @JsonProperty
  public String getRequiredAccountFeatureFlag()
  {
    return requiredAccountFeatureFlag;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("id", id)
        .append("name", name)
        .append("description", description)
        .append("minImplyVersion", minImplyVersion)
        .append("maxImplyVersion", maxImplyVersion)
        .append("druidProperties", druidProperties)
        .append("requiresManagerSupport", requiresManagerSupport)
        .append("enabledByDefaultMinImplyVersion", enabledByDefaultMinImplyVersion)
        .append("enabledByDefaultMaxImplyVersion", enabledByDefaultMaxImplyVersion)
        .append("requiredUpdateTypes", requiredUpdateType)
        .append("userExtensions", userExtensions)
        .append("visibleByDefault", visibleByDefault)
        .append("kubernetesModeOnly", kubernetesModeOnly)
        .append("requiredAccountFeatureFlag", requiredAccountFeatureFlag)
        .toString();
  }

  /**
   * Compares all fourteen fields, the same set hashCode hashes, so equal flags always share a
   * hash.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    FeatureFlag that = (FeatureFlag) o;
    return Objects.equals(id, that.id) &&
           Objects.equals(name, that.name) &&
           Objects.equals(description, that.description) &&
           Objects.equals(minImplyVersion, that.minImplyVersion) &&
           Objects.equals(maxImplyVersion, that.maxImplyVersion) &&
           Objects.equals(druidProperties, that.druidProperties) &&
           Objects.equals(requiresManagerSupport, that.requiresManagerSupport) &&
           Objects.equals(enabledByDefaultMinImplyVersion, that.enabledByDefaultMinImplyVersion) &&
           Objects.equals(enabledByDefaultMaxImplyVersion, that.enabledByDefaultMaxImplyVersion) &&
           Objects.equals(requiredUpdateType, that.requiredUpdateType) &&
           Objects.equals(userExtensions, that.userExtensions) &&
           Objects.equals(visibleByDefault, that.visibleByDefault) &&
           Objects.equals(kubernetesModeOnly, that.kubernetesModeOnly) &&
           Objects.equals(requiredAccountFeatureFlag, that.requiredAccountFeatureFlag);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(
        id,
        name,
        description,
        minImplyVersion,
        maxImplyVersion,
        druidProperties,
        requiresManagerSupport,
        enabledByDefaultMinImplyVersion,
        enabledByDefaultMaxImplyVersion,
        requiredUpdateType,
        userExtensions,
        visibleByDefault,
        kubernetesModeOnly,
        requiredAccountFeatureFlag
    );
  }

  public static boolean enabledForAccount(Account account, FeatureFlags featureFlag)
  {
    // Matches by the enum constant's toString, so that text must equal the ID stored on the
    // account.
    return enabledForAccount(account, featureFlag.toString());
  }

  public static boolean enabledForAccount(Account account, String featureFlag)
  {
    // Null arguments throw NullPointerException; an account with a null flag list gives false, and
    // matching is exact and case-sensitive.
    Preconditions.checkNotNull(account, "account cannot be null");
    Preconditions.checkNotNull(featureFlag, "featureFlag cannot be null");

    return account.getFeatureFlags() != null
           && account.getFeatureFlags().stream().anyMatch(featureFlag::equals);
  }

  public static boolean enabledForCluster(Cluster cluster, FeatureFlags featureFlags, RefreshableConstants refreshableConstants)
  {
    // True only when the cluster has switched the flag on and the flag is also offered for the
    // cluster's full Imply version.
    return getForCluster(cluster, refreshableConstants).stream()
                                                       .anyMatch(x -> featureFlags.toString().equals(x.getId()));

  }

  public static List<FeatureFlag> getEnabledByDefaultForImplyVersion(
      ImplyVersion version, ApplicationConfig applicationConfig, RefreshableConstants refreshableConstants)
  {
    // Without a usable version there is nothing to compare, so an empty immutable list comes back;
    // non-empty results are ordinary lists in catalog order.
    if (version == null || version.getComparableVersion() == null) {
      return ImmutableList.of();
    }

    // Requires a non-null default-on minimum; both bounds are inclusive, so a version whose
    // compareTo gives 0 against either bound passes both the >= 0 and <= 0 tests.
    return refreshableConstants.getFeatureFlags().stream()
                      .filter(f ->
                          f.getEnabledByDefaultMinImplyVersion() != null
                          && version.getComparableVersion().compareTo(f.getEnabledByDefaultMinImplyVersion()) >= 0
                          && (
                              f.getEnabledByDefaultMaxImplyVersion() == null
                              || version.getComparableVersion().compareTo(f.getEnabledByDefaultMaxImplyVersion()) <= 0
                          )
                      )
                      .filter(x -> BooleanUtils.isNotTrue(x.requiresManagerSupport) || FeatureFlags.isSupported(
                          x.getId()))
                      .filter(flag -> BooleanUtils.isNotTrue(flag.getKubernetesModeOnly()) || applicationConfig.isKubernetesMode())
                      .collect(Collectors.toList());
  }

  public static List<String> getEnabledByDefaultForImplyVersionStringList(
      ImplyVersion version, ApplicationConfig applicationConfig, RefreshableConstants refreshableConstants)
  {
    // Same selection as the method above, reduced to IDs in the same order.
    List<FeatureFlag> featureFlags = getEnabledByDefaultForImplyVersion(version, applicationConfig, refreshableConstants);
    return featureFlags.stream().map(FeatureFlag::getId).collect(Collectors.toList());
  }

  public static List<FeatureFlag> getForImplyVersion(
      ImplyVersion version,
      RefreshableConstants refreshableConstants
  )
  {
    return FeatureFlag.getStreamForImplyVersion(version, refreshableConstants)
                      .collect(Collectors.toList());
  }

  public static List<FeatureFlag> getForImplyVersionAndPlatform(
      ImplyVersion version,
      ApplicationConfig applicationConfig,
      Account account,
      RefreshableConstants refreshableConstants
  )
  {
    // Adds two filters to the base stream: Kubernetes-only flags need Kubernetes mode, and flags
    // with a required account flag need a non-null account holding it, so a null account drops
    // every such flag.
    return FeatureFlag.getStreamForImplyVersion(version, refreshableConstants)
                      .filter(flag -> BooleanUtils.isNotTrue(flag.getKubernetesModeOnly()) || applicationConfig.isKubernetesMode())
                      .filter(flag ->  flag.getRequiredAccountFeatureFlag() == null
                                       || (account != null
                                           && FeatureFlag.enabledForAccount(account, flag.getRequiredAccountFeatureFlag())))
                      .collect(Collectors.toList());
  }

  public static List<FeatureFlag> getVisibleForImplyVersion(
      ImplyVersion version,
      RefreshableConstants refreshableConstants
  )
  {
    // Keeps only flags marked visibleByDefault; the primitive is boxed for BooleanUtils.isTrue,
    // which is then simply its value.
    return FeatureFlag.getStreamForImplyVersion(version, refreshableConstants)
                      .filter(x -> BooleanUtils.isTrue(x.visibleByDefault))
                      .collect(Collectors.toList());
  }

  private static Stream<FeatureFlag> getStreamForImplyVersion(
      ImplyVersion version,
      RefreshableConstants refreshableConstants
      )
  {
    // Gives an empty stream when the version, its comparable form or the catalog is null.
    // Otherwise it keeps flags whose offered range holds the version, inclusive at both ends with
    // a null maximum meaning no upper limit, and drops manager-dependent flags that
    // FeatureFlags.isSupported rejects.
    return version == null
           || version.getComparableVersion() == null
           || refreshableConstants.getFeatureFlags() == null
           ? Stream.empty()
           : refreshableConstants.getFeatureFlags().stream()
                          .filter(
                              x -> version.getComparableVersion()
                                          .compareTo(x.getMinImplyVersion()) >= 0
                                   && (
                                       x.getMaxImplyVersion() == null
                                       || version.getComparableVersion()
                                                 .compareTo(x.getMaxImplyVersion()) <= 0
                                   )
                          )
                          .filter(x -> BooleanUtils.isNotTrue(x.requiresManagerSupport)
                                       || FeatureFlags.isSupported(x.getId()));
  }

  public static List<FeatureFlag> getForCluster(Cluster cluster, RefreshableConstants refreshableConstants)
  {
    // Reads the cluster's version before the null check in the private overload runs, so the
    // cluster must be non-null here.
    return getForCluster(cluster, getForImplyVersion(cluster.getImplyVersionFull(), refreshableConstants));
  }

  public static List<FeatureFlag> getVisibleForCluster(Cluster cluster, RefreshableConstants refreshableConstants)
  {
    // Same as getForCluster but starts from the visible-by-default flags, so a switched-on hidden
    // flag is left out.
    return getForCluster(cluster, getVisibleForImplyVersion(cluster.getImplyVersionFull(), refreshableConstants));
  }

  private static List<FeatureFlag> getForCluster(Cluster cluster, List<FeatureFlag> supportedFeatureFlags)
  {
    // A null cluster, or one with a null or empty flag list, gives an empty list before the
    // supported flags are scanned.
    if (cluster == null || CollectionUtils.isEmpty(cluster.getFeatureFlags())) {
      return Collections.emptyList();
    }
    // Output follows the order of the supported list, not the cluster's; cluster IDs with no
    // matching supported flag are dropped.
    return supportedFeatureFlags.stream()
                                .filter(x -> cluster.getFeatureFlags().contains(x.getId()))
                                .collect(Collectors.toList());
  }

  public static List<FeatureFlag> getForIds(
      Collection<String> featureFlagIds,
      RefreshableConstants refreshableConstants
  )
  {
    // A null ID collection gives an empty immutable list; otherwise flags come back in catalog
    // order, unknown IDs are ignored and duplicate IDs in the input add nothing.
    return featureFlagIds == null ? ImmutableList.of() : refreshableConstants.getFeatureFlags().stream()
                                                                             .filter(x -> featureFlagIds.contains(x.getId()))
                                                                             .collect(Collectors.toList());
  }

  /**
   * Determine if this feature flag is enabled by default for a particular version of imply.
   * Uses the 'enabledByDefaultMinImplyVersion' field, i.e. the lowest version of imply where this feature flag is
   * enabled by default.
   *
   * @param version the version to check
   *
   * @return true if the feature flag is enabled by default, false otherwise
   */
  public static boolean isEnabledByDefaultForImplyVersion(
      FeatureFlag featureFlag,
      String version
  )
  {
    // Rejects null, empty and whitespace-only strings with IAE before parsing the text into a
    // ComparableVersion.
    if (version == null || StringUtils.isBlank(version)) {
      throw new IAE("The parameter 'version' must not be null or empty");
    }
    return isEnabledByDefaultForImplyVersion(featureFlag, new ComparableVersion(version));
  }

  /**
   * Determine if this feature flag is enabled by default for a particular version of imply.
   * Uses the 'enabledByDefaultMinImplyVersion' field, i.e. the lowest version of imply where this feature flag is
   * enabled by default.
   *
   * @param implyVersion the version to check
   *
   * @return true if the feature flag is enabled by default, false otherwise
   */
  public static boolean isEnabledByDefaultForImplyVersion(
      FeatureFlag featureFlag,
      ComparableVersion implyVersion
  )
  {
    // Both null checks throw IAE rather than returning false.
    if (featureFlag == null) {
      throw new IAE("The parameter featureFlag cannot be null");
    }

    if (implyVersion == null) {
      throw new IAE("The parameter implyVersion cannot be null");
    }

    ComparableVersion enabledByDefaultMinImplyVersion = featureFlag.getEnabledByDefaultMinImplyVersion();
    ComparableVersion enabledByDefaultMaxImplyVersion = featureFlag.getEnabledByDefaultMaxImplyVersion();

    // Applies the same inclusive default-on test as getEnabledByDefaultForImplyVersion, but skips
    // its manager-support and Kubernetes filters; a null minimum gives false.
    return enabledByDefaultMinImplyVersion != null
           && implyVersion.compareTo(enabledByDefaultMinImplyVersion) >= 0
           && (
               enabledByDefaultMaxImplyVersion == null
               || implyVersion.compareTo(enabledByDefaultMaxImplyVersion) <= 0
           );
  }
}
