/*
 * Holds one parameter change with its old and new values, the Type of update and whether a restart
 * is needed.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.NoArgsConstructor;
import lombok.Value;
import lombok.experimental.NonFinal;

@AllArgsConstructor
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@Value
@NonFinal
@Builder
@JsonInclude(JsonInclude.Include.NON_NULL)
public class RdsUpdateInfo
{
  @JsonProperty
  String shortDescription;

  @JsonProperty
  String description;

  @JsonProperty
  Type type;

  /**
   * Builder.Default keeps the false default for builds that never set this field.
   */
  @JsonProperty
  @Builder.Default
  boolean restartRequired = false;

  @JsonProperty
  String parameter;

  @JsonProperty
  String originalValue;

  @JsonProperty
  String modifiedValue;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("shortDescription", shortDescription)
        .append("description", description)
        .append("type", type)
        .append("restartRequired", restartRequired)
        .append("parameter", parameter)
        .append("originalValue", originalValue)
        .append("modifiedValue", modifiedValue)
        .toString();
  }

  public enum Type
  {
    IN_PLACE, BLUE_GREEN
  }
}
