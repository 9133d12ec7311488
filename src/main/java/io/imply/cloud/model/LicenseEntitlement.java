/*
 * Holds one license entitlement as a JSON-mapped value, built through Lombok's builder or its
 * all-args constructor. Static helpers read the entitlement list held by RefreshableConstants.
 * They collect the ids of every entry or only of those marked always enabled, or test whether a
 * given id list holds any id missing from that list.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.BooleanUtils;

@Getter
@EqualsAndHashCode
@Builder
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class LicenseEntitlement
{
  @JsonProperty
  private String id;

  @JsonProperty
  private String name;

  @JsonProperty
  private String description;

  /**
   * As a primitive it is false whenever JSON or the builder leaves it unset.
   */
  @JsonProperty
  private boolean alwaysEnabled;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("id", id)
        .append("name", name)
        .append("description", description)
        .append("alwaysEnabled", alwaysEnabled)
        .toString();
  }

  public static List<String> getLicenseEntitlementsAlwaysEnabled(RefreshableConstants refreshableConstants)
  {
    // isTrue receives the autoboxed primitive, so this keeps exactly the entries whose
    // alwaysEnabled is true, in list order.
    return refreshableConstants.getLicenseEntitlements().stream().filter(x -> BooleanUtils.isTrue(x.alwaysEnabled))
                               .map(LicenseEntitlement::getId)
                               .collect(Collectors.toList());
  }

  public static Boolean hasInvalidLicenseEntitlements(
      List<String> licenseEntitlements,
      RefreshableConstants refreshableConstants
  )
  {
    // Ids go into a set so that each lookup below is a hash check; duplicate ids collapse into
    // one.
    final Set<String> validLicenseEntitlements = refreshableConstants.getLicenseEntitlements()
                                                                     .stream()
                                                                     .map(LicenseEntitlement::getId)
                                                                     .collect(Collectors.toSet());
    // Returns true as soon as one given id is unknown: [a, x] checked against known ids {a, b}
    // gives true, and an empty input list gives false.
    return licenseEntitlements.stream().anyMatch(x -> !validLicenseEntitlements.contains(x));
  }

  public static List<String> getAllLicenseEntitlements(RefreshableConstants refreshableConstants)
  {
    return refreshableConstants.getLicenseEntitlements()
                               .stream()
                               .map(LicenseEntitlement::getId)
                               .collect(Collectors.toList());
  }
}
