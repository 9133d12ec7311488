/*
 * Maps regions to image identifiers for one architecture, valid from a minimum version upward;
 * getForComparableImplyVersion searches the list of these entries held in RefreshableConstants.
 * Architecture defaults to X86_64 both when an entry is built and when a caller looks one up, so
 * omitting it on either side still matches.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.Map;
import java.util.Objects;

public class AmiRegion
{
  private final ComparableVersion minImplyVersion;
  private final Map<Region, String> regions;
  private final Architecture architecture;

  @JsonCreator
  public AmiRegion(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("regions") Map<Region, String> regions,
      @JsonProperty("architecture") Architecture architecture
  )
  {
    this.minImplyVersion = minImplyVersion;
    this.regions = regions;
    // A missing architecture becomes X86_64, so the lookup's equals call never runs on a null
    // field.
    this.architecture = architecture == null ? Architecture.X86_64 : architecture;
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public Map<Region, String> getRegions()
  {
    return regions;
  }

  @JsonProperty
  public Architecture getArchitecture()
  {
    return architecture;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("regions", regions)
        .append("architecture", architecture)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AmiRegion amiRegion = (AmiRegion) o;
    return Objects.equals(minImplyVersion, amiRegion.minImplyVersion) &&
           Objects.equals(regions, amiRegion.regions) &&
           Objects.equals(architecture, amiRegion.architecture);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(minImplyVersion, regions, architecture);
  }

  /**
   * Sorts entries by minImplyVersion descending and returns the regions of the first one at or
   * below the version with a matching architecture. Example: entries 1.0 x86_64, 2.0 arm64, 3.0
   * x86_64, version 2.5 and null architecture: 3.0 is too new, 2.0 is arm64, so the 1.0 map is
   * returned. No match or a null version gives an empty immutable map.
   */
  public static Map<Region, String> getForComparableImplyVersion(ComparableVersion comparableVersion, Architecture architecture, RefreshableConstants refreshableConstants)
  {
    return comparableVersion == null ?
           ImmutableMap.of() :
           refreshableConstants
               .getAmiForRegion()
               .stream()
               .sorted(Comparator.comparing(AmiRegion::getMinImplyVersion)
                                 .reversed())
               .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
               .filter(x -> x.architecture.equals(architecture == null ? Architecture.X86_64 : architecture))
               .map(AmiRegion::getRegions)
               .findFirst()
               .orElseGet(ImmutableMap::of);
  }
}
