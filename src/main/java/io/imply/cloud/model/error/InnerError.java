package io.imply.cloud.model.error;

import com.fasterxml.jackson.annotation.JsonAnyGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Map;

import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;

/**
 * Resource error data, optionally nesting a further inner error.
 */
@Getter
@EqualsAndHashCode
@AllArgsConstructor
@Builder(builderClassName = "Builder")
@JsonDeserialize(builder = InnerError.Builder.class)
public class InnerError {
    /**
     * Error response code
     */
    @NotNull
    @JsonProperty
    private final String code;

    /**
     * Nested target error data
     */
    @JsonInclude(JsonInclude.Include.NON_NULL)
    @JsonProperty("innererror")
    private final InnerError innerError;

    /**
     * Additional properties written alongside the code
     */
    @Singular
    @Getter(onMethod_ = @JsonAnyGetter)
    private final Map<String, Object> fields;
}
