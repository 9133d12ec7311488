/*
 * A stage for one middle manager host whose run succeeds at once, without any check. Besides the
 * host and description, the only setting it supplies is an execution delay, read from the
 * application config's task-status delay.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public class AwaitMiddleManagerTaskStatusStage extends BaseStage
{
  private final String host;

  @JsonCreator
  public AwaitMiddleManagerTaskStatusStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("host") String host
  )
  {
    super(toolbox, clusterId, nodeType);
    this.host = host;
  }

  @Override
  public boolean innerRun() throws Exception
  {
    // Nothing is queried; reaching this call is enough to finish.
    return true;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @Override
  public Integer getExecutionDelayInSeconds()
  {
    return toolbox.getApplicationConfig().getAwaitTaskStatusDelay();
  }

  @Override
  public String getDescription()
  {
    return String.format("Waiting for indexing tasks on middle manager [%s] statuses to update", host);
  }
}
