/*
 * Describes a pending update: its type, an estimated duration in minutes and optional lines of
 * display text. Null fields are left out of the JSON. Static factories build ROLLING or HARD
 * records. merge overlays a partial record on an existing one to produce a new instance, so
 * neither input is changed.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UpdateDetails
{
  private final UpdateType type;
  private final Integer estimatedTimeInMinutes;
  private final List<String> displayText;

  @JsonCreator
  public UpdateDetails(
      @JsonProperty("type") UpdateType type,
      @JsonProperty("estimatedTimeInMinutes") Integer estimatedTimeInMinutes,
      @JsonProperty("displayText") List<String> displayText
  )
  {
    this.type = type;
    this.estimatedTimeInMinutes = estimatedTimeInMinutes;
    this.displayText = displayText;
  }

  public UpdateDetails(UpdateType type, Integer estimatedTimeInMinutes)
  {
    // The cast picks the List constructor, because a bare null would match both the List and the
    // String overloads.
    this(type, estimatedTimeInMinutes, (List<String>) null);
  }

  public UpdateDetails(UpdateType type, Integer estimatedTimeInMinutes, String displayText)
  {
    // A null text stays null instead of being wrapped, since Guava's ImmutableList.of rejects null
    // elements.
    this(type, estimatedTimeInMinutes, displayText == null ? null : ImmutableList.of(displayText));
  }

  @JsonProperty
  public UpdateType getType()
  {
    return type;
  }

  @JsonProperty
  public Integer getEstimatedTimeInMinutes()
  {
    return estimatedTimeInMinutes;
  }

  @JsonProperty
  public List<String> getDisplayText()
  {
    // An empty list is reported as null so the NON_NULL rule drops the field from JSON, but the
    // stored list itself is kept as is and toString still prints it.
    return displayText == null ? null : displayText.isEmpty() ? null : displayText;
  }

  public UpdateDetails merge(UpdateDetails partialRecord)
  {
    // Each non-null field of the partial record wins. For example, this (HARD, 10, ["a"]) merged
    // with (null, 5, null) gives (HARD, 5, ["a"]). An empty list in the partial record is
    // non-null, so it replaces the text, and the getter then reads it as null.
    final UpdateType type = partialRecord.type != null ? partialRecord.type : this.type;
    final Integer estimatedTimeInMinutes = partialRecord.estimatedTimeInMinutes != null ? partialRecord.estimatedTimeInMinutes : this.estimatedTimeInMinutes;
    final List<String> displayText = partialRecord.displayText != null ? partialRecord.displayText : this.displayText;

    return new UpdateDetails(type, estimatedTimeInMinutes, displayText);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("type", type)
        .append("estimatedTimeInMinutes", estimatedTimeInMinutes)
        .append("displayText", displayText)
        .toString();
  }

  /**
   * The int argument is boxed, so records from these factories always carry an estimate.
   */
  public static UpdateDetails rolling(int estimatedTimeInMinutes)
  {
    return new UpdateDetails(UpdateType.ROLLING, estimatedTimeInMinutes);
  }

  public static UpdateDetails rolling(int estimatedTimeInMinutes, String displayText)
  {
    return new UpdateDetails(UpdateType.ROLLING, estimatedTimeInMinutes, displayText);
  }

  public static UpdateDetails hard(int estimatedTimeInMinutes)
  {
    return new UpdateDetails(UpdateType.HARD, estimatedTimeInMinutes);
  }

  public static UpdateDetails hard(int estimatedTimeInMinutes, String displayText)
  {
    return new UpdateDetails(UpdateType.HARD, estimatedTimeInMinutes, displayText);
  }
}
