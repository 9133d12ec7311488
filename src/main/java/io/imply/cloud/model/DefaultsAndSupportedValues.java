/*
 * Holds the default cluster spec together with the allowed instance types for each role, plus
 * versions, extensions, tarball extensions and cold tier sizing details, and binds all of them to
 * and from JSON with Jackson. Input JSON is read through the annotated constructor. Output is
 * written from the annotated getters, whose names match the constructor's property names, so the
 * same JSON round-trips. Every field is final and set once. The lists are stored and returned as
 * the references passed in, so a caller that changes a list changes what this object reports.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

/**
 * With NON_NULL, any field left null is dropped from output JSON instead of being written as null,
 * such as coldTierClusterSizeDetails from the eight-argument constructor.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DefaultsAndSupportedValues
{
  private final Cluster defaultClusterSpec;
  private final List<InstanceType> supportedMasterInstanceTypes;
  private final List<InstanceType> supportedQueryInstanceTypes;
  private final List<InstanceType> supportedDataInstanceTypes;
  private final List<InstanceType> supportedMetadataInstanceTypes;
  private final List<ImplyVersion> supportedImplyVersions;
  private final List<DruidExtensions> druidExtensions;
  private final List<String> supportedTarballExtensions;
  private final List<ColdTierClusterSizeDetails> coldTierClusterSizeDetails;

  /**
   * Jackson builds instances through this creator; a property missing from the input JSON arrives
   * here as null and stays null in the object.
   */
  @JsonCreator
  public DefaultsAndSupportedValues(
      @JsonProperty("defaultClusterSpec") Cluster defaultClusterSpec,
      @JsonProperty("supportedMasterInstanceTypes") List<InstanceType> supportedMasterInstanceTypes,
      @JsonProperty("supportedQueryInstanceTypes") List<InstanceType> supportedQueryInstanceTypes,
      @JsonProperty("supportedDataInstanceTypes") List<InstanceType> supportedDataInstanceTypes,
      @JsonProperty("supportedMetadataInstanceTypes") List<InstanceType> supportedMetadataInstanceTypes,
      @JsonProperty("supportedImplyVersions") List<ImplyVersion> supportedImplyVersions,
      @JsonProperty("druidExtensions") List<DruidExtensions> druidExtensions,
      @JsonProperty("supportedTarballExtensions") List<String> supportedTarballExtensions,
      @JsonProperty("coldTierClusterSizeDetails") List<ColdTierClusterSizeDetails> coldTierClusterSizeDetails
  )
  {
    this.defaultClusterSpec = defaultClusterSpec;
    this.supportedMasterInstanceTypes = supportedMasterInstanceTypes;
    this.supportedQueryInstanceTypes = supportedQueryInstanceTypes;
    this.supportedDataInstanceTypes = supportedDataInstanceTypes;
    this.supportedMetadataInstanceTypes = supportedMetadataInstanceTypes;
    this.supportedImplyVersions = supportedImplyVersions;
    this.druidExtensions = druidExtensions;
    this.supportedTarballExtensions = supportedTarballExtensions;
    this.coldTierClusterSizeDetails = coldTierClusterSizeDetails;
  }

  public DefaultsAndSupportedValues(
      @JsonProperty("defaultClusterSpec") Cluster defaultClusterSpec,
      @JsonProperty("supportedMasterInstanceTypes") List<InstanceType> supportedMasterInstanceTypes,
      @JsonProperty("supportedQueryInstanceTypes") List<InstanceType> supportedQueryInstanceTypes,
      @JsonProperty("supportedDataInstanceTypes") List<InstanceType> supportedDataInstanceTypes,
      @JsonProperty("supportedMetadataInstanceTypes") List<InstanceType> supportedMetadataInstanceTypes,
      @JsonProperty("supportedImplyVersions") List<ImplyVersion> supportedImplyVersions,
      @JsonProperty("druidExtensions") List<DruidExtensions> druidExtensions,
      @JsonProperty("supportedTarballExtensions") List<String> supportedTarballExtensions
  )
  {
    // Delegating keeps every field assignment in the nine-argument constructor.
    this(
        defaultClusterSpec,
        supportedMasterInstanceTypes,
        supportedQueryInstanceTypes,
        supportedDataInstanceTypes,
        supportedMetadataInstanceTypes,
        supportedImplyVersions,
        druidExtensions,
        supportedTarballExtensions,
        null
    );
  }

  @JsonProperty
  public Cluster getDefaultClusterSpec()
  {
    return defaultClusterSpec;
  }

  @JsonProperty
  public List<InstanceType> getSupportedMasterInstanceTypes()
  {
    return supportedMasterInstanceTypes;
  }

  @JsonProperty
  public List<InstanceType> getSupportedQueryInstanceTypes()
  {
    return supportedQueryInstanceTypes;
  }

  @JsonProperty
  public List<InstanceType> getSupportedDataInstanceTypes()
  {
    return supportedDataInstanceTypes;
  }

  @JsonProperty
  public List<InstanceType> getSupportedMetadataInstanceTypes()
  {
    return supportedMetadataInstanceTypes;
  }

  @JsonProperty
  public List<ImplyVersion> getSupportedImplyVersions()
  {
    return supportedImplyVersions;
  }

  @JsonProperty
  public List<DruidExtensions> getDruidExtensions()
  {
    return druidExtensions;
  }

  @JsonProperty
  public List<String> getSupportedTarballExtensions()
  {
    return supportedTarballExtensions;
  }

  /**
   * This is null whenever the instance came from the eight-argument constructor, and it is then
   * absent from the serialized JSON.
   */
  @JsonProperty
  public List<ColdTierClusterSizeDetails> getColdTierClusterSizeDetails()
  {
    return coldTierClusterSizeDetails;
  }
}
