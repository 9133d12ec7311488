package io.imply.cloud.persistence;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.imply.cloud.util.ToStringBuilder;

import lombok.EqualsAndHashCode;

/**
 * Supplies a secret, such as a database password, from the configuration. In JSON it is either a
 * plain string, the secret itself, or an object with a "type": {"type":"environment","variable":"X"}
 * reads the environment variable X, and {"type":"default","password":"..."} is the same as the
 * plain string.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = PasswordProvider.Default.class)
@JsonSubTypes({
    @JsonSubTypes.Type(name = "default", value = PasswordProvider.Default.class),
    @JsonSubTypes.Type(name = "environment", value = EnvironmentVariablePasswordProvider.class)
})
public interface PasswordProvider
{
  String getPassword();

  /**
   * The secret given in the configuration itself. It is never written out as JSON or shown by
   * toString.
   */
  @EqualsAndHashCode
  class Default implements PasswordProvider
  {
    private final String password;

    @JsonCreator
    public Default(@JsonProperty("password") String password)
    {
      this.password = password;
    }

    /**
     * The plain-string form.
     */
    @JsonCreator
    public static Default fromString(String password)
    {
      return new Default(password);
    }

    @Override
    @JsonIgnore
    public String getPassword()
    {
      return password;
    }

    @Override
    public String toString()
    {
      return new ToStringBuilder(this)
          .append("password", "*****************")
          .toString();
    }
  }
}
