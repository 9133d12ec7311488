/*
 * Holds the values that apply to one version: an extensions description, feature flags, the
 * allowed deep storage and pivot type names, and collector settings. They are read from JSON
 * through the annotated constructor and written back through the annotated getters, with null
 * fields left out of the output.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefaultsAndSupportedValuesForVersion
{
  private final DruidExtensions druidExtensions;
  private final List<FeatureFlag> featureFlags;
  /**
   * Because this is a Set, repeated names in the input JSON array collapse to a single entry.
   */
  private final Set<String> deepStorage;
  private final Set<String> pivotTypes;
  private final OtelCollector otelCollector;

  /**
   * A property absent from the input arrives as null and, under NON_NULL, is omitted again when
   * the object is serialized.
   */
  @JsonCreator
  public DefaultsAndSupportedValuesForVersion(
      @JsonProperty("druidExtensions") DruidExtensions druidExtensions,
      @JsonProperty("featureFlags") List<FeatureFlag> featureFlags,
      @JsonProperty("deepStorage") Set<String> deepStorage,
      @JsonProperty("pivotTypes") Set<String> pivotTypes,
      @JsonProperty("otelCollector") OtelCollector otelCollector
  )
  {
    this.druidExtensions = druidExtensions;
    this.featureFlags = featureFlags;
    this.deepStorage = deepStorage;
    this.pivotTypes = pivotTypes;
    this.otelCollector = otelCollector;
  }

  @JsonProperty
  public DruidExtensions getDruidExtensions()
  {
    return druidExtensions;
  }

  @JsonProperty
  public List<FeatureFlag> getFeatureFlags()
  {
    return featureFlags;
  }

  @JsonProperty
  public Set<String> getDeepStorage()
  {
    return deepStorage;
  }

  @JsonProperty
  public Set<String> getPivotTypes()
  {
    return pivotTypes;
  }

  @JsonProperty
  public OtelCollector getOtelCollectorConfig()
  {
    return otelCollector;
  }
}
