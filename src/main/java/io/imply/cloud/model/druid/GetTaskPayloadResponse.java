/*
 * Wraps the single payload of a task payload response for JSON; Lombok adds getters, a builder,
 * equality and a private no-argument constructor leaving payload null, and a null payload is
 * omitted.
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

@EqualsAndHashCode
@Getter
@Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor(force = true, access = AccessLevel.PRIVATE)
@AllArgsConstructor
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetTaskPayloadResponse
{
  @JsonProperty
  private final TaskPayload payload;
}
