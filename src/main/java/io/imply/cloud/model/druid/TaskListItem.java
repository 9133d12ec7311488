/*
 * Jackson sets the final fields directly after calling the forced private no-argument constructor,
 * which starts them at null. Lombok adds getters, equality over all fields and a constructor that
 * takes every field.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.joda.time.DateTime;

/**
 * One task in the overlord's task list (/druid/indexer/v1/tasks). Only the identifying fields are
 * kept; the rest of each entry is not read.
 */
@Getter
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskListItem
{
  @JsonProperty
  private final String id;

  @JsonProperty
  private final String groupId;

  @JsonProperty
  private final String type;

  @JsonProperty
  private final String dataSource;

  /**
   * A time missing from the JSON stays null, and null fields are left out when the item is written
   * back.
   */
  @JsonProperty
  private final DateTime createdTime;

  @JsonProperty
  private final String statusCode;

  @JsonProperty
  private final String runnerStatusCode;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("id", id)
        .append("groupId", groupId)
        .append("type", type)
        .append("dataSource", dataSource)
        .append("createdTime", createdTime)
        .append("statusCode", statusCode)
        .append("runnerStatusCode", runnerStatusCode)
        .toString();
  }
}
