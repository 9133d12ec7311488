package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

/**
 * A value shown for a cluster resource together with the URL where it can be opened, as kept in
 * the named URL map of {@link CloudResources}.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ValueAndUrl
{
  private final String value;
  private final String url;

  @JsonCreator
  public ValueAndUrl(
      @JsonProperty("value") String value,
      @JsonProperty("url") String url
  )
  {
    this.value = value;
    this.url = url;
  }

  @JsonProperty
  public String getValue()
  {
    return value;
  }

  @JsonProperty
  public String getUrl()
  {
    return url;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ValueAndUrl that = (ValueAndUrl) o;
    return Objects.equals(value, that.value) && Objects.equals(url, that.url);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(value, url);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("value", value)
        .append("url", url)
        .toString();
  }
}
