/*
 * Maps role names to lists of Druid resource actions for Imply versions from a minimum onward,
 * with Lombok generating getters, equality, a builder and private constructors. Lookup picks the
 * entry with the highest minimum not above the requested version, the same way the extension
 * settings are chosen.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.security.druid.ResourceAction;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Singular;

import org.apache.commons.collections4.MapUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@Getter
@EqualsAndHashCode
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class DruidRoleMapping
{
  @JsonProperty
  private final ComparableVersion minImplyVersion;

  @JsonProperty
  @Singular
  private final Map<String, List<ResourceAction>> roles;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("roles", roles)
        .build();
  }

  public boolean isNotEmpty()
  {
    return minImplyVersion != null && MapUtils.isNotEmpty(roles);
  }

  /**
   * Returns null for a null version or when every minimum exceeds it.
   */
  public static DruidRoleMapping getForImplyVersion(ImplyVersion version, RefreshableConstants refreshableConstants)
  {
    if (version == null || version.getComparableVersion() == null) {
      return null;
    } else {
      return refreshableConstants.getDruidRoleMappings().stream()
          .sorted(Comparator.comparing(DruidRoleMapping::getMinImplyVersion).reversed())
          .filter(x -> version.getComparableVersion().compareTo(x.getMinImplyVersion()) >= 0)
          .findFirst()
          .orElse(null);
    }
  }
}
