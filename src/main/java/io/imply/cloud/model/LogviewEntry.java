package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

/**
 * One target of a node's logview configuration: a log file shown under a name. In the generated
 * YAML the key is the name of the entry in "targets", so only the path is written in the entry.
 */
public class LogviewEntry
{
  private final String key;
  private final String path;

  public LogviewEntry(String key, String path)
  {
    this.key = key;
    this.path = path;
  }

  @JsonIgnore
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public String getPath()
  {
    return path;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("key", key)
        .append("path", path)
        .toString();
  }
}
