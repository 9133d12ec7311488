/*
 * Holds one set of Druid overrides for a service type and instance type pair, read from JSON by
 * Jackson and written back with null fields left out. Every field is final, so changes happen by
 * building new items: merge layers another item over this one, field by field, and returns a fresh
 * object. Equality and hashing cover all six fields, so two merges that produce the same values
 * compare equal.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.MapUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Per service and instance type overrides. Any field may be null when absent from the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DruidInstanceTypeConfigItem
{
  private final String serviceType;
  private final String instanceType;
  private final Map<String, String> properties;
  private final List<String> jvmConfig;
  private final PodResources containerResources;
  private final List<String> jvmConfigImmutable;

  /**
   * Jackson matches each JSON key to an argument by name, so a missing key arrives as null; the
   * arguments are stored as given.
   */
  @JsonCreator
  public DruidInstanceTypeConfigItem(
      @JsonProperty("serviceType") String serviceType,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("properties") Map<String, String> properties,
      @JsonProperty("jvmConfig") List<String> jvmConfig,
      @JsonProperty("containerResources") PodResources containerResources,
      @JsonProperty("jvmConfigImmutable") List<String> jvmConfigImmutable
  )
  {
    this.serviceType = serviceType;
    this.instanceType = instanceType;
    this.properties = properties;
    this.jvmConfig = jvmConfig;
    this.containerResources = containerResources;
    this.jvmConfigImmutable = jvmConfigImmutable;
  }

  /**
   * These getters are what Jackson serializes, and because the class uses NON_NULL, a null field
   * is dropped from output rather than written as null.
   */
  @JsonProperty
  public String getServiceType()
  {
    return serviceType;
  }

  @JsonProperty
  public String getInstanceType()
  {
    return instanceType;
  }

  @JsonProperty
  public Map<String, String> getProperties()
  {
    return properties;
  }

  @JsonProperty
  public List<String> getJvmConfig()
  {
    return jvmConfig;
  }

  @JsonProperty
  public PodResources getContainerResources()
  {
    return containerResources;
  }

  @JsonProperty
  public List<String> getJvmConfigImmutable()
  {
    return jvmConfigImmutable;
  }

  /**
   * Fields set in other replace this item's fields, and properties are combined through
   * MapUtils.mergePropertyMap. A null other returns this unchanged.
   */
  public DruidInstanceTypeConfigItem merge(DruidInstanceTypeConfigItem other)
  {
    // Returns this same instance rather than a copy, so a caller may get back the object it merged
    // into.
    if (other == null) {
      return this;
    }

    // For example, if this has serviceType "broker" and other has null, the result keeps "broker";
    // if other has "historical", that wins.
    String serviceType = other.serviceType != null ? other.serviceType : this.serviceType;
    String instanceType = other.instanceType != null ? other.instanceType : this.instanceType;
    // Unlike the other fields, properties do not use a null check, so which side wins a shared key
    // is decided inside MapUtils.mergePropertyMap.
    Map<String, String> properties = MapUtils.mergePropertyMap(this.properties, other.properties);
    // A non-null list replaces the whole list rather than appending, so an empty list from other
    // clears the JVM options.
    List<String> jvmConfig = other.jvmConfig != null ? other.jvmConfig : this.jvmConfig;
    // Resources are replaced as one value, not merged field by field.
    PodResources resources = other.containerResources != null ? other.containerResources : containerResources;
    // This follows the same rule as jvmConfig: other's list wins whenever it is non-null, even if
    // it is empty.
    List<String> jvmConfigImmutable = other.jvmConfigImmutable != null ? other.jvmConfigImmutable : this.jvmConfigImmutable;

    // Neither this nor other is changed, so merges can be chained; in base.merge(a).merge(b), b's
    // fields override a's.
    return new DruidInstanceTypeConfigItem(serviceType, instanceType, properties, jvmConfig, resources, jvmConfigImmutable);
  }

  @Override
  public String toString()
  {
    // Lists the same six fields that equals and hashCode compare.
    return new ToStringBuilder(this)
        .append("serviceType", serviceType)
        .append("instanceType", instanceType)
        .append("properties", properties)
        .append("jvmConfig", jvmConfig)
        .append("containerResources", containerResources)
        .append("jvmConfigImmutable", jvmConfigImmutable)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof means a subclass instance never equals this
    // type, even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DruidInstanceTypeConfigItem that = (DruidInstanceTypeConfigItem) o;
    return Objects.equals(serviceType, that.serviceType) && Objects.equals(instanceType, that.instanceType) && Objects.equals(properties, that.properties) && Objects.equals(jvmConfig, that.jvmConfig) && Objects.equals(
        containerResources,
        that.containerResources
    ) && Objects.equals(jvmConfigImmutable, that.jvmConfigImmutable);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same six fields that equals compares, so equal items hash alike and behave
    // correctly as map keys or set members.
    return Objects.hash(serviceType, instanceType, properties, jvmConfig, containerResources, jvmConfigImmutable);
  }
}
