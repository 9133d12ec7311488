/*
 * Describes the Pivot web UI's authentication setup: a mode (type), an optional link url, a role
 * authority and YAML options text. It is immutable; merge, mergeDiff, filterNonNullFields and
 * withDefaultsForUnset each build a new instance from field-by-field rules. validate reports
 * missing or malformed fields, and getConfig turns a valid instance into the settings map for
 * Pivot. Only the four @JsonProperty fields are serialized, and null ones are omitted.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.Constants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.util.DiffUtils;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ToStringBuilder;
import io.imply.cloud.util.YAML;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.Diffable;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
@Value
@NonFinal
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@Builder(toBuilder = true, builderClassName = "Builder")
public class Pivot implements Mergeable<Pivot>, Diffable<Pivot>
{
  private static final Logger log = Logger.from(Pivot.class);

  @JsonProperty
  Type type;

  @JsonProperty
  String url;

  @JsonProperty
  RoleAuthority roleAuthority;

  @JsonProperty
  String options;

  /**
   * Fields set on other take priority, and this instance's values fill the gaps; a null other
   * returns this unchanged.
   */
  public Pivot merge(Pivot other)
  {
    if (other == null) {
      return this;
    }
    return new Pivot(
        ObjectUtils.<Pivot.Type>defaultIfNull(other.type, type),
        ObjectUtils.<String>defaultIfNull(other.url, url),
        ObjectUtils.<RoleAuthority>defaultIfNull(other.roleAuthority, roleAuthority),
        ObjectUtils.<String>defaultIfNull(other.options, options)
    );
  }

  @Override
  public Pivot mergeDiff(Pivot other)
  {
    // Builds a pivot that keeps only what differs from other; options becomes null when both
    // strings are equal, including when both are null.
    if (other == null) {
      return this;
    }
    return new Pivot(
        DiffUtils.nullIf(type, other.type),
        DiffUtils.nullIf(url, other.url),
        DiffUtils.nullIf(roleAuthority, other.roleAuthority),
        StringUtils.equals(options, other.options) ? null : options
    );
  }

  @Override
  public DiffResult<Pivot> diff(Pivot other)
  {
    return new ReflectionDiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  /**
   * Keeps only the fields that are set in the filter
   *
   * @param filter pivot whose non-null fields select which fields to keep
   * @return new pivot object with the selected fields of this one
   */
  public Pivot filterNonNullFields(Pivot filter)
  {
    // With no filter nothing is selected, so every field of the result is null.
    if (filter == null) {
      return new Pivot();
    } else {
      return new Pivot(
          filter.type == null ? null : type,
          filter.url == null ? null : url,
          filter.roleAuthority == null ? null : roleAuthority,
          filter.options == null ? null : options
      );
    }
  }

  /**
   * Fills in defaults for type and, for configurable types, roleAuthority
   *
   * @return new instance of itself, with type and roleAuthority set
   */
  public Pivot withDefaultsForUnset()
  {
    // A null type becomes PROXIED. Only OIDC and LDAP are configurable: they get EXTERNAL when
    // roleAuthority is unset, while PROXIED and NATIVE always drop roleAuthority to null.
    Type type = ObjectUtils.defaultIfNull(this.type, Type.PROXIED);
    return new Pivot(
        type,
        this.url,
        type.isConfigurable() ? ObjectUtils.defaultIfNull(this.roleAuthority, RoleAuthority.EXTERNAL) : null,
        this.options
    );
  }

  public enum Type
  {
    /**
     * The flag marks the types that need a role authority and YAML options, which validate checks
     * and getConfig passes through.
     */
    PROXIED(false),
    NATIVE(false),
    OIDC(true),
    LDAP(true);

    /**
     * Serializes and deserializes the constant by its lowercase name, so OIDC appears as "oidc".
     */
    @JsonValue
    public String lowerCaseName()
    {
      return this.name().toLowerCase();
    }

    @Getter
    private final boolean isConfigurable;

    Type(boolean isConfigurable)
    {
      this.isConfigurable = isConfigurable;
    }
  }

  public enum RoleAuthority
  {
    NATIVE,
    EXTERNAL;

    @JsonValue
    public String lowerCaseName()
    {
      return this.name().toLowerCase();
    }
  }

  public void validate(List<ImplyConstraintViolation> results)
  {
    // Returns early because the remaining checks depend on the type.
    if (type == null) {
      results.add(ImplyConstraintViolation.error("pivot.type", "[pivot.type] must be set"));
      return;
    }

    if (type != null && type.isConfigurable() && roleAuthority == null) {
      results.add(ImplyConstraintViolation.error("pivot.roleAuthority", "[pivot.roleAuthority] must be set"));
    }

    // For configurable types the options text must pass YAML.isYaml, since getConfig parses it
    // with YAML.fromYaml.
    if (type != null && type.isConfigurable() && !YAML.isYaml(options)) {
      results.add(ImplyConstraintViolation.error("pivot.options", "[pivot.options] is not valid YAML"));
    }
  }

  @Override
  public boolean isEmpty() {
    return type == null && url == null && roleAuthority == null && options == null;
  }

  public Map<String, Object> getConfig() throws IOException
  {
    // PROXIED, or no type at all, yields only the header user mode and ignores url, roleAuthority
    // and options.
    if (type == null || Type.PROXIED.equals(type)) {
      return ImmutableMap.of("userMode", "header-user");
    }
    ImmutableMap.Builder<String, Object> builder = ImmutableMap.builder();
    if (Type.NATIVE.equals(type)) {
      builder.put("userMode", "native-users");
    } else if (Type.OIDC.equals(type)) {
      builder.put("userMode", "oidc-authentication");
      builder.put("roleAuthority", roleAuthority);
      builder.put("oidcOptions", YAML.fromYaml(options));
    } else if (Type.LDAP.equals(type)) {
      builder.put("userMode", "ldap-authentication");
      builder.put("roleAuthority", roleAuthority);
      builder.put("ldapOptions", YAML.fromYaml(options));
    }
    if(StringUtils.isNotBlank(url)) {
      try {
        // need a full URL for URI to parse
        URI parsed = new URI(url);
        if(StringUtils.isBlank(parsed.getScheme())) {
          // there's no scheme, try again
          parsed = new URI("http://" + url);
        }
        String path = StringUtils.strip(parsed.getPath(), "/");
        if(StringUtils.isNotBlank(path)) {
          builder.put("serverRoot", path);
        }
      } catch (URISyntaxException e) {
        log.warn(e, "Could not parse url [%s], skipping setting serverRoot", url);
      }
      // linkHostName always gets the raw url, even when parsing failed.
      builder.put("linkHostName", url);
    }
    return builder.build();
  }

  public boolean requiresLicense() {
    return !Type.PROXIED.equals(type);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("url", url)
        .append("roleAuthority", roleAuthority)
        .append("options", options)
        .toString();
  }

  public List<Set<UpdateDetails>> getSupportedUpdatesForDiff(boolean hasMultipleMasterNodes)
  {
    // An empty pivot changes nothing, so it needs no update.
    return isEmpty() ? ImmutableList.of() : getSupportedUpdates(hasMultipleMasterNodes);
  }

  public List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Diff<Pivot> diff, boolean hasMultipleMasterNodes)
  {
    return getSupportedUpdates(hasMultipleMasterNodes);
  }

  private static List<Set<UpdateDetails>> getSupportedUpdates(boolean hasMultipleMasterNodes)
  {
    // A hard update is always offered; a rolling one is added only when there are several master
    // nodes.
    if(hasMultipleMasterNodes) {
      return ImmutableList.of(
          ImmutableSet.of(
              UpdateDetails.hard(10),
              UpdateDetails.rolling(999)
          )
      );
    } else {
      return ImmutableList.of(
          ImmutableSet.of(
              UpdateDetails.hard(10)
          )
      );
    }
  }

  public static Map<String, Type> getForImplyVersion(ImplyVersion implyVersion, ApplicationConfig applicationConfig)
  {
    // Outside AWS and Kubernetes mode no pivot type can be chosen, so the map is empty.
    if (!applicationConfig.isAWS() && !applicationConfig.isKubernetesMode()) {
      return ImmutableMap.of();
    }
    ImmutableMap.Builder<String, Type> builder = ImmutableMap.builder();
    builder.put("proxied", Type.PROXIED);
    // Versions below MIN_IMPLY_VERSION_CONFIGURABLE_PIVOT offer only proxied; the others also
    // offer native, ldap and oidc.
    if(implyVersion.getComparableVersion().compareTo(Constants.MIN_IMPLY_VERSION_CONFIGURABLE_PIVOT) < 0) {
      return builder.build();
    }
    return builder
             .put("native", Type.NATIVE)
             .put("ldap", Type.LDAP)
             .put("oidc", Type.OIDC)
             .build();
  }

}
