/*
 * Holds the application config supplied by Guice injection together with a region bound from JSON.
 * Lombok generates getters and equals/hashCode over both fields.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.inject.Inject;

import io.imply.cloud.model.Region;

import lombok.EqualsAndHashCode;
import lombok.Getter;

@Getter
@EqualsAndHashCode
public class CreationAgentConfig
{
  protected final ApplicationConfig applicationConfig;

  @JsonProperty
  private Region region;

  @Inject
  public CreationAgentConfig(final ApplicationConfig applicationConfig)
  {
    this.applicationConfig = applicationConfig;
  }
}
