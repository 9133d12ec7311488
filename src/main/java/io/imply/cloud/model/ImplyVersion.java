/*
 * Holds one Imply version entry: its version string, description, bundle, parsed ordering key,
 * visibility list and flags. All fields are final and set through the builder or the all-argument
 * constructor. A caller usually passes an entry through withDefaultsForUnset to fill unset fields,
 * then checks it with isValid or validate. Equality compares only version, bundleId and
 * comparableVersion.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;
import io.imply.cloud.validators.ImplyBundleExists;
import io.imply.cloud.validators.ImplyVersionFormat;

import java.util.List;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.RequiredArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

@SuperBuilder(toBuilder = true)
@RequiredArgsConstructor
@NoArgsConstructor(access = AccessLevel.PROTECTED, force = true)
@EqualsAndHashCode(of = {"version", "bundleId", "comparableVersion"})
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class ImplyVersion
{
  @Getter
  @JsonProperty
  @ImplyVersionFormat
  private final String version; // the version name (eg. 3.9)

  @Getter
  @JsonProperty
  private final String description;

  @Getter
  @JsonProperty
  @ImplyBundleExists
  private final String bundleId; // bundle to use for this version (defaults to imply-<version>)

  @Getter(AccessLevel.PRIVATE)
  @JsonProperty("default")
  private final Boolean defaultVersion;

  // Accepted from JSON input but never written back out, as with hidden.
  @Getter
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  private final List<String> visibilityWhitelist;

  @Getter
  @JsonProperty
  private final ComparableVersion comparableVersion; // the version string parsed for ordering

  @Getter(AccessLevel.PRIVATE)
  @JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
  private final Boolean hidden; // whether this version is hidden. empty means false

  @Getter(AccessLevel.PRIVATE)
  @JsonProperty
  private final Boolean current; // whether or not this version is the current Imply version

  // Flags are passed as false rather than null, so withDefaultsForUnset keeps them false instead
  // of turning current to true.
  private ImplyVersion(String version)
  {
    this(version, null, null, false, null, null, false, false);
  }

  // Without refreshableConstants the ordering key stays null, and withDefaultsForUnset later
  // parses it from the version string.
  public ImplyVersion(String version, RefreshableConstants refreshableConstants)
  {
    this(
        version,
        null,
        null,
        false,
        null,
        refreshableConstants != null ? refreshableConstants.lookupComparableVersion(version) : null,
        false,
        false
    );
  }

  // Replaces only null fields. For version 3.9 with no bundle, bundleId becomes imply-3.9 and
  // comparableVersion is parsed from 3.9. An unset default or current flag becomes true and an
  // unset hidden flag becomes false, while explicit values, including false, are kept.
  public ImplyVersion withDefaultsForUnset()
  {
    return new ImplyVersion(
        this.version,
        this.description,
        ObjectUtils.getIfNull(
            this.bundleId,
            () -> this.version == null
                  ? null
                  : String.format("imply-%s", this.version)
        ),
        BooleanUtils.isNotFalse(this.defaultVersion), // this.defaultVersion == null || this.defaultVersion == true
        this.visibilityWhitelist,
        ObjectUtils.getIfNull(
            this.comparableVersion,
            () -> this.version == null
                  ? null
                  : new ComparableVersion(this.version)
        ),
        ObjectUtils.defaultIfNull(this.hidden, false),
        ObjectUtils.defaultIfNull(this.current, true)
    );
  }

  public boolean isValid()
  {
    // Uses emptiness checks, so a whitespace-only version passes here but fails validate.
    return !Strings.isNullOrEmpty(version) && !Strings.isNullOrEmpty(bundleId) && comparableVersion != null;
  }

  // Appends one error per problem and never clears the list. A blank version skips the format
  // check, so it yields at most one version error.
  public void validate(List<ImplyConstraintViolation> results)
  {
    if (StringUtils.isBlank(version)) {
      results.add(ImplyConstraintViolation.error("implyVersionFull.version", "[version] cannot be empty"));
    } else if (!version.matches("^(\\d+)\\.(\\d+)(?:[\\.|-](\\d+))?(?:\\.(\\d+))?.*")) {
      results.add(ImplyConstraintViolation.error("implyVersionFull.version", "[version] format is invalid"));
    }

    if (StringUtils.isBlank(bundleId)) {
      results.add(ImplyConstraintViolation.error("implyVersionFull.bundleId", "[bundleId] cannot be empty"));
    }

    if (comparableVersion == null) {
      results.add(ImplyConstraintViolation.error("implyVersionFull.comparableVersion", "[comparableVersion] cannot be empty"));
    }
  }

  public boolean isDefaultVersion()
  {
    // An unset flag reads as false here, unlike in withDefaultsForUnset, so call that first when
    // null should mean the default.
    return BooleanUtils.isTrue(this.defaultVersion);
  }

  public boolean isHidden()
  {
    return BooleanUtils.isTrue(this.hidden);
  }

  public boolean isCurrent()
  {
    return BooleanUtils.isTrue(this.current);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("version", version)
        .append("description", description)
        .append("bundleId", bundleId)
        .append("defaultVersion", defaultVersion)
        .append("visibilityWhitelist", visibilityWhitelist)
        .append("comparableVersion", comparableVersion)
        .append("hidden", hidden)
        .append("current", current)
        .toString();
  }
}
