/*
 * CPU architectures; each constant serializes through JsonProperty as its lowercase name, which
 * getName also returns.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

public enum Architecture
{
  @JsonProperty("x86_64") X86_64("x86_64"),
  @JsonProperty("arm64") ARM64("arm64");

  private final String name;

  Architecture(String name)
  {
    this.name = name;
  }

  public String getName()
  {
    return name;
  }
}
