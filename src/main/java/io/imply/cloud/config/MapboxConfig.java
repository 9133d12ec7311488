/*
 * Settings for a map service, bound by Jackson through the private no-arg constructor or built in
 * code through the Lombok Builder, whose Builder.Default keeps the account name and scope list
 * defaults when they are left unset.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import java.util.List;

import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;

/**
 * A config for Mapbox
 */
@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@lombok.Builder(builderClassName = "Builder")
public class MapboxConfig
{
  /**
   * No default, so this is null unless configured.
   */
  @JsonProperty
  private String token;

  @JsonProperty
  @NotNull
  @lombok.Builder.Default
  private String accountName = "exampleaccount";

  @JsonProperty
  @lombok.Builder.Default
  private List<String> scopes = ImmutableList.of("styles:read", "styles:tiles");
}
