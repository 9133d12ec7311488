/*
 * Cloud vendors, each serialized by Jackson as the same lowercase string its name getter returns.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

public enum Cloud
{
  @JsonProperty("aws") AWS("aws"),
  @JsonProperty("azure") AZURE("azure");

  @Getter
  private final String name;

  Cloud(String name)
  {
    this.name = name;
  }
}
