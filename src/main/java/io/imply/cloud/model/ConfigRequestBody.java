/*
 * Immutable request body describing one instance for the config API: cluster, instance type and
 * tier, addresses, hostnames, service types, key and version fields. Jackson builds it through the
 * annotated constructor, which also accepts a deprecated single service type. Lombok's builder
 * uses the second constructor, which takes the list directly. Both constructors store the caller's
 * list references without copying them. Two derived getters pick the instance's own private
 * address and hostname, toString masks the key, and equals and hashCode cover all thirteen fields.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;

import lombok.Builder;

/**
 * Request body to the config API.
 */
public class ConfigRequestBody
{
  private final String clusterId;
  private final String instanceType;
  private final Integer instanceTier;
  private final String instanceId;
  private final List<String> serviceTypes;
  private final String key;
  private final String templateVersion;
  private final List<String> privateIpAddresses;
  private final List<String> publicIpAddresses;
  private final List<String> privateHostnames;
  private final List<String> publicHostnames;
  private final Integer configVersion;
  private final String availabilityZone;

  /**
   * Jackson reads JSON through this constructor. It takes fourteen parameters, because the
   * deprecated serviceType is accepted here only to fill serviceTypes and has no field of its own.
   */
  @JsonCreator
  public ConfigRequestBody(
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("instanceTier") Integer instanceTier,
      @JsonProperty("instanceId") String instanceId,
      @Deprecated @JsonProperty("serviceType") String serviceType,
      @JsonProperty("serviceTypes") List<String> serviceTypes,
      @JsonProperty("key") String key,
      @JsonProperty("templateVersion") String templateVersion,
      @JsonProperty("privateIpAddresses") List<String> privateIpAddresses,
      @JsonProperty("publicIpAddresses") List<String> publicIpAddresses,
      @JsonProperty("privateHostnames") List<String> privateHostnames,
      @JsonProperty("publicHostnames") List<String> publicHostnames,
      @JsonProperty("configVersion") Integer configVersion,
      @JsonProperty("availabilityZone") String availabilityZone
  )
  {
    this.clusterId = clusterId;
    this.instanceType = instanceType;
    this.instanceTier = instanceTier;
    this.instanceId = instanceId;
    // An explicit serviceTypes list takes precedence and any serviceType is then ignored. For
    // example, {"serviceType":"a"} alone becomes the immutable list ["a"], and if neither property
    // is present the field stays null. The non-null check comes before ImmutableList.of, which
    // rejects null elements.
    if (serviceTypes != null) {
      this.serviceTypes = serviceTypes;
    } else if (serviceType != null) {
      this.serviceTypes = ImmutableList.of(serviceType);
    } else {
      this.serviceTypes = null;
    }
    this.key = key;
    this.templateVersion = templateVersion;
    this.privateIpAddresses = privateIpAddresses;
    this.publicIpAddresses = publicIpAddresses;
    this.privateHostnames = privateHostnames;
    this.publicHostnames = publicHostnames;
    this.configVersion = configVersion;
    this.availabilityZone = availabilityZone;
  }

  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  @JsonProperty
  public String getInstanceType()
  {
    return instanceType;
  }

  @JsonProperty
  public Integer getInstanceTier()
  {
    return instanceTier;
  }

  @JsonProperty
  public String getInstanceId()
  {
    return instanceId;
  }

  @JsonProperty
  public List<String> getServiceTypes()
  {
    return serviceTypes;
  }

  @JsonProperty
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public String getTemplateVersion()
  {
    return templateVersion;
  }

  @JsonProperty
  public List<String> getPrivateIpAddresses()
  {
    return privateIpAddresses;
  }

  @JsonProperty
  public List<String> getPublicIpAddresses()
  {
    return publicIpAddresses;
  }

  @JsonProperty
  public List<String> getPrivateHostnames()
  {
    return privateHostnames;
  }

  @JsonProperty
  public List<String> getPublicHostnames()
  {
    return publicHostnames;
  }

  /**
   * Treats the first listed private IP as this instance's own, for example ["a","b"] gives "a".
   * When the list is null or empty it falls back to the loopback address, so callers never receive
   * null.
   */
  public String getMyPrivateIpAddress()
  {
    if (null != privateIpAddresses && !privateIpAddresses.isEmpty()) {
      return privateIpAddresses.get(0);
    }
    return "127.0.0.1";
  }

  /**
   * Uses the same first-element rule as the IP lookup. The fallback is the loopback IP string, not
   * a hostname, so a caller expecting a name may receive an address instead.
   */
  public String getMyPrivateHostname()
  {
    if (null != privateHostnames && !privateHostnames.isEmpty()) {
      return privateHostnames.get(0);
    }
    return "127.0.0.1";
  }

  public Integer getConfigVersion()
  {
    return configVersion;
  }

  @JsonProperty
  public String getAvailabilityZone()
  {
    return availabilityZone;
  }

  /**
   * The key is replaced by a fixed mask, so logging this object never prints its value. Every
   * other field is printed as stored.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("instanceType", instanceType)
        .append("instanceTier", instanceTier)
        .append("instanceId", instanceId)
        .append("serviceTypes", serviceTypes)
        .append("key", "*****************")
        .append("templateVersion", templateVersion)
        .append("privateIpAddresses", privateIpAddresses)
        .append("publicIpAddresses", publicIpAddresses)
        .append("privateHostnames", privateHostnames)
        .append("publicHostnames", publicHostnames)
        .append("configVersion", configVersion)
        .append("availabilityZone", availabilityZone)
        .toString();
  }

  /**
   * The getClass comparison means an instance of a subclass never equals a plain
   * ConfigRequestBody. The key takes part in the comparison even though toString hides it.
   */
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ConfigRequestBody that = (ConfigRequestBody) o;
    return Objects.equals(clusterId, that.clusterId)
           && Objects.equals(instanceType, that.instanceType)
           && Objects.equals(instanceTier, that.instanceTier)
           && Objects.equals(instanceId, that.instanceId)
           && Objects.equals(serviceTypes, that.serviceTypes)
           && Objects.equals(key, that.key)
           && Objects.equals(templateVersion, that.templateVersion)
           && Objects.equals(privateIpAddresses, that.privateIpAddresses)
           && Objects.equals(publicIpAddresses, that.publicIpAddresses)
           && Objects.equals(privateHostnames, that.privateHostnames)
           && Objects.equals(publicHostnames, that.publicHostnames)
           && Objects.equals(configVersion, that.configVersion)
           && Objects.equals(availabilityZone, that.availabilityZone);
  }

  /**
   * Hashes the same thirteen fields that equals compares, keeping the two consistent. List fields
   * hash by their contents.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(
        clusterId,
        instanceType,
        instanceTier,
        instanceId,
        serviceTypes,
        key,
        templateVersion,
        privateIpAddresses,
        publicIpAddresses,
        privateHostnames,
        publicHostnames,
        configVersion,
        availabilityZone
    );
  }

  /**
   * Lombok generates the builder from this constructor. Unlike the JSON constructor it has no
   * serviceType fallback, so a null serviceTypes stays null. toBuilder copies every current field
   * into a new builder, so single fields can be changed without touching the rest.
   */
  @Builder(toBuilder = true)
  public ConfigRequestBody(
      String clusterId,
      String instanceType,
      Integer instanceTier,
      String instanceId,
      List<String> serviceTypes,
      String key,
      String templateVersion,
      List<String> privateIpAddresses,
      List<String> publicIpAddresses,
      List<String> privateHostnames,
      List<String> publicHostnames,
      Integer configVersion,
      String availabilityZone
  )
  {
    this.clusterId = clusterId;
    this.instanceType = instanceType;
    this.instanceTier = instanceTier;
    this.instanceId = instanceId;
    this.serviceTypes = serviceTypes;
    this.key = key;
    this.templateVersion = templateVersion;
    this.privateIpAddresses = privateIpAddresses;
    this.publicIpAddresses = publicIpAddresses;
    this.privateHostnames = privateHostnames;
    this.publicHostnames = publicHostnames;
    this.configVersion = configVersion;
    this.availabilityZone = availabilityZone;
  }
}
