/*
 * Supplies a password read from the environment variable named by the JSON-bound variable field.
 * Only the name is serialized, compared and printed, and the value is read again on each
 * getPassword call.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

@Getter
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
public class EnvironmentVariablePasswordProvider implements PasswordProvider
{
  @JsonProperty
  private final String variable;

  @Override
  @JsonIgnore
  public String getPassword()
  {
    // System.getenv returns null when the variable is not set.
    return System.getenv(variable);
  }

  @Override
  public String toString()
  {

    return new ToStringBuilder(this)
        .append("variable", variable)
        .toString();
  }
}
