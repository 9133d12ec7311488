/*
 * Fixed value mapped to and from the overlord's worker JSON through the annotated constructor and
 * compared on all five fields; ImmutableWorkerInfo holds one and relies on this equality.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

/**
 * A Druid worker (middle manager or indexer) as the overlord lists it in
 * /druid/indexer/v1/workers: {"scheme", "host", "ip", "capacity", "version"}.
 */
public class Worker
{
  private final String scheme;
  private final String host;
  private final String ip;
  /**
   * A primitive: a missing value arrives as 0 rather than null.
   */
  private final int capacity;
  private final String version;

  @JsonCreator
  public Worker(
      @JsonProperty("scheme") String scheme,
      @JsonProperty("host") String host,
      @JsonProperty("ip") String ip,
      @JsonProperty("capacity") int capacity,
      @JsonProperty("version") String version
  )
  {
    this.scheme = scheme;
    this.host = host;
    this.ip = ip;
    this.capacity = capacity;
    this.version = version;
  }

  @JsonProperty
  public String getScheme()
  {
    return scheme;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public String getIp()
  {
    return ip;
  }

  @JsonProperty
  public int getCapacity()
  {
    return capacity;
  }

  @JsonProperty
  public String getVersion()
  {
    return version;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("scheme", scheme)
        .append("host", host)
        .append("ip", ip)
        .append("capacity", capacity)
        .append("version", version)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    Worker that = (Worker) o;
    // The cheap int comparison runs first. Host and ip are both compared, so the same host seen
    // with a different ip counts as a different worker.
    return capacity == that.capacity
           && Objects.equals(scheme, that.scheme)
           && Objects.equals(host, that.host)
           && Objects.equals(ip, that.ip)
           && Objects.equals(version, that.version);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same five fields that equals compares, which keeps the two consistent.
    return Objects.hash(scheme, host, ip, capacity, version);
  }
}
