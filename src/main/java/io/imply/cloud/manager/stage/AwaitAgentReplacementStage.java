/*
 * A JSON-serializable stage for the DATA node type that records a host and an optional replacement
 * for it. Running it always throws an ISE that names the configured platform, so it cannot finish
 * through its own run. Its description depends on whether a replacement is set: without one it
 * waits for the host to be replaced or removed, and with one it waits for the replacement to come
 * online.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.ISE;

/**
 * Null fields, such as a replacement not yet known, are left out of the serialized JSON.
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class AwaitAgentReplacementStage extends BaseStage
{

  private final String host;
  /**
   * Not final, unlike host, so a replacement can be recorded later through setReplacement, which
   * also changes getDescription.
   */
  private String replacement;

  @JsonCreator
  public AwaitAgentReplacementStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("host") String host,
      @JsonProperty("replacement") String replacement
  )
  {
    super(toolbox, clusterId, ImplyNodeType.DATA);
    this.host = host;
    this.replacement = replacement;
  }

  @Override
  public boolean innerRun()
  {
    throw new ISE("Agent updates not supported on platform [%s]", toolbox.getApplicationConfig().getPlatform());
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  public String getReplacement()
  {
    return replacement;
  }

  public void setReplacement(String replacement)
  {
    this.replacement = replacement;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Thirty minutes.
    return 30;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    if (replacement == null) {
      return String.format("Waiting for host [%s] to be replaced or removed", host);
    } else {
      return String.format("Waiting for host [%s] to come online", replacement);
    }
  }

}
