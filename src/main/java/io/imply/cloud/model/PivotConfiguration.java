/*
 * Pairs a minimum Imply version with a Pivot config map and picks the pair that fits a given
 * version. getForImplyVersion sorts the configurations from RefreshableConstants by
 * minImplyVersion, highest first. It then returns the first one whose minimum the version reaches,
 * so the highest qualifying minimum wins. equals and hashCode compare both fields and treat nulls
 * as equal.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class PivotConfiguration
{
  private final ComparableVersion minImplyVersion;
  private final Map<String, Object> config;

  @JsonCreator
  public PivotConfiguration(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("config") Map<String, Object> config
  )
  {
    this.minImplyVersion = minImplyVersion;
    this.config = config;
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public Map<String, Object> getConfig()
  {
    return config;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("config", config)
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

    PivotConfiguration that = (PivotConfiguration) o;

    // A null field is equal only to a null field, and hashCode gives null a zero hash to match.
    if (minImplyVersion != null ? !minImplyVersion.equals(that.minImplyVersion) : that.minImplyVersion != null) {
      return false;
    }
    return config != null ? config.equals(that.config) : that.config == null;

  }

  @Override
  public int hashCode()
  {
    int result = minImplyVersion != null ? minImplyVersion.hashCode() : 0;
    result = 31 * result + (config != null ? config.hashCode() : 0);
    return result;
  }

  public static PivotConfiguration getForImplyVersion(ImplyVersion version, RefreshableConstants refreshableConstants)
  {
    // With minimums 3.0 and 3.4, version 3.2 skips 3.4 and gets the 3.0 entry, while 2.9 gets
    // null. A null version, or a version with no comparable form, also returns null.
    return version == null || version.getComparableVersion() == null ? null
           : refreshableConstants.getPivotConfigurations().stream()
                                 .sorted(Comparator.comparing(PivotConfiguration::getMinImplyVersion).reversed())
                                 .filter(x -> version.getComparableVersion().compareTo(x.getMinImplyVersion()) >= 0)
                                 .findFirst()
                                 .orElse(null);
  }
}
