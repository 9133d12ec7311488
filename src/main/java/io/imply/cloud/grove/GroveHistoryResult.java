/*
 * Per-agent result of a history command. The base fields are read as in GroveResult, and when the
 * agent reported success, the result string is parsed again as a JSON list of timestamp and hash
 * pairs. Failed results carry no pairs, and a result string that does not parse aborts
 * deserialization with an unchecked exception.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;

public class GroveHistoryResult extends GroveResult
{
  public static class TimestampHashPair
  {
    private final DateTime timestamp;
    private final String hashedServiceParts;

    @JsonCreator
    public TimestampHashPair(
        @JsonProperty("timestamp") Double timestamp,
        @JsonProperty("hashed_service_parts") String hashedServiceParts
    )
    {
      // Timestamps arrive as seconds with a fraction and are stored as epoch milliseconds, e.g.
      // 1.5 becomes 1500 ms. Anything below a millisecond is cut off by the cast, and a missing
      // value stays null.
      this.timestamp = timestamp == null ? null : new DateTime((long) (timestamp * 1000));
      this.hashedServiceParts = hashedServiceParts;
    }

    public DateTime getTimestamp()
    {
      return timestamp;
    }

    public String getHashedServiceParts()
    {
      return hashedServiceParts;
    }
  }

  private final List<TimestampHashPair> timestampHashPairs;

  @JsonCreator
  public GroveHistoryResult(
      @JacksonInject ObjectMapper objectMapper,
      @JsonProperty("host") String host,
      @JsonProperty("ok") Boolean ok,
      @JsonProperty("result") String result
  )
  {
    super(objectMapper, host, ok, result);
    try {
      // Parses with the injected mapper, so the ObjectMapper doing the reading must supply itself
      // as a Jackson injectable value.
      this.timestampHashPairs = isOk()
                                ? objectMapper.readValue(result, new TypeReference<List<TimestampHashPair>>(){})
                                : null;
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Null when the agent reported failure.
   */
  public List<TimestampHashPair> getTimestampHashPairs()
  {
    return timestampHashPairs;
  }
}
