/*
 * Reads an agent result whose "result" field holds a JSON string. When the call succeeded, that
 * string is parsed a second time into an inner object that exposes the hashed service parts.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class GroveBecomeResult extends GroveResult
{
  private final InnerBecomeResult becomeResult;

  private static class InnerBecomeResult
  {
    private final String hashedServiceParts;

    @JsonCreator
    private InnerBecomeResult(@JsonProperty("hashed_service_parts") String hashedServiceParts)
    {
      this.hashedServiceParts = hashedServiceParts;
    }
  }

  @JsonCreator
  public GroveBecomeResult(
      @JacksonInject ObjectMapper objectMapper,
      @JsonProperty("host") String host,
      @JsonProperty("ok") Boolean ok,
      @JsonProperty("result") String result
  )
  {
    super(objectMapper, host, ok, result);
    try {
      // Parsing happens only when isOk() is true; an IOException from the nested parse is rethrown
      // unchecked, so construction fails.
      becomeResult = isOk() ? objectMapper.readValue(result, InnerBecomeResult.class) : null;
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public String getHashedServiceParts()
  {
    // Null when the result was not ok or the parsed JSON had no "hashed_service_parts" key.
    return becomeResult == null ? null : becomeResult.hashedServiceParts;
  }
}
