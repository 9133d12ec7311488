/*
 * Holds one optional endpoint setting, filled by Jackson through the private no-arg constructor or
 * by the Lombok Builder.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A config for Open Telemetry Collector
 */
@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder")
public class OtelCollectorConfig
{
  /**
   * Defaults to null, so callers get null until a value is configured.
   */
  @JsonProperty
  @lombok.Builder.Default
  private String hecEndpoint = null;
}
