/*
 * Carries one client setting, requestBufferSize, which the builder sets to 16 * 1024 = 16384 when
 * it is not given.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Builder(builderClassName = "Builder")
@Getter
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class ClientConfig
{
  @JsonProperty
  @lombok.Builder.Default
  private int requestBufferSize = 16 * 1024;
}
