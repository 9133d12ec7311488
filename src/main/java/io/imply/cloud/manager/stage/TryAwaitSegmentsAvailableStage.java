package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

import java.util.Set;

/**
 * Like {@link AwaitSegmentsAvailableStage}, but lets the manager proceed once the completion timeout, less a
 * five minute buffer, has passed since the stage started.
 */
public class TryAwaitSegmentsAvailableStage extends AwaitSegmentsAvailableStage
{
  @JsonCreator
  public TryAwaitSegmentsAvailableStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> hosts,
      @JsonProperty("tierName") String tierName
  )
  {
    super(toolbox, clusterId, nodeType, hosts, tierName);
  }

  @Override
  public boolean innerRun()
  {
    // Succeeds without checking segments once start plus timeout minus five minutes has passed.
    // For example, a 30 minute timeout stops waiting after 25 minutes.
    if (getState().getStageStartTime()
                  .plusMinutes(getCompletionTimeoutInMinutes())
                  .minusMinutes(5)
                  .isBeforeNow()
    ) {
      return true;
    }

    return super.innerRun();
  }
}
