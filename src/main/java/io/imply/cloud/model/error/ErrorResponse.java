/*
 * Wraps a single Error as the payload of an error response. Jackson serializes it with null fields
 * left out and rebuilds it through the Lombok builder, and the static factory uses that same
 * builder.
 */
package io.imply.cloud.model.error;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

/**
 * Error response model class
 */
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = ErrorResponse.Builder.class)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ErrorResponse {
    @NotNull
    @Valid
    @JsonProperty
    private final Error error;

    /**
     * Creates new instance of this entity from the relevant components
     */
    public static ErrorResponse of(final Error error) {
        // A null error is accepted here and only caught by later validation.
        return ErrorResponse.builder()
                            .error(error)
                            .build();
    }
}
