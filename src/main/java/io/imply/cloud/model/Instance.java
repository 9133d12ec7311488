/*
 * Immutable snapshot of one cluster host that Jackson reads and writes as JSON and that can also
 * be assembled through a generated builder. Callers read the raw fields through getters, while two
 * methods derive values: getStatus combines the online and implyRunning flags with the attached
 * InstanceHealth counters into a single Status, and getAddress chooses which IP address to expose
 * through Host. Every field is a nullable wrapper or reference, and the derived methods treat null
 * as "not known" rather than as false or zero. equals and hashCode cover all sixteen stored
 * fields.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;

/**
 * Lombok generates a nested Builder class as a second way to create instances; NON_NULL drops null
 * fields, including a null derived status or address, from serialized JSON.
 */
@lombok.Builder(builderClassName = "Builder")
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Instance implements Host
{
  private final String instanceId;
  private final String instanceType;
  private final String state;
  private final String privateIpAddress;
  private final String publicIpAddress;
  private final String internalUsePrivateIpAddress;
  /**
   * Read only by getAddress; null behaves like false, so the private address is used.
   */
  private final Boolean preferPublicIpAddress;
  private final Boolean modifiable;
  /**
   * Null means the state is not known and is deliberately treated differently from false in
   * getStatus.
   */
  private final Boolean online;
  private final Boolean implyRunning;
  private final String implyVersion;
  private final Integer clusterVersion;
  private final List<ImplyNodeType> implyNodeTypes;
  /**
   * Health-check record whose consecutive counters drive the WARNING, OK and WAITING_FOR_STATUS
   * outcomes of getStatus.
   */
  private final InstanceHealth health;
  private final DateTime launchTime;
  private final String hostname;

  /**
   * Jackson binds each JSON property by name; properties missing from the input arrive as null,
   * and nothing here validates or defaults them, so every getter may return null.
   */
  @JsonCreator
  public Instance(
      @JsonProperty("instanceId") final String instanceId,
      @JsonProperty("instanceType") final String instanceType,
      @JsonProperty("state") final String state,
      @JsonProperty("privateIpAddress") final String privateIpAddress,
      @JsonProperty("publicIpAddress") final String publicIpAddress,
      @JsonProperty("internalUsePrivateIpAddress") final String internalUsePrivateIpAddress,
      @JsonProperty("preferPublicIpAddress") final Boolean preferPublicIpAddress,
      @JsonProperty("modifiable") final Boolean modifiable,
      @JsonProperty("online") final Boolean online,
      @JsonProperty("implyRunning") final Boolean implyRunning,
      @JsonProperty("implyVersion") final String implyVersion,
      @JsonProperty("clusterVersion") final Integer clusterVersion,
      @JsonProperty("implyNodeTypes") final List<ImplyNodeType> implyNodeTypes,
      @JsonProperty("health") final InstanceHealth health,
      @JsonProperty("launchTime") final DateTime launchTime,
      @JsonProperty("hostname") final String hostname
  )
  {
    this.instanceId = instanceId;
    this.instanceType = instanceType;
    this.state = state;
    this.privateIpAddress = privateIpAddress;
    this.publicIpAddress = publicIpAddress;
    this.internalUsePrivateIpAddress = internalUsePrivateIpAddress;
    this.preferPublicIpAddress = preferPublicIpAddress;
    this.modifiable = modifiable;
    this.online = online;
    this.implyRunning = implyRunning;
    this.implyVersion = implyVersion;
    this.clusterVersion = clusterVersion;
    this.implyNodeTypes = implyNodeTypes;
    this.health = health;
    this.launchTime = launchTime;
    this.hostname = hostname;
  }

  @JsonProperty
  public String getInstanceId()
  {
    return instanceId;
  }

  @JsonProperty
  public String getInstanceType()
  {
    return instanceType;
  }

  @JsonProperty
  public String getState()
  {
    return state;
  }

  @JsonProperty
  public String getPrivateIpAddress()
  {
    return privateIpAddress;
  }

  @JsonProperty
  public String getPublicIpAddress()
  {
    return publicIpAddress;
  }

  @JsonProperty
  public String getInternalUsePrivateIpAddress()
  {
    return internalUsePrivateIpAddress;
  }

  public Boolean isPreferPublicIpAddress()
  {
    return preferPublicIpAddress;
  }

  @JsonProperty
  public Boolean isModifiable()
  {
    return modifiable;
  }

  @JsonProperty
  public Boolean isOnline()
  {
    return online;
  }

  @JsonProperty
  public Boolean isImplyRunning()
  {
    return implyRunning;
  }

  @JsonProperty
  public String getImplyVersion()
  {
    return implyVersion;
  }

  @JsonProperty
  public Integer getClusterVersion()
  {
    return clusterVersion;
  }

  @JsonProperty
  public List<ImplyNodeType> getImplyNodeTypes()
  {
    return implyNodeTypes;
  }

  @JsonProperty
  public InstanceHealth getHealth()
  {
    return health;
  }

  /**
   * Checks run in a fixed priority, so an instance that is both offline and not running Imply
   * reports OFFLINE, and health counters are only looked at once neither flag is explicitly false.
   */
  @JsonProperty
  public Status getStatus()
  {
    // Unboxing is safe only because of the null check; online == null falls through instead of
    // counting as offline.
    if (online != null && !online) {
      return Status.OFFLINE;
    } else if (implyRunning != null && !implyRunning) {
      return Status.IMPLY_NOT_RUNNING;
    } else if (health == null) {
      // With no health record, known flags mean a check is still pending: online=true and
      // implyRunning=true give WAITING_FOR_STATUS, while online=null gives UNKNOWN.
      return online != null && implyRunning != null ? Status.WAITING_FOR_STATUS : Status.UNKNOWN;
    } else if (health.getConsecutiveSuccessCount() == null && health.getConsecutiveFailureCount() == null) {
      // no health check results recorded yet
      return Status.WAITING_FOR_STATUS;
    } else if (health.getConsecutiveFailureCount() != null && 5 <= health.getConsecutiveFailureCount()) {
      // if there have been 5 consecutive failures then mark this as a warning
      return Status.WARNING;
    } else {
      // Reached when at least one counter is set and consecutive failures are null or below 5,
      // e.g. consecutiveSuccessCount=0 with consecutiveFailureCount=4 still yields OK.
      return Status.OK;
    }
  }

  @JsonProperty
  public DateTime getLaunchTime()
  {
    return launchTime;
  }

  @JsonProperty
  public String getHostname()
  {
    return hostname;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("instanceId", instanceId)
        .append("instanceType", instanceType)
        .append("state", state)
        .append("privateIpAddress", privateIpAddress)
        .append("publicIpAddress", publicIpAddress)
        .append("internalUsePrivateIpAddress", internalUsePrivateIpAddress)
        .append("preferPublicIpAddress", preferPublicIpAddress)
        .append("modifiable", modifiable)
        .append("online", online)
        .append("implyRunning", implyRunning)
        .append("implyVersion", implyVersion)
        .append("clusterVersion", clusterVersion)
        .append("implyNodeTypes", implyNodeTypes)
        .append("health", health)
        .append("launchTime", launchTime)
        .append("hostname", hostname)
        .toString();
  }

  @Override
  public String getAddress()
  {
    return preferPublicIpAddress != null && preferPublicIpAddress ? publicIpAddress : privateIpAddress;
  }

  @Override
  public String getId()
  {
    return instanceId;
  }

  /**
   * Requires the exact same runtime class, so a subclass instance is never equal to an Instance
   * even with identical fields.
   */
  @Override
  public boolean equals(final Object o)
  {
    if (this == o) {
      return true;
    }
    // getClass comparison rather than instanceof keeps equality symmetric between this class and
    // any subclass.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final Instance instance = (Instance) o;
    return Objects.equals(instanceId, instance.instanceId) &&
           Objects.equals(instanceType, instance.instanceType) &&
           Objects.equals(state, instance.state) &&
           Objects.equals(privateIpAddress, instance.privateIpAddress) &&
           Objects.equals(publicIpAddress, instance.publicIpAddress) &&
           Objects.equals(internalUsePrivateIpAddress, instance.internalUsePrivateIpAddress) &&
           Objects.equals(preferPublicIpAddress, instance.preferPublicIpAddress) &&
           Objects.equals(modifiable, instance.modifiable) &&
           Objects.equals(online, instance.online) &&
           Objects.equals(implyRunning, instance.implyRunning) &&
           Objects.equals(implyVersion, instance.implyVersion) &&
           Objects.equals(clusterVersion, instance.clusterVersion) &&
           Objects.equals(implyNodeTypes, instance.implyNodeTypes) &&
           Objects.equals(health, instance.health) &&
           Objects.equals(launchTime, instance.launchTime) &&
           Objects.equals(hostname, instance.hostname);
  }

  /**
   * Hashes the same fields that equals compares, so equal instances always share a hash code.
   */
  @Override
  public int hashCode()
  {
    return Objects.hash(
        instanceId,
        instanceType,
        state,
        privateIpAddress,
        publicIpAddress,
        internalUsePrivateIpAddress,
        preferPublicIpAddress,
        modifiable,
        online,
        implyRunning,
        implyVersion,
        clusterVersion,
        implyNodeTypes,
        health,
        launchTime,
        hostname
    );
  }
}
