/*
 * Immutable JSON model for one recorded change: a version number, the parameter maps before and
 * after, who made the change, when, and free-text comments. Callers create instances only through
 * the static build factory, and Jackson creates them through the private constructor. The getters
 * expose each field, and the class-level NON_NULL setting leaves null fields out of serialized
 * JSON. Both maps are stored by reference exactly as passed, so later changes to a caller's map
 * show through the getters.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ClusterDiff
{

  private final Integer version;
  private final Map<String, Object> originalParameters;
  private final Map<String, Object> modifiedParameters;
  private final DateTime updatedOn;
  private final String updatedBy;
  private final String comments;

  /**
   * The constructor is private so code must use build, while the JsonCreator annotation still lets
   * Jackson deserialize. Note that the parameter order puts updatedBy before updatedOn, which
   * differs from the field declaration order.
   */
  @JsonCreator
  private ClusterDiff(
      @JsonProperty("version") Integer version,
      @JsonProperty("originalParameters") Map<String, Object> originalParameters,
      @JsonProperty("modifiedParameters") Map<String, Object> modifiedParameters,
      @JsonProperty("updatedBy") String updatedBy,
      @JsonProperty("updatedOn") DateTime updatedOn,
      @JsonProperty("comments") String comments
  )
  {
    this.version = version;
    this.originalParameters = originalParameters;
    this.modifiedParameters = modifiedParameters;
    this.updatedBy = updatedBy;
    this.updatedOn = updatedOn;
    this.comments = comments;
  }

  @JsonProperty
  public Integer getVersion()
  {
    return version;
  }

  @JsonProperty
  public Map<String, Object> getOriginalParameters()
  {
    return originalParameters;
  }

  @JsonProperty
  public Map<String, Object> getModifiedParameters()
  {
    return modifiedParameters;
  }

  @JsonProperty
  public DateTime getUpdatedOn()
  {
    return updatedOn;
  }

  @JsonProperty
  public String getUpdatedBy()
  {
    return updatedBy;
  }

  @JsonProperty
  public String getComments()
  {
    return comments;
  }

  /**
   * The arguments are forwarded positionally in the same order as the constructor, with updatedBy
   * (a String) before updatedOn (a DateTime); swapping them would not compile, but swapping the
   * two parameter maps would silently invert the diff.
   */
  public static ClusterDiff build(
      Integer version,
      Map<String, Object> originalParameters,
      Map<String, Object> modifiedParameters,
      String updatedBy,
      DateTime updatedOn,
      String comments
  )
  {
    return new ClusterDiff(version, originalParameters, modifiedParameters, updatedBy, updatedOn, comments);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("version", version)
        .append("originalParameters", originalParameters)
        .append("modifiedParameters", modifiedParameters)
        .append("updatedOn", updatedOn)
        .append("updatedBy", updatedBy)
        .append("comments", comments)
        .toString();
  }
}
