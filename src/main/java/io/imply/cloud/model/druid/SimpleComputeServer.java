/*
 * An immutable holder for one compute server's host, tier, type, priority, and current and maximum
 * size. Jackson builds it from JSON with those six property names, or code builds it through the
 * Lombok-generated Builder on the constructor. The boxed values are stored unchecked, so any of
 * them may be null, and the getters write them back out as JSON properties. Equality, hashing and
 * the text form all cover the same six fields.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

public class SimpleComputeServer
{
  private final String host;

  private final String tier;

  private final String type;

  private final Integer priority;

  private final Long currSize;

  private final Long maxSize;

  @JsonCreator
  @lombok.Builder(builderClassName = "Builder")
  public SimpleComputeServer(
      @JsonProperty("host") String host,
      @JsonProperty("tier") String tier,
      @JsonProperty("type") String type,
      @JsonProperty("priority") Integer priority,
      @JsonProperty("currSize") Long currSize,
      @JsonProperty("maxSize") Long maxSize
  )
  {
    this.host = host;
    this.tier = tier;
    this.type = type;
    this.priority = priority;
    this.currSize = currSize;
    this.maxSize = maxSize;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public String getTier()
  {
    return tier;
  }

  @JsonProperty
  public String getType()
  {
    return type;
  }

  @JsonProperty
  public Integer getPriority()
  {
    return priority;
  }

  @JsonProperty
  public Long getCurrSize()
  {
    return currSize;
  }

  @JsonProperty
  public Long getMaxSize()
  {
    return maxSize;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("host", host)
        .append("tier", tier)
        .append("type", type)
        .append("priority", priority)
        .append("currSize", currSize)
        .append("maxSize", maxSize)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }

    // Comparing getClass rather than using instanceof means a subclass instance never equals a
    // plain SimpleComputeServer, even when all fields match.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    SimpleComputeServer that = (SimpleComputeServer) o;

    // Objects.equals treats two nulls as equal, so servers missing the same values still compare
    // equal.
    return Objects.equals(host, that.host)
           && Objects.equals(tier, that.tier)
           && Objects.equals(type, that.type)
           && Objects.equals(priority, that.priority)
           && Objects.equals(currSize, that.currSize)
           && Objects.equals(maxSize, that.maxSize);
  }

  @Override
  public int hashCode()
  {
    // Hashing exactly the fields that equals compares keeps equal servers at equal hash codes.
    return Objects.hash(host, tier, type, priority, currSize, maxSize);
  }
}
