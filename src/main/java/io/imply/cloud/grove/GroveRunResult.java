/*
 * Per-agent result of a run command; when ok, its result string is itself JSON holding an exit
 * code and output. The nested object is parsed once in the constructor. Failed results leave it
 * null, so both getters then return null.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class GroveRunResult extends GroveResult
{
  private static class InnerRunResult
  {
    private final Integer exitCode;
    private final String output;

    @JsonCreator
    private InnerRunResult(
        @JsonProperty("exit_code") Integer exitCode,
        @JsonProperty("output") String output
    )
    {
      this.exitCode = exitCode;
      this.output = output;
    }
  }

  private final InnerRunResult runResult;
  
  @JsonCreator
  public GroveRunResult(
      @JacksonInject ObjectMapper objectMapper,
      @JsonProperty("host") String host,
      @JsonProperty("ok") Boolean ok,
      @JsonProperty("result") String result
  )
  {
    super(objectMapper, host, ok, result);
    try {
      // A result string that fails to parse aborts deserialization of the whole response through
      // RuntimeException.
      this.runResult = isOk() 
                       ? objectMapper.readValue(result, InnerRunResult.class) 
                       : null;
    } 
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }
  
  public Integer getExitCode()
  {
    return runResult == null ? null : runResult.exitCode;
  }

  public boolean isOkExitCode()
  {
    // A missing exit code counts as not ok: null gives false, 0 gives true and 1 gives false.
    return getExitCode() != null && getExitCode() == 0;
  }
  
  public String getOutput()
  { 
    return runResult == null ? null : runResult.output;
  }
}
