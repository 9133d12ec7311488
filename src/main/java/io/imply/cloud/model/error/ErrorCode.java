package io.imply.cloud.model.error;

import com.fasterxml.jackson.annotation.JsonValue;
import com.google.common.base.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * Error codes, each with an optional HTTP status.
 * <br>
 * Use {@link #getByStatusCode} to look up a code by its {@link #status}.
 */

@AllArgsConstructor(access = AccessLevel.PRIVATE)
@Getter
public enum ErrorCode {
    BAD_ARGUMENT("BadArgument", 400),
    BAD_GATEWAY("BadGateway", 502),
    NOT_FOUND("NotFound", 404),
    SERVER_ERROR("ServerError", 500),
    UNAUTHORIZED("Unauthorized", 401),
    FORBIDDEN("Forbidden", 403),
    STATE_CONFLICT("StateConflict", 409),
    UNSUPPORTED_MEDIA_TYPE("UnsupportedMediaType", 415),

    // Codes without an HTTP status
    ALREADY_EXISTS("AlreadyExists"),
    NULL_VALUE("NullValue"),
    MALFORMED_VALUE("MalformedValue"),
    MAX_VALUE_EXCEEDED("MaximumValueExceeded"),
    MIN_VALUE_EXCEEDED("MinimumValueExceeded"),
    INVALID_TYPE("InvalidType"),
    INVALID_URI("InvalidUri");

    private final String value;
    private final Integer status;

    ErrorCode(final String value) {
        this(value, null);
    }

    /**
     * JSON uses the display value rather than the constant name, so MAX_VALUE_EXCEEDED is written
     * as "MaximumValueExceeded".
     */
    @JsonValue
    @Override
    public String toString() {
        return value;
    }

    /**
     * Returns the error code corresponding to the HTTP status code.
     * @param status HTTP status code
     * @return error code, or {@link #SERVER_ERROR} if no match can be found
     */
    public static ErrorCode getByStatusCode(final int status) {
        for (final ErrorCode errorCode : values()) {
            // The int is boxed before comparison, so codes with a null status never match. The
            // first declared match wins.
            if (Objects.equal(status, errorCode.status)) {
                return errorCode;
            }
        }
        // An unmapped status such as 418 falls back to 500.
        return SERVER_ERROR;
    }
}
