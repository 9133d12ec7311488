/*
 * Immutable record of health-check results for one instance and node type, serialized with Jackson
 * and identified by a composite key. New records come from the Builder, which requires cluster and
 * instance ids and derives the key from them plus the node type. Existing records are combined by
 * merge, which overlays the non-null fields of a partial update onto a base record and returns a
 * new object. simplifiedForDescribeCluster produces a reduced copy that keeps only check results,
 * relying on NON_NULL to drop the removed fields from JSON.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import org.joda.time.DateTime;

/**
 * Null fields are left out of serialized output, which is what lets simplifiedForDescribeCluster
 * shrink the JSON by nulling fields.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InstanceHealth
{
  /**
   * Composite "clusterId/instanceId/nodeType" identifier; the Builder has no setter for it and
   * always recomputes it through createKey.
   */
  private final String key;
  private final String clusterId;
  private final String instanceId;
  private final String host;
  private final ImplyNodeType implyNodeType;
  private final DateTime created;
  private final DateTime lastStatusCheck;
  /**
   * Instance.getStatus reads this and consecutiveFailureCount; if both are null the instance is
   * reported as waiting for status.
   */
  private final Integer consecutiveSuccessCount;
  /**
   * Read by hasFailedCheck, and dropped by simplifiedForDescribeCluster.
   */
  private final Integer failureCount;
  /**
   * A value of 5 or more makes Instance.getStatus report WARNING.
   */
  private final Integer consecutiveFailureCount;
  private final String lastMessage;
  private final List<ServiceHealth> serviceHealth;

  /**
   * Private, so outside this class records come only from Jackson (which may use a private
   * creator) or from the Builder, merge and simplifiedForDescribeCluster; the Jackson path skips
   * the Builder's null checks and key derivation.
   */
  @JsonCreator
  private InstanceHealth(
      @JsonProperty("key") final String key,
      @JsonProperty("clusterId") final String clusterId,
      @JsonProperty("instanceId") final String instanceId,
      @JsonProperty("host") final String host,
      @JsonProperty("implyNodeType") final ImplyNodeType implyNodeType,
      @JsonProperty("created") final DateTime created,
      @JsonProperty("lastStatusCheck") final DateTime lastStatusCheck,
      @JsonProperty("consecutiveSuccessCount") final Integer consecutiveSuccessCount,
      @JsonProperty("failureCount") final Integer failureCount,
      @JsonProperty("consecutiveFailureCount") final Integer consecutiveFailureCount,
      @JsonProperty("lastMessage") final String lastMessage,
      @JsonProperty("serviceHealth") final List<ServiceHealth> serviceHealth
  )
  {
    this.key = key;
    this.clusterId = clusterId;
    this.instanceId = instanceId;
    this.host = host;
    this.implyNodeType = implyNodeType;
    this.created = created;
    this.lastStatusCheck = lastStatusCheck;
    this.consecutiveSuccessCount = consecutiveSuccessCount;
    this.failureCount = failureCount;
    this.consecutiveFailureCount = consecutiveFailureCount;
    this.lastMessage = lastMessage;
    this.serviceHealth = serviceHealth;
  }

  @JsonProperty
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  @JsonProperty
  public String getInstanceId()
  {
    return instanceId;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public ImplyNodeType getImplyNodeType()
  {
    return implyNodeType;
  }

  @JsonProperty
  public DateTime getCreated()
  {
    return created;
  }

  @JsonProperty
  public DateTime getLastStatusCheck()
  {
    return lastStatusCheck;
  }

  @JsonProperty
  public Integer getConsecutiveSuccessCount()
  {
    return consecutiveSuccessCount;
  }

  @JsonProperty
  public Integer getFailureCount()
  {
    return failureCount;
  }

  @JsonProperty
  public Integer getConsecutiveFailureCount()
  {
    return consecutiveFailureCount;
  }

  @JsonProperty
  public String getLastMessage()
  {
    return lastMessage;
  }

  @JsonProperty
  public List<ServiceHealth> getServiceHealth()
  {
    return serviceHealth;
  }

  /**
   * True only for a positive failureCount; null or 0 gives false, so a simplified record always
   * returns false.
   */
  public boolean hasFailedCheck()
  {
    return failureCount != null && failureCount > 0;
  }

  /**
   * Joins the three parts with slashes, e.g. cluster "c1" and instance "i-1" give "c1/i-1/"
   * followed by the node type's camel-cased name; a null implyNodeType throws NullPointerException
   * here.
   */
  public static String createKey(String clusterId, String instanceId, ImplyNodeType implyNodeType)
  {
    return String.format("%s/%s/%s", clusterId, instanceId, implyNodeType.camelCasedName());
  }

  /**
   * Non-null fields of the partial record win and null fields fall back to this record; neither
   * input is changed and a new object is returned.
   */
  public InstanceHealth merge(InstanceHealth partialRecord)
  {
    // A null update returns this same object, not a copy.
    if (partialRecord == null) {
      return this;
    }

    // Null means "no change", so a field cannot be cleared by merging; the key is copied like any
    // other field and not recomputed, even when ids or node type change.
    String key = partialRecord.key != null ? partialRecord.key : this.key;
    String clusterId = partialRecord.clusterId != null ? partialRecord.clusterId : this.clusterId;
    String instanceId = partialRecord.instanceId != null ? partialRecord.instanceId : this.instanceId;
    String host = partialRecord.host != null ? partialRecord.host : this.host;
    ImplyNodeType implyNodeType = partialRecord.implyNodeType != null ? partialRecord.implyNodeType : this.implyNodeType;
    DateTime created = partialRecord.created != null ? partialRecord.created : this.created;
    DateTime lastStatusCheck = partialRecord.lastStatusCheck != null ? partialRecord.lastStatusCheck : this.lastStatusCheck;
    Integer consecutiveSuccessCount = partialRecord.consecutiveSuccessCount != null ? partialRecord.consecutiveSuccessCount : this.consecutiveSuccessCount;
    Integer failureCount = partialRecord.failureCount != null ? partialRecord.failureCount : this.failureCount;
    Integer consecutiveFailureCount = partialRecord.consecutiveFailureCount != null ? partialRecord.consecutiveFailureCount : this.consecutiveFailureCount;
    String lastMessage = partialRecord.lastMessage != null ? partialRecord.lastMessage : this.lastMessage;
    // The list reference is reused as is, so the result and its source share the same list object.
    List<ServiceHealth> serviceHealth = partialRecord.serviceHealth != null ? partialRecord.serviceHealth : this.serviceHealth;

    return new InstanceHealth(
        key,
        clusterId,
        instanceId,
        host,
        implyNodeType,
        created,
        lastStatusCheck,
        consecutiveSuccessCount,
        failureCount,
        consecutiveFailureCount,
        lastMessage,
        serviceHealth
    );
  }

  /**
   * Keeps the check outcome (time, consecutive counters, message, service health) and nulls
   * identity fields, created and failureCount; getStatus still works on the result because it
   * reads only the kept counters.
   */
  public InstanceHealth simplifiedForDescribeCluster()
  {
    return new InstanceHealth(
        null,
        null,
        null,
        null,
        null,
        null,
        lastStatusCheck,
        consecutiveSuccessCount,
        null,
        consecutiveFailureCount,
        lastMessage,
        serviceHealth
    );
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("key", key)
        .append("clusterId", clusterId)
        .append("instanceId", instanceId)
        .append("host", host)
        .append("implyNodeType", implyNodeType)
        .append("created", created)
        .append("lastStatusCheck", lastStatusCheck)
        .append("consecutiveSuccessCount", consecutiveSuccessCount)
        .append("failureCount", failureCount)
        .append("consecutiveFailureCount", consecutiveFailureCount)
        .append("lastMessage", lastMessage)
        .append("serviceHealth", serviceHealth)
        .toString();
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * Mutable and not thread-safe; each setter overwrites its field and later calls win, so call
   * withInstanceHealth first when explicit values should override it.
   */
  public static class Builder
  {
    private String clusterId;
    private String instanceId;
    private String host;
    private ImplyNodeType implyNodeType;
    private DateTime created;
    private DateTime lastStatusCheck;
    private Integer consecutiveSuccessCount;
    private Integer failureCount;
    private Integer consecutiveFailureCount;
    private String lastMessage;
    private List<ServiceHealth> serviceHealth;

    private Builder()
    {

    }

    /**
     * Copies only non-null fields, so earlier builder values survive where the given record has
     * nulls; the record's key is ignored because build derives a new one.
     */
    public Builder withInstanceHealth(InstanceHealth instanceHealth)
    {
      if (instanceHealth == null) {
        return this;
      }

      if (instanceHealth.clusterId != null) {
        clusterId = instanceHealth.clusterId;
      }

      if (instanceHealth.instanceId != null) {
        instanceId = instanceHealth.instanceId;
      }

      if (instanceHealth.host != null) {
        host = instanceHealth.host;
      }

      if (instanceHealth.implyNodeType != null) {
        implyNodeType = instanceHealth.implyNodeType;
      }

      if (instanceHealth.created != null) {
        created = instanceHealth.created;
      }

      if (instanceHealth.lastStatusCheck != null) {
        lastStatusCheck = instanceHealth.lastStatusCheck;
      }

      if (instanceHealth.consecutiveSuccessCount != null) {
        consecutiveSuccessCount = instanceHealth.consecutiveSuccessCount;
      }

      if (instanceHealth.failureCount != null) {
        failureCount = instanceHealth.failureCount;
      }

      if (instanceHealth.consecutiveFailureCount != null) {
        consecutiveFailureCount = instanceHealth.consecutiveFailureCount;
      }

      if (instanceHealth.lastMessage != null) {
        lastMessage = instanceHealth.lastMessage;
      }

      if (instanceHealth.serviceHealth != null) {
        serviceHealth = instanceHealth.serviceHealth;
      }
      return this;
    }

    /**
     * Unlike withInstanceHealth, passing null here clears a previously set value.
     */
    public Builder withClusterId(String clusterId)
    {
      this.clusterId = clusterId;
      return this;
    }

    public Builder withInstanceId(String instanceId)
    {
      this.instanceId = instanceId;
      return this;
    }

    public Builder withHost(String host)
    {
      this.host = host;
      return this;
    }

    public Builder withImplyNodeType(ImplyNodeType implyNodeType)
    {
      this.implyNodeType = implyNodeType;
      return this;
    }

    public Builder withCreated(DateTime created)
    {
      this.created = created;
      return this;
    }

    public Builder withLastStatusCheck(DateTime lastStatusCheck)
    {
      this.lastStatusCheck = lastStatusCheck;
      return this;
    }

    public Builder withConsecutiveSuccessCount(Integer consecutiveSuccessCount)
    {
      this.consecutiveSuccessCount = consecutiveSuccessCount;
      return this;
    }

    public Builder withFailureCount(Integer failureCount)
    {
      this.failureCount = failureCount;
      return this;
    }

    public Builder withConsecutiveFailureCount(Integer consecutiveFailureCount)
    {
      this.consecutiveFailureCount = consecutiveFailureCount;
      return this;
    }

    public Builder withLastMessage(String lastMessage)
    {
      this.lastMessage = lastMessage;
      return this;
    }

    public Builder withServiceHealth(List<ServiceHealth> serviceHealth)
    {
      this.serviceHealth = serviceHealth;
      return this;
    }

    /**
     * Throws NullPointerException if clusterId or instanceId is unset; implyNodeType is not
     * checked here but must be set, or createKey throws while building the key.
     */
    public InstanceHealth build()
    {
      Preconditions.checkNotNull(clusterId, "clusterId");
      Preconditions.checkNotNull(instanceId, "instanceId");
      // The key is always derived from the current builder values, so it stays consistent with the
      // ids and node type of the returned record.
      return new InstanceHealth(
          createKey(clusterId, instanceId, implyNodeType),
          clusterId,
          instanceId,
          host,
          implyNodeType,
          created,
          lastStatusCheck,
          consecutiveSuccessCount,
          failureCount,
          consecutiveFailureCount,
          lastMessage,
          serviceHealth
      );
    }
  }
}
