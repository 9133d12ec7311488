/*
 * Jackson mix-in that makes fields of any visibility auto-detected and leaves null or empty values
 * out of output.
 */
package io.imply.cloud.jackson;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public abstract class AnyFieldVisibilityMixin
{

}
