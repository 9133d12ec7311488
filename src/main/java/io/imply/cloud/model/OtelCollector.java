/*
 * Holds the settings for an OpenTelemetry collector: an API key and an endpoint that must be an
 * https URI. Lombok generates the builder, getters, equals and constructors. The masking methods
 * swap the key for the "{secret}" placeholder and later turn that placeholder back into null, so
 * that a masked copy passed back to merge falls back to the stored key. The merge, diff and filter
 * methods combine two instances field by field.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.config.OtelCollectorConfig;
import io.imply.cloud.util.DiffUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.List;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffBuilder;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.Diffable;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@Data
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OtelCollector implements Mergeable<OtelCollector>, Diffable<OtelCollector>
{
  @JsonProperty("apiKey")
  private final String apiKey;
  @JsonProperty("hecEndpoint")
  private final String hecEndpoint;

  public OtelCollector withSensitiveFieldsMasked()
  {
    // A set key such as "abc" becomes "{secret}", while null stays null, so callers can still tell
    // whether a key exists.
    return toBuilder().apiKey(apiKey != null ? "{secret}" : null).build();
  }

  public OtelCollector withSensitiveFieldPlaceholdersRemoved()
  {
    // Only the exact placeholder is dropped; any other key value passes through unchanged.
    return toBuilder().apiKey(
        "{secret}".equals(apiKey)
            ? null
            : apiKey
    ).build();
  }

  @Override
  public String toString()
  {
    // The key is printed as the placeholder so it never reaches log output.
    return new ToStringBuilder(this)
        .append("apiKey", apiKey != null ? "{secret}" : null)
        .append("hecEndpoint", hecEndpoint)
        .toString();
  }

  /**
   * Reads the value from the method parameter for {@link OtelCollectorConfig#getHecEndpoint()} config and
   * returns a new instance of {@link OtelCollector}.
   */
  public static OtelCollector getDefaultConfig(OtelCollectorConfig otelCollectorConfig)
  {
    if (otelCollectorConfig != null && otelCollectorConfig.getHecEndpoint() != null) {
      return builder().hecEndpoint(otelCollectorConfig.getHecEndpoint()).build();
    }
    // Callers must handle null when the config or its endpoint is missing.
    return null; // no endpoint configured
  }

  public boolean isValid()
  {
    // This checks only presence: a string of spaces passes here, while validate skips it as blank.
    return !Strings.isNullOrEmpty(hecEndpoint);
  }

  public void validate(List<ImplyConstraintViolation> results)
  {
    if (StringUtils.isNotBlank(hecEndpoint)) {
      try {
        URI uri = new URI(hecEndpoint);
        if (!"https".equals(uri.getScheme())) {
          throw new URISyntaxException(hecEndpoint, "Invalid scheme");
        }
        // An opaque URI such as "https:foo" has a scheme but no host.
        if (uri.getHost() == null) {
          throw new URISyntaxException(hecEndpoint, "Missing host");
        }
      }
      catch (URISyntaxException e) {
        results.add(
            ImplyConstraintViolation.error("otelCollector.hecEndpoint", "[otelCollector.hecEndpoint] is not valid: " + e.getMessage())
        );
      }
    }
  }

  public OtelCollector merge(OtelCollector other)
  {
    if (other == null) {
      return this;
    }
    // Non-null fields of other win; e.g. this key "a" and other key null keeps "a".
    return OtelCollector.builder()
                        .apiKey(ObjectUtils.defaultIfNull(other.apiKey, apiKey))
                        .hecEndpoint(ObjectUtils.defaultIfNull(other.hecEndpoint, hecEndpoint))
                        .build();
  }

  @Override
  public OtelCollector mergeDiff(OtelCollector other)
  {
    if (other == null) {
      return this;
    }
    return new Builder()
        .apiKey(DiffUtils.nullIf(apiKey, other.apiKey))
        .hecEndpoint(DiffUtils.nullIf(hecEndpoint, other.hecEndpoint))
        .build();
  }

  @Override
  public DiffResult<OtelCollector> diff(OtelCollector other)
  {
    // Fields are compared by reflection, and the result is rendered in short prefix style.
    return ReflectionDiffBuilder.<OtelCollector>builder().setDiffBuilder(DiffBuilder.<OtelCollector>builder().setLeft(this).setRight(other)
                                                                     .setStyle(ToStringStyle.SHORT_PREFIX_STYLE)
                                                                     .build()).build().build();
  }

  public OtelCollector filterNonNullFields(OtelCollector filter)
  {
    if (filter == null) {
      // A null filter yields an instance with every field null, made by the private no-args
      // constructor.
      return new OtelCollector();
    }
    // Keeps this instance's value only where the filter's field is non-null.
    return OtelCollector.builder()
                        .apiKey(filter.apiKey == null ? null : apiKey)
                        .hecEndpoint(filter.hecEndpoint == null ? null : hecEndpoint)
                        .build();
  }

  @Override
  public boolean isEmpty()
  {
    return apiKey == null && hecEndpoint == null;
  }
}
