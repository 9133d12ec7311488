/*
 * Holds the Jetty server settings that Jackson binds from JSON, with field initializers giving the
 * defaults for absent properties. Lombok generates the getters, an all-args constructor and a
 * builder, and the private no-args constructor lets the deserializer create an instance before it
 * fills the fields. toString replaces both secrets with fixed asterisks and leaves out the two
 * header sizes.
 */
package io.imply.cloud.server.jetty;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import javax.validation.constraints.Min;
import javax.validation.constraints.NotNull;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.joda.time.Period;

@Builder(builderClassName = "Builder")
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@Getter
public class ServerConfig
{
  @JsonProperty
  private int requestHeaderSize = 16384;

  @JsonProperty
  private int responseHeaderSize = 16384;

  /**
   * Integer arithmetic with at least 10 before the extra 30. With 8 processors: 8*17/16 = 8, +2 =
   * 10, max(10, 10) = 10, +30 = 40 threads. With 32 processors: 544/16 = 34, +2 = 36, +30 = 66.
   */
  @JsonProperty
  @Min(1)
  private int numThreads =
      Math.max(10, (Runtime.getRuntime().availableProcessors() * 17) / 16 + 2) + 30;

  @JsonProperty
  @NotNull
  private Period maxIdleTime = new Period("PT5m");

  @JsonProperty
  private String keyStorePath = null;

  @JsonProperty
  private String keyStorePassword = null;

  @JsonProperty
  private String username = null;

  @JsonProperty
  private String password = null;

  @JsonProperty
  private Boolean authenticate = true;

  @Override
  public String toString()
  {
    // Passwords are never printed, even when they are null.
    return new ToStringBuilder(this)
        .append("numThreads", numThreads)
        .append("maxIdleTime", maxIdleTime)
        .append("keyStorePath", keyStorePath)
        .append("keyStorePassword", "*****************")
        .append("username", username)
        .append("password", "*****************")
        .append("authenticate", authenticate)
        .toString();
  }
}
