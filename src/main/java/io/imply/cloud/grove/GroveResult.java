/*
 * Common shape of a per-agent Grove response: host, success flag, and a result string that holds
 * either the payload or the error text. Subclasses reuse the injected ObjectMapper to parse the
 * result string further.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.apache.commons.lang3.BooleanUtils;

public class GroveResult
{
  protected final ObjectMapper objectMapper;
  private final String host;
  private final boolean ok;
  protected final String result;

  @JsonCreator
  public GroveResult(
      @JacksonInject ObjectMapper objectMapper,
      @JsonProperty("host") String host,
      @JsonProperty("ok") Boolean ok,
      @JsonProperty("result") String result
  )
  {
    this.objectMapper = objectMapper;
    this.host = host;
    // A missing or null ok is stored as false.
    this.ok = BooleanUtils.isTrue(ok);
    this.result = result;
  }

  public String getHost()
  {
    return host;
  }

  public boolean isOk()
  {
    return ok;
  }

  public String getResult()
  {
    return this.result;
  }
  
  /**
   * Returns the result text only for failed results, otherwise null.
   */
  public String getErrorMessage()
  {
    return ok ? null : result;
  }
}
