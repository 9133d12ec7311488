package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

/**
 * A host known only by its address and host name, such as a node reported by a Grove agent. Its
 * id is the address. In JSON it is the "simple" subtype of {@link Host}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SimpleHost implements Host
{
  private final String address;
  private final String hostname;

  @JsonCreator
  public SimpleHost(
      @JsonProperty("address") final String address,
      @JsonProperty("hostname") final String hostname
  )
  {
    this.address = address;
    this.hostname = hostname;
  }

  @Override
  @JsonProperty
  public String getAddress()
  {
    return address;
  }

  @JsonProperty
  public String getHostname()
  {
    return hostname;
  }

  @Override
  public String getId()
  {
    return address;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("address", address)
        .append("hostname", hostname)
        .toString();
  }

  @Override
  public boolean equals(final Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    final SimpleHost that = (SimpleHost) o;
    return Objects.equals(address, that.address) &&
           Objects.equals(hostname, that.hostname);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(address, hostname);
  }
}
