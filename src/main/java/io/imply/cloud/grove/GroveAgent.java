/*
 * Holds one agent record read from and written to JSON, with nulls left out on output. The status
 * time can arrive as a DateTime under "statusTime" or as fractional epoch seconds under
 * "status_time", and the constructor folds both into a single DateTime. Host is the only value a
 * copy can change, through withHost.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class GroveAgent
{

  private final Boolean online;

  private final GroveAgentStatus status;

  private final DateTime statusTime;

  private final NodeResources resources;

  private final String imageVersion;

  private String host;

  @JsonCreator
  public GroveAgent(
      @JsonProperty("host") String host,
      @JsonProperty("online") Boolean online,
      @JsonProperty("status") GroveAgentStatus status,
      @JsonProperty("status_time") Double status_time,
      @JsonProperty("statusTime") DateTime statusTime,
      @JsonProperty("resources") NodeResources resources,
      @JsonProperty("image_version") String imageVersion
  )
  {
    this.host = host;
    this.online = online;
    this.status = status;
    // "statusTime" wins when both keys are given; otherwise seconds are scaled to milliseconds and
    // truncated, so 1.5 becomes 1500 ms after the epoch, and if neither key is present the result
    // is null.
    this.statusTime = statusTime != null ? statusTime : (status_time == null ? null : new DateTime((long) (status_time * 1000)));
    this.resources = resources;
    this.imageVersion = imageVersion;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public Boolean getOnline()
  {
    return online;
  }

  @JsonProperty
  public GroveAgentStatus getStatus()
  {
    return status;
  }

  @JsonProperty
  public DateTime getStatusTime()
  {
    return statusTime;
  }

  @JsonProperty
  public NodeResources getResources()
  {
    return resources;
  }

  @JsonProperty
  public String getImageVersion()
  {
    return imageVersion;
  }

  public GroveAgent withHost(String host)
  {
    // Passing null seconds together with the existing DateTime keeps the status time unchanged in
    // the copy.
    return new GroveAgent(host, online, status, null, statusTime, resources, imageVersion);
  }
}
