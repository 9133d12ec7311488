/*
 * Plain settings holder filled by Jackson from JSON, with Lombok-generated getters and setters;
 * the field defaults apply when a property is absent.
 */
package io.imply.cloud.server.kubernetes;

import com.fasterxml.jackson.annotation.JsonProperty;

import javax.validation.constraints.Min;

import lombok.Getter;
import lombok.Setter;

public class KubernetesLeaderConfig
{
  /**
   * No default is set, so this stays null unless configured.
   */
  @JsonProperty
  @Getter @Setter
  private String namespace;

  @JsonProperty
  @Getter @Setter
  private String leaseName = "imply-manager-leader-election";
  @JsonProperty
  @Min(0)
  @Getter @Setter
  private int leaseDurationMs = 15000;

  @JsonProperty
  @Min(0)
  @Getter @Setter
  private int renewDeadlineMs = 10000;

  @JsonProperty
  @Min(0)
  @Getter @Setter
  private int retryPeriodMs = 2000;
}
