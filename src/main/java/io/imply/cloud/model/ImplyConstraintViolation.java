/*
 * Represents one validation finding: the field names it concerns, a message and a severity.
 * Instances come only from the warning and error factories, which format the message with
 * StringUtils.safeFormat, or from Jackson through the private creator. Equality and hashing cover
 * all three fields.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.StringUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImplyConstraintViolation
{
  public enum Severity
  {
    @JsonProperty("warning")
    WARNING,
    @JsonProperty("error")
    ERROR,
    @JsonProperty("unknown")
    UNKNOWN
  }

  private final List<String> fieldNames;
  private final String message;
  private final Severity severity;

  @JsonCreator
  private ImplyConstraintViolation(
      @JsonProperty("fieldNames") List<String> fieldNames,
      @JsonProperty("message") String message,
      @JsonProperty("severity") Severity severity
  )
  {
    // Stores the list reference as given, with no copy and no null check.
    this.fieldNames = fieldNames;
    this.message = message;
    this.severity = severity;
  }

  @JsonProperty
  public List<String> getFieldNames()
  {
    return fieldNames;
  }

  @JsonProperty
  public String getMessage()
  {
    return message;
  }

  @JsonProperty
  public Severity getSeverity()
  {
    return severity;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("fieldNames", fieldNames)
        .append("message", message)
        .append("severity", severity)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ImplyConstraintViolation that = (ImplyConstraintViolation) o;
    // Severity is an enum, so an identity comparison is enough. fieldNames compare by list
    // equality, so the order of names matters.
    return Objects.equals(fieldNames, that.fieldNames) &&
           Objects.equals(message, that.message) &&
           severity == that.severity;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(fieldNames, message, severity);
  }

  // ----- Helper Methods -----
  public static ImplyConstraintViolation warning(String fieldName, String formatText, Object... arguments)
  {
    // Wraps the single name in an immutable one-element list and delegates to the list form.
    return warning(Collections.singletonList(fieldName), formatText, arguments);
  }

  public static ImplyConstraintViolation warning(
      List<String> fieldNames,
      String formatText,
      Object... arguments
  )
  {
    // Formats the text here, so the stored message is final text and the arguments are not kept.
    return new ImplyConstraintViolation(fieldNames, StringUtils.safeFormat(formatText, arguments), Severity.WARNING);
  }

  public static ImplyConstraintViolation error(String fieldName, String formatText, Object... arguments)
  {
    return error(Collections.singletonList(fieldName), formatText, arguments);
  }

  public static ImplyConstraintViolation error(
      List<String> fieldNames,
      String formatText,
      Object... arguments
  )
  {
    return new ImplyConstraintViolation(fieldNames, StringUtils.safeFormat(formatText, arguments), Severity.ERROR);
  }
}
