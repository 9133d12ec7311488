/*
 * Describes one service's health as a JSON value: its type, whether it is healthy now, and when it
 * last was. getLabel adds a serialized label taken from the service type, and NON_NULL inclusion
 * leaves out the label and lastHealthy when they are null.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ServiceHealth
{
  private final ServiceType service;
  private final boolean healthy;
  private final DateTime lastHealthy;

  @JsonCreator
  public ServiceHealth(
      @JsonProperty("service") ServiceType service,
      @JsonProperty("healthy") boolean healthy,
      @JsonProperty("lastHealthy") DateTime lastHealthy
  )
  {
    this.service = service;
    this.healthy = healthy;
    this.lastHealthy = lastHealthy;
  }

  @JsonProperty
  public ServiceType getService()
  {
    return service;
  }

  @JsonProperty
  public boolean isHealthy()
  {
    return healthy;
  }

  @JsonProperty
  public DateTime getLastHealthy()
  {
    return lastHealthy;
  }

  @JsonProperty
  public String getLabel()
  {
    return service != null ? service.getLabel() : null;
  }
}
