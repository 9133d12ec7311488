/*
 * An immutable JSON model of a task payload holding its IO configuration, data source, type and
 * supervisor id. Null fields are left out when it is written, and Lombok supplies getters,
 * equality and a builder whose toBuilder copies an existing payload.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@Builder(
        builderClassName = "Builder",
        toBuilder = true
)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class TaskPayload
{
  @JsonProperty
  private final IOConfig ioConfig;

  @JsonProperty
  private final String dataSource;

  @JsonProperty
  private final String type;

  @JsonProperty
  private final String supervisorId;
}
