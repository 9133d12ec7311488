package io.imply.cloud.security.druid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.EqualsAndHashCode;

/**
 * A Druid resource: a name (a regular expression in role permissions, e.g. ".*") and its type.
 * JSON: {"name": ..., "type": ...}.
 */
@EqualsAndHashCode
public class Resource
{
  private final String name;
  private final ResourceType type;

  @JsonCreator
  public Resource(
      @JsonProperty("name") String name,
      @JsonProperty("type") ResourceType type
  )
  {
    this.name = name;
    this.type = type;
  }

  @JsonProperty
  public String getName()
  {
    return name;
  }

  @JsonProperty
  public ResourceType getType()
  {
    return type;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("name", name)
        .append("type", type)
        .toString();
  }
}
