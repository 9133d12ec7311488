/*
 * Immutable description of one server tier: name, instance type and count, priority, pool, and
 * disk size, IOPS and throughput. Jackson reads it through the eight-argument creator, and the
 * shorter constructors pass null for the trailing fields. Because of NON_NULL, null fields are
 * left out of the written JSON. withDefaultsForUnset and stripForBillingReport never change the
 * receiver; each returns a new instance with some fields replaced or cleared.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.Constants;
import io.imply.cloud.util.ToStringBuilder;

import lombok.Data;
import lombok.experimental.SuperBuilder;

/**
 * POJO for the model of the instance tiers.
 */
@Data
@SuperBuilder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstanceTier
{

  /**
   * May be null or empty; withDefaultsForUnset maps both cases to "_default_tier".
   */
  private final String name;
  private final String instanceType;
  private final Integer instanceCount;
  private final Integer priority;
  private final Integer instancePool;
  private final Integer diskInGb;
  private final Integer iops;
  private final Integer throughputInMiBps;

  /**
   * Convenience form for callers without a pool or storage settings; the four trailing fields stay
   * null and are omitted from serialized JSON.
   */
  public InstanceTier(
      @JsonProperty("name") String name,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("instanceCount") Integer instanceCount,
      @JsonProperty("priority") Integer priority
  )
  {
    this(name, instanceType, instanceCount, priority, null, null, null, null);
  }

  public InstanceTier(
      @JsonProperty("name") String name,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("instanceCount") Integer instanceCount,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("instancePool") Integer instancePool
  )
  {
    this(name, instanceType, instanceCount, priority, instancePool, null, null, null);
  }

  public InstanceTier(
      @JsonProperty("name") String name,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("instanceCount") Integer instanceCount,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("instancePool") Integer instancePool,
      @JsonProperty("diskInGb") Integer diskInGb
  )
  {
    this(name, instanceType, instanceCount, priority, instancePool, diskInGb, null, null);
  }

  /**
   * Jackson builds instances only through this constructor, so any property absent from the input
   * JSON arrives here as null.
   */
  @JsonCreator
  public InstanceTier(
      @JsonProperty("name") String name,
      @JsonProperty("instanceType") String instanceType,
      @JsonProperty("instanceCount") Integer instanceCount,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("instancePool") Integer instancePool,
      @JsonProperty("diskInGb") Integer diskInGb,
      @JsonProperty("iops") Integer iops,
      @JsonProperty("throughputInMiBps") Integer throughputInMiBps
  )
  {
    this.name = name;
    this.instanceType = instanceType;
    this.instanceCount = instanceCount;
    this.priority = priority;
    this.instancePool = instancePool;
    this.diskInGb = diskInGb;
    this.iops = iops;
    this.throughputInMiBps = throughputInMiBps;
  }

  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public String getInstanceType()
  {
    return instanceType;
  }

  @JsonProperty
  public Integer getInstanceCount()
  {
    return instanceCount;
  }

  @JsonProperty
  public Integer getPriority()
  {
    return priority;
  }

  @JsonProperty
  public Integer getInstancePool()
  {
    return instancePool;
  }

  @JsonProperty
  public Integer getDiskInGb()
  {
    return diskInGb;
  }

  @JsonProperty
  public Integer getIops()
  {
    return iops;
  }

  @JsonProperty
  public Integer getThroughputInMiBps()
  {
    return throughputInMiBps;
  }

  /**
   * Only name and priority get defaults; the rest are copied as-is, so nulls survive. Example:
   * name "" and priority null give name "_default_tier" and priority
   * Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT, while a count of 3 stays 3.
   */
  public InstanceTier withDefaultsForUnset()
  {
    return new InstanceTier(
        name != null && !name.isEmpty() ? name : "_default_tier",
        instanceType,
        instanceCount,
        priority != null ? priority : Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT,
        instancePool,
        diskInGb,
        iops,
        throughputInMiBps
    );
  }

  /**
   * Lists all eight fields, null ones included, unlike the JSON form, which drops nulls.
   */
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("name", name)
        .append("instanceType", instanceType)
        .append("instanceCount", instanceCount)
        .append("priority", priority)
        .append("instancePool", instancePool)
        .append("diskInGb", diskInGb)
        .append("iops", iops)
        .append("throughputInMiBps", throughputInMiBps)
        .toString();
  }


  // Keeps only the instance type and count.
  public static InstanceTier stripForBillingReport(InstanceTier instanceTier)
  {
    // A null tier yields null. Otherwise the other six fields are nulled, so the JSON output
    // carries only instanceType and instanceCount.
    return instanceTier == null
           ? null
           : new InstanceTier(
        null,
        instanceTier.instanceType,
        instanceTier.instanceCount,
        null,
        null,
        null,
        null,
        null
    );
  }
}
