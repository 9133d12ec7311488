/*
 * Holds one versioned set of Druid extension settings read from JSON: the extensions loaded by
 * default, optional extensions with their paths, and Hadoop dependency coordinates and paths, all
 * tied to the lowest Imply version they apply to. The constructor also derives a combined set of
 * extension names. The static lookup takes the candidate sets from RefreshableConstants and
 * returns the one whose minimum version is the highest that does not exceed the requested version.
 * A newer set therefore replaces an older one completely rather than being merged with it.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DruidExtensions
{
  /**
   * Lowest Imply version this set applies to; getForImplyVersion sorts and compares on it, so
   * every configured entry needs one.
   */
  private final ComparableVersion minImplyVersion;
  private final List<String> baseLoadList;
  private final List<String> baseExtensionPaths;
  private final List<String> optionalExtensions;
  private final Map<String, String> optionalExtensionPaths;
  private final List<String> defaultHadoopCoordinates;
  private final List<String> baseHadoopDependenciesPaths;
  /**
   * Derived from baseLoadList and optionalExtensions in the constructor, not passed in, and left
   * out of equals, hashCode and toString.
   */
  private final Set<String> allExtensions;

  @JsonCreator
  public DruidExtensions(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("baseLoadList") List<String> baseLoadList,
      @JsonProperty("baseExtensionPaths") List<String> baseExtensionPaths,
      @JsonProperty("optionalExtensions") List<String> optionalExtensions,
      @JsonProperty("optionalExtensionPaths") Map<String, String> optionalExtensionPaths,
      @JsonProperty("defaultHadoopCoordinates") List<String> defaultHadoopCoordinates,
      @JsonProperty("baseHadoopDependenciesPaths") List<String> baseHadoopDependenciesPaths
  )
  {
    this.minImplyVersion = minImplyVersion;
    this.baseLoadList = baseLoadList;
    this.baseExtensionPaths = baseExtensionPaths;
    this.optionalExtensions = optionalExtensions;
    this.optionalExtensionPaths = optionalExtensionPaths;
    this.defaultHadoopCoordinates = defaultHadoopCoordinates;
    this.baseHadoopDependenciesPaths = baseHadoopDependenciesPaths;
    // Guava's ImmutableSet keeps first-insertion order and drops duplicates, so a name in both
    // lists appears once; it rejects null elements, and both lists must be non-null here. For
    // example, base [a, b] and optional [b, c] give {a, b, c}.
    this.allExtensions = ImmutableSet.<String>builder().addAll(baseLoadList).addAll(optionalExtensions).build();
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  public List<String> getBaseLoadList()
  {
    return baseLoadList;
  }

  public List<String> getBaseExtensionPaths()
  {
    return baseExtensionPaths;
  }

  @JsonProperty
  public List<String> getOptionalExtensions()
  {
    return optionalExtensions;
  }

  public Map<String, String> getOptionalExtensionPaths()
  {
    return optionalExtensionPaths;
  }

  public List<String> getDefaultHadoopCoordinates()
  {
    return defaultHadoopCoordinates;
  }

  public List<String> getBaseHadoopDependenciesPaths()
  {
    return baseHadoopDependenciesPaths;
  }

  public Set<String> getAllExtensions()
  {
    return allExtensions;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("baseLoadList", baseLoadList)
        .append("baseExtensionPaths", baseExtensionPaths)
        .append("optionalExtensions", optionalExtensions)
        .append("optionalExtensionPaths", optionalExtensionPaths)
        .append("defaultHadoopCoordinates", defaultHadoopCoordinates)
        .append("baseHadoopDependenciesPaths", baseHadoopDependenciesPaths)
        .toString();
  }

  /**
   * Compares the seven constructor fields with null-safe checks; allExtensions is skipped because
   * it follows from two of them.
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

    DruidExtensions that = (DruidExtensions) o;

    if (minImplyVersion != null ? !minImplyVersion.equals(that.minImplyVersion) : that.minImplyVersion != null) {
      return false;
    }
    if (baseLoadList != null ? !baseLoadList.equals(that.baseLoadList) : that.baseLoadList != null) {
      return false;
    }
    if (baseExtensionPaths != null ? !baseExtensionPaths.equals(that.baseExtensionPaths) : that.baseExtensionPaths != null) {
      return false;
    }
    if (optionalExtensions != null ? !optionalExtensions.equals(that.optionalExtensions) : that.optionalExtensions != null) {
      return false;
    }
    if (optionalExtensionPaths != null ? !optionalExtensionPaths.equals(that.optionalExtensionPaths) : that.optionalExtensionPaths != null) {
      return false;
    }
    if (defaultHadoopCoordinates != null ? !defaultHadoopCoordinates.equals(that.defaultHadoopCoordinates) : that.defaultHadoopCoordinates != null) {
      return false;
    }
    return baseHadoopDependenciesPaths != null ? baseHadoopDependenciesPaths.equals(that.baseHadoopDependenciesPaths) : that.baseHadoopDependenciesPaths == null;
  }

  /**
   * Folds the same seven fields with the multiply-by-31 pattern, counting null as 0, so equal
   * objects get equal hashes.
   */
  @Override
  public int hashCode()
  {
    int result = minImplyVersion != null ? minImplyVersion.hashCode() : 0;
    result = 31 * result + (baseLoadList != null ? baseLoadList.hashCode() : 0);
    result = 31 * result + (baseExtensionPaths != null ? baseExtensionPaths.hashCode() : 0);
    result = 31 * result + (optionalExtensions != null ? optionalExtensions.hashCode() : 0);
    result = 31 * result + (optionalExtensionPaths != null ? optionalExtensionPaths.hashCode() : 0);
    result = 31 * result + (defaultHadoopCoordinates != null ? defaultHadoopCoordinates.hashCode() : 0);
    result = 31 * result + (baseHadoopDependenciesPaths != null ? baseHadoopDependenciesPaths.hashCode() : 0);
    return result;
  }

  /**
   * Returns null when the version or its comparable form is null, and also when every entry's
   * minimum exceeds the version.
   */
  public static DruidExtensions getForImplyVersion(ImplyVersion version, RefreshableConstants refreshableConstants)
  {
    if (version == null || version.getComparableVersion() == null) {
      return null;
    } else {
      // Sorting by minimum version descending and taking the first entry at or below the requested
      // version selects the closest lower bound. With entries for 2.0, 3.0 and 4.0 and version
      // 3.5, the order is 4.0, 3.0, 2.0; 4.0 fails the filter and 3.0 is returned. Entries with
      // equal minimums keep their list order because the stream sort is stable, so the earlier one
      // wins.
      return refreshableConstants.getDruidExtensions().stream()
          .sorted(Comparator.comparing(DruidExtensions::getMinImplyVersion).reversed())
          .filter(x -> version.getComparableVersion().compareTo(x.getMinImplyVersion()) >= 0)
          .findFirst()
          .orElse(null);
    }
  }
}
