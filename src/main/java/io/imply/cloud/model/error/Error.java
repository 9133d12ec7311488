package io.imply.cloud.model.error;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

/**
 * The error object of an {@link ErrorResponse}: a code and message, optionally the target it is
 * about, nested per-item errors in "details", and service-specific data in "innererror".
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = Error.Builder.class)
public class Error {
    /**
     * Error response code
     */
    @NotNull
    @JsonProperty
    private final ErrorCode code;

    /**
     * Human-readable description of the error
     */
    @NotNull
    @JsonProperty
    private final String message;

    /**
     * The field or item the error is about
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty
    private final String target;

    /**
     * Errors for individual items, one per detail() call; left out of the JSON when empty
     */
    @Valid
    @Singular
    @JsonInclude(JsonInclude.Include.NON_EMPTY)
    @JsonProperty
    private final List<Error> details;

    /**
     * Service-specific error data
     */
    @Valid
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("innererror")
    private final InnerError innerError;
}
