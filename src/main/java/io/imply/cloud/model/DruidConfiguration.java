/*
 * Holds one layered set of Druid process settings: a minimum Imply version plus, for the common
 * scope and each Druid service type, a runtime property map and a list of JVM options, all read
 * from and written to JSON through Jackson. getForImplyVersion picks every configuration from
 * RefreshableConstants whose minimum version is at or below a requested version. It sorts them by
 * that minimum and folds them together with merge, so newer entries override older ones. Instances
 * are immutable in their field references and never copy the maps and lists they are given. Null
 * means "not set" throughout, and merge relies on that to tell which values to keep.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.MapUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Null fields are left out of serialized JSON, so an unset service section reads back as null
 * rather than as an empty map or list.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DruidConfiguration
{
  /**
   * Lowest Imply version this configuration applies to. getForImplyVersion sorts and filters on
   * it, so configurations passed there must have it set, because Comparator.comparing throws
   * NullPointerException on a null key.
   */
  private final ComparableVersion minImplyVersion;

  /**
   * Properties shared by every service. They are stored separately from the per-service maps and
   * combined only through MapUtils.mergePropertyMap during merge.
   */
  private final Map<String, String> commonRuntimeProperties;

  /**
   * Each service has the same pair: a property map that merge combines key-wise through MapUtils,
   * and a JVM option list that merge replaces as a whole.
   */
  private final Map<String, String> brokerRuntimeProperties;
  private final List<String> brokerJvmConfig;

  private final Map<String, String> coordinatorRuntimeProperties;
  private final List<String> coordinatorJvmConfig;

  private final Map<String, String> historicalRuntimeProperties;
  private final List<String> historicalJvmConfig;

  private final Map<String, String> middleManagerRuntimeProperties;
  private final List<String> middleManagerJvmConfig;

  private final Map<String, String> indexerRuntimeProperties;
  private final List<String> indexerJvmConfig;

  private final Map<String, String> overlordRuntimeProperties;
  private final List<String> overlordJvmConfig;

  private final Map<String, String> routerRuntimeProperties;
  private final List<String> routerJvmConfig;

  private final Map<String, String> coldHistoricalRuntimeProperties;
  private final List<String> coldHistoricalJvmConfig;

  private final Map<String, String> coldBrokerRuntimeProperties;
  private final List<String> coldBrokerJvmConfig;

  /**
   * The peon pair is the last of the ten service sections, and every method below must list all of
   * them so that merge, equals, hashCode, toString and isNotEmpty stay in step.
   */
  private final Map<String, String> peonRuntimeProperties;
  private final List<String> peonJvmConfig;

  /**
   * Jackson builds instances through this constructor, and any JSON property that is absent
   * arrives as null. merge calls it too, with the same argument order, so a new field has to be
   * added here, in merge's call and in the parameter list together.
   */
  @JsonCreator
  public DruidConfiguration(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("commonRuntimeProperties") Map<String, String> commonRuntimeProperties,
      @JsonProperty("brokerRuntimeProperties") Map<String, String> brokerRuntimeProperties,
      @JsonProperty("brokerJvmConfig") List<String> brokerJvmConfig,
      @JsonProperty("coordinatorRuntimeProperties") Map<String, String> coordinatorRuntimeProperties,
      @JsonProperty("coordinatorJvmConfig") List<String> coordinatorJvmConfig,
      @JsonProperty("historicalRuntimeProperties") Map<String, String> historicalRuntimeProperties,
      @JsonProperty("historicalJvmConfig") List<String> historicalJvmConfig,
      @JsonProperty("middleManagerRuntimeProperties") Map<String, String> middleManagerRuntimeProperties,
      @JsonProperty("middleManagerJvmConfig") List<String> middleManagerJvmConfig,
      @JsonProperty("indexerRuntimeProperties") Map<String, String> indexerRuntimeProperties,
      @JsonProperty("indexerJvmConfig") List<String> indexerJvmConfig,
      @JsonProperty("overlordRuntimeProperties") Map<String, String> overlordRuntimeProperties,
      @JsonProperty("overlordJvmConfig") List<String> overlordJvmConfig,
      @JsonProperty("routerRuntimeProperties") Map<String, String> routerRuntimeProperties,
      @JsonProperty("routerJvmConfig") List<String> routerJvmConfig,
      @JsonProperty("coldHistoricalRuntimeProperties") Map<String, String> coldHistoricalRuntimeProperties,
      @JsonProperty("coldHistoricalJvmConfig") List<String> coldHistoricalJvmConfig,
      @JsonProperty("coldBrokerRuntimeProperties") Map<String, String> coldBrokerRuntimeProperties,
      @JsonProperty("coldBrokerJvmConfig") List<String> coldBrokerJvmConfig,
      @JsonProperty("peonRuntimeProperties") Map<String, String> peonRuntimeProperties,
      @JsonProperty("peonJvmConfig") List<String> peonJvmConfig
  )
  {
    // Each argument is stored by reference, with no copy or null check, so changes the caller
    // makes later to a passed map or list show through this object.
    this.minImplyVersion = minImplyVersion;

    this.commonRuntimeProperties = commonRuntimeProperties;

    this.brokerRuntimeProperties = brokerRuntimeProperties;
    this.brokerJvmConfig = brokerJvmConfig;

    this.coordinatorRuntimeProperties = coordinatorRuntimeProperties;
    this.coordinatorJvmConfig = coordinatorJvmConfig;

    this.historicalRuntimeProperties = historicalRuntimeProperties;
    this.historicalJvmConfig = historicalJvmConfig;

    this.middleManagerRuntimeProperties = middleManagerRuntimeProperties;
    this.middleManagerJvmConfig = middleManagerJvmConfig;

    this.indexerRuntimeProperties = indexerRuntimeProperties;
    this.indexerJvmConfig = indexerJvmConfig;

    this.overlordRuntimeProperties = overlordRuntimeProperties;
    this.overlordJvmConfig = overlordJvmConfig;

    this.routerRuntimeProperties = routerRuntimeProperties;
    this.routerJvmConfig = routerJvmConfig;

    this.coldBrokerRuntimeProperties = coldBrokerRuntimeProperties;
    this.coldBrokerJvmConfig = coldBrokerJvmConfig;

    this.coldHistoricalRuntimeProperties = coldHistoricalRuntimeProperties;
    this.coldHistoricalJvmConfig = coldHistoricalJvmConfig;

    this.peonRuntimeProperties = peonRuntimeProperties;
    this.peonJvmConfig = peonJvmConfig;
  }

  /**
   * All getters return the stored references directly, and null means the section was never set.
   */
  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public Map<String, String> getCommonRuntimeProperties()
  {
    return commonRuntimeProperties;
  }

  @JsonProperty
  public Map<String, String> getBrokerRuntimeProperties()
  {
    return brokerRuntimeProperties;
  }

  @JsonProperty
  public List<String> getBrokerJvmConfig()
  {
    return brokerJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getCoordinatorRuntimeProperties()
  {
    return coordinatorRuntimeProperties;
  }

  @JsonProperty
  public List<String> getCoordinatorJvmConfig()
  {
    return coordinatorJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getHistoricalRuntimeProperties()
  {
    return historicalRuntimeProperties;
  }

  @JsonProperty
  public List<String> getHistoricalJvmConfig()
  {
    return historicalJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getMiddleManagerRuntimeProperties()
  {
    return middleManagerRuntimeProperties;
  }

  @JsonProperty
  public List<String> getMiddleManagerJvmConfig()
  {
    return middleManagerJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getIndexerRuntimeProperties()
  {
    return indexerRuntimeProperties;
  }

  @JsonProperty
  public List<String> getIndexerJvmConfig()
  {
    return indexerJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getOverlordRuntimeProperties()
  {
    return overlordRuntimeProperties;
  }

  @JsonProperty
  public List<String> getOverlordJvmConfig()
  {
    return overlordJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getRouterRuntimeProperties()
  {
    return routerRuntimeProperties;
  }

  @JsonProperty
  public List<String> getRouterJvmConfig()
  {
    return routerJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getColdHistoricalRuntimeProperties()
  {
    return coldHistoricalRuntimeProperties;
  }

  @JsonProperty
  public List<String> getColdHistoricalJvmConfig()
  {
    return coldHistoricalJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getColdBrokerRuntimeProperties()
  {
    return coldBrokerRuntimeProperties;
  }

  @JsonProperty
  public List<String> getColdBrokerJvmConfig()
  {
    return coldBrokerJvmConfig;
  }

  @JsonProperty
  public Map<String, String> getPeonRuntimeProperties()
  {
    return peonRuntimeProperties;
  }

  @JsonProperty
  public List<String> getPeonJvmConfig()
  {
    return peonJvmConfig;
  }

  /**
   * Prints every field, null ones included, in the same grouping as the field declarations.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)

        .append("commonRuntimeProperties", commonRuntimeProperties)

        .append("brokerRuntimeProperties", brokerRuntimeProperties)
        .append("brokerJvmConfig", brokerJvmConfig)

        .append("coordinatorRuntimeProperties", coordinatorRuntimeProperties)
        .append("coordinatorJvmConfig", coordinatorJvmConfig)

        .append("historicalRuntimeProperties", historicalRuntimeProperties)
        .append("historicalJvmConfig", historicalJvmConfig)

        .append("middleManagerRuntimeProperties", middleManagerRuntimeProperties)
        .append("middleManagerJvmConfig", middleManagerJvmConfig)

        .append("indexerRuntimeProperties", indexerRuntimeProperties)
        .append("indexerJvmConfig", indexerJvmConfig)

        .append("overlordRuntimeProperties", overlordRuntimeProperties)
        .append("overlordJvmConfig", overlordJvmConfig)

        .append("routerRuntimeProperties", routerRuntimeProperties)
        .append("routerJvmConfig", routerJvmConfig)

        .append("coldHistoricalRuntimeProperties", coldHistoricalRuntimeProperties)
        .append("coldHistoricalJvmConfig", coldHistoricalJvmConfig)

        .append("coldBrokerRuntimeProperties", coldBrokerRuntimeProperties)
        .append("coldBrokerJvmConfig", coldBrokerJvmConfig)

        .append("peonRuntimeProperties", peonRuntimeProperties)
        .append("peonJvmConfig", peonJvmConfig)

        .toString();
  }

  /**
   * Layers other on top of this and returns a new object, leaving both inputs unchanged. Scalar
   * and list fields follow one rule: other's value wins whenever it is non-null. For example, this
   * broker JVM list ["-Xmx1g"] merged with other's ["-Xmx2g"] gives only ["-Xmx2g"], not both
   * lists joined. If other's list is null, ["-Xmx1g"] carries over.
   */
  public DruidConfiguration merge(DruidConfiguration other)
  {
    // A null overlay changes nothing, so the same instance comes back rather than a copy.
    if (other == null) {
      return this;
    }

    // When both versions are set, the result takes other's version. In getForImplyVersion that is
    // the higher minimum, because entries are merged in ascending order.
    ComparableVersion minImplyVersion = other.minImplyVersion != null
        ? other.minImplyVersion
        : this.minImplyVersion;

    // How keys from the two maps combine is decided by MapUtils.mergePropertyMap; this map is
    // passed first and other's second, the same base-then-overlay order used for every property
    // map below.
    Map<String, String> commonRuntimeProperties = MapUtils.mergePropertyMap(
        this.commonRuntimeProperties,
        other.commonRuntimeProperties
    );

    Map<String, String> brokerRuntimeProperties = MapUtils.mergePropertyMap(
        this.brokerRuntimeProperties,
        other.brokerRuntimeProperties
    );
    // The chosen list object itself goes into the result, so the merged configuration shares it
    // with whichever input it came from.
    List<String> brokerJvmConfig = other.brokerJvmConfig != null ? other.brokerJvmConfig : this.brokerJvmConfig;

    Map<String, String> coordinatorRuntimeProperties = MapUtils.mergePropertyMap(
        this.coordinatorRuntimeProperties,
        other.coordinatorRuntimeProperties
    );
    List<String> coordinatorJvmConfig = other.coordinatorJvmConfig != null
        ? other.coordinatorJvmConfig
        : this.coordinatorJvmConfig;

    Map<String, String> historicalRuntimeProperties = MapUtils.mergePropertyMap(
        this.historicalRuntimeProperties,
        other.historicalRuntimeProperties
    );
    List<String> historicalJvmConfig = other.historicalJvmConfig != null
        ? other.historicalJvmConfig
        : this.historicalJvmConfig;

    Map<String, String> middleManagerRuntimeProperties = MapUtils.mergePropertyMap(
        this.middleManagerRuntimeProperties,
        other.middleManagerRuntimeProperties
    );
    List<String> middleManagerJvmConfig = other.middleManagerJvmConfig != null
        ? other.middleManagerJvmConfig
        : this.middleManagerJvmConfig;

    Map<String, String> indexerRuntimeProperties = MapUtils.mergePropertyMap(
        this.indexerRuntimeProperties,
        other.indexerRuntimeProperties
    );
    List<String> indexerJvmConfig = other.indexerJvmConfig != null ? other.indexerJvmConfig : this.indexerJvmConfig;

    Map<String, String> overlordRuntimeProperties = MapUtils.mergePropertyMap(
        this.overlordRuntimeProperties,
        other.overlordRuntimeProperties
    );
    List<String> overlordJvmConfig = other.overlordJvmConfig != null ? other.overlordJvmConfig : this.overlordJvmConfig;

    Map<String, String> routerRuntimeProperties = MapUtils.mergePropertyMap(
        this.routerRuntimeProperties,
        other.routerRuntimeProperties
    );
    List<String> routerJvmConfig = other.routerJvmConfig != null ? other.routerJvmConfig : this.routerJvmConfig;

    Map<String, String> coldHistoricalRuntimeProperties = MapUtils.mergePropertyMap(
        this.coldHistoricalRuntimeProperties,
        other.coldHistoricalRuntimeProperties
    );
    List<String> coldHistoricalJvmConfig = other.coldHistoricalJvmConfig != null
        ? other.coldHistoricalJvmConfig
        : this.coldHistoricalJvmConfig;

    Map<String, String> coldBrokerRuntimeProperties = MapUtils.mergePropertyMap(
        this.coldBrokerRuntimeProperties,
        other.coldBrokerRuntimeProperties
    );
    List<String> coldBrokerJvmConfig = other.coldBrokerJvmConfig != null
        ? other.coldBrokerJvmConfig
        : this.coldBrokerJvmConfig;

    Map<String, String> peonRuntimeProperties = MapUtils.mergePropertyMap(
        this.peonRuntimeProperties,
        other.peonRuntimeProperties
    );
    // The peon list follows the same whole-list replacement as the other JVM lists.
    List<String> peonJvmConfig = other.peonJvmConfig != null ? other.peonJvmConfig : this.peonJvmConfig;

    // Arguments must match the constructor's order exactly; a swapped pair of same-typed maps or
    // lists would compile but silently move settings between services.
    return new DruidConfiguration(
        minImplyVersion,
        commonRuntimeProperties,
        brokerRuntimeProperties,
        brokerJvmConfig,
        coordinatorRuntimeProperties,
        coordinatorJvmConfig,
        historicalRuntimeProperties,
        historicalJvmConfig,
        middleManagerRuntimeProperties,
        middleManagerJvmConfig,
        indexerRuntimeProperties,
        indexerJvmConfig,
        overlordRuntimeProperties,
        overlordJvmConfig,
        routerRuntimeProperties,
        routerJvmConfig,
        coldHistoricalRuntimeProperties,
        coldHistoricalJvmConfig,
        coldBrokerRuntimeProperties,
        coldBrokerJvmConfig,
        peonRuntimeProperties,
        peonJvmConfig
    );
  }

  /**
   * True only when a minimum version is set and at least one section is non-null. An empty map or
   * list still counts as present, because only nulls are tested.
   */
  public boolean isNotEmpty()
  {
    // A configuration without minImplyVersion is reported empty even if every section is filled,
    // and one with a version but no sections is reported empty too.
    return minImplyVersion != null && (commonRuntimeProperties != null
        || brokerRuntimeProperties != null
        || brokerJvmConfig != null
        || coordinatorRuntimeProperties != null
        || coordinatorJvmConfig != null
        || historicalRuntimeProperties != null
        || historicalJvmConfig != null
        || middleManagerRuntimeProperties != null
        || middleManagerJvmConfig != null
        || indexerRuntimeProperties != null
        || indexerJvmConfig != null
        || overlordRuntimeProperties != null
        || overlordJvmConfig != null
        || routerRuntimeProperties != null
        || routerJvmConfig != null
        || coldHistoricalRuntimeProperties != null
        || coldHistoricalJvmConfig != null
        || coldBrokerRuntimeProperties != null
        || coldBrokerJvmConfig != null
        || peonRuntimeProperties != null
        || peonJvmConfig != null);
  }

  /**
   * Compares all twenty-two fields by value, using the maps' and lists' own equals, so two
   * separately deserialized but identical configurations are equal.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof means a subclass instance never equals a DruidConfiguration,
    // even with identical fields.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DruidConfiguration that = (DruidConfiguration) o;
    // Objects.equals treats two nulls as equal, so unset sections on both sides match, but an
    // unset section never matches an empty one.
    return Objects.equals(minImplyVersion, that.minImplyVersion)
        && Objects.equals(commonRuntimeProperties, that.commonRuntimeProperties)
        && Objects.equals(brokerRuntimeProperties, that.brokerRuntimeProperties)
        && Objects.equals(brokerJvmConfig, that.brokerJvmConfig)
        && Objects.equals(coordinatorRuntimeProperties, that.coordinatorRuntimeProperties)
        && Objects.equals(coordinatorJvmConfig, that.coordinatorJvmConfig)
        && Objects.equals(historicalRuntimeProperties, that.historicalRuntimeProperties)
        && Objects.equals(historicalJvmConfig, that.historicalJvmConfig)
        && Objects.equals(middleManagerRuntimeProperties, that.middleManagerRuntimeProperties)
        && Objects.equals(middleManagerJvmConfig, that.middleManagerJvmConfig)
        && Objects.equals(indexerRuntimeProperties, that.indexerRuntimeProperties)
        && Objects.equals(indexerJvmConfig, that.indexerJvmConfig)
        && Objects.equals(overlordRuntimeProperties, that.overlordRuntimeProperties)
        && Objects.equals(overlordJvmConfig, that.overlordJvmConfig)
        && Objects.equals(routerRuntimeProperties, that.routerRuntimeProperties)
        && Objects.equals(routerJvmConfig, that.routerJvmConfig)
        && Objects.equals(coldHistoricalRuntimeProperties, that.coldHistoricalRuntimeProperties)
        && Objects.equals(coldHistoricalJvmConfig, that.coldHistoricalJvmConfig)
        && Objects.equals(coldBrokerRuntimeProperties, that.coldBrokerRuntimeProperties)
        && Objects.equals(coldBrokerJvmConfig, that.coldBrokerJvmConfig)
        && Objects.equals(peonRuntimeProperties, that.peonRuntimeProperties)
        && Objects.equals(peonJvmConfig, that.peonJvmConfig);
  }

  /**
   * Hashes the same twenty-two fields that equals compares, which keeps equal objects at equal
   * hash codes as HashMap and HashSet require.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(
        minImplyVersion,
        commonRuntimeProperties,
        brokerRuntimeProperties,
        brokerJvmConfig,
        coordinatorRuntimeProperties,
        coordinatorJvmConfig,
        historicalRuntimeProperties,
        historicalJvmConfig,
        middleManagerRuntimeProperties,
        middleManagerJvmConfig,
        indexerRuntimeProperties,
        indexerJvmConfig,
        overlordRuntimeProperties,
        overlordJvmConfig,
        routerRuntimeProperties,
        routerJvmConfig,
        coldHistoricalRuntimeProperties,
        coldHistoricalJvmConfig,
        coldBrokerRuntimeProperties,
        coldBrokerJvmConfig,
        peonRuntimeProperties,
        peonJvmConfig
    );
  }

  /**
   * Builds the effective configuration for one version by merging every applicable entry from
   * oldest to newest. For example, entries with minimums 1.0, 2.0 and 3.0 and a requested 2.5 give
   * the 1.0 entry overlaid by 2.0. The 3.0 entry is skipped, and the result carries minimum 2.0.
   * The result is null when no entry applies.
   */
  public static DruidConfiguration getForImplyVersion(ImplyVersion version, RefreshableConstants refreshableConstants)
  {
    // Without a comparable version nothing can be filtered, so the method returns null instead of
    // a merge.
    if (Objects.isNull(version) || Objects.isNull(version.getComparableVersion())) {
      return null;
    }
    // Sorted ascending so that configurations for newer versions are merged last and override older ones.
    final List<DruidConfiguration> configurations = refreshableConstants.getDruidConfigurations().stream().sorted(
        Comparator.comparing(DruidConfiguration::getMinImplyVersion)
    ).collect(Collectors.toList());

    // Stays null until the first matching entry, which is used as the starting layer unchanged
    // rather than merged into an empty object.
    DruidConfiguration mergedConfiguration = null;

    // The loop walks the whole sorted list, so entries with a minimum above the requested version
    // are checked and skipped rather than ending the scan.
    for (DruidConfiguration configuration : configurations) {
      // The comparison is inclusive, so an entry whose minimum equals the requested version
      // applies.
      if (configuration.getMinImplyVersion().compareTo(version.getComparableVersion()) <= 0) {
        // Each later match is passed as other, so its non-null values override everything merged
        // so far.
        mergedConfiguration = mergedConfiguration == null ? configuration : mergedConfiguration.merge(configuration);
      }
    }

    // A single matching entry comes back as the same instance held by RefreshableConstants, not a
    // copy.
    return mergedConfiguration;
  }
}
