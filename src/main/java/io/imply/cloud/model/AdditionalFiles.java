/*
 * Versioned set of user files: each entry applies from its minImplyVersion upward, and
 * getForImplyVersion picks, from the list in RefreshableConstants, the entry that fits a given
 * version. Equality and hashing cover both fields, so entries with the same version and files are
 * equal.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class AdditionalFiles
{
  private final ComparableVersion minImplyVersion;
  private final List<UserFile> files;

  @JsonCreator
  public AdditionalFiles(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("files") List<UserFile> files
  )
  {
    this.minImplyVersion = minImplyVersion;
    this.files = files;
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public List<UserFile> getFiles()
  {
    return files;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("files", files)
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
    AdditionalFiles that = (AdditionalFiles) o;
    return Objects.equals(minImplyVersion, that.minImplyVersion) &&
           Objects.equals(files, that.files);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(minImplyVersion, files);
  }

  /**
   * Picks the entry with the highest minImplyVersion not above the given version. Example: entries
   * 1.0, 2.0, 3.0 and version 2.5 sort to 3.0, 2.0, 1.0; 3.0 is filtered out and 2.0 is returned.
   * A version below every entry, a null version or a null comparable version gives null.
   */
  public static AdditionalFiles getForImplyVersion(ImplyVersion version, RefreshableConstants refreshableConstants)
  {
    return version != null && version.getComparableVersion() != null ?
           refreshableConstants
      .getAdditionalFiles()
      .stream()
      .sorted(Comparator.comparing(AdditionalFiles::getMinImplyVersion)
                        .reversed())
      .filter(x -> version.getComparableVersion().compareTo(x.getMinImplyVersion()) >= 0)
      .findFirst()
      .orElse(null) : null;
  }
}
