/*
 * Re-enables a middle manager host through the Druid API client, with the call wrapped in
 * Retryable.of with arguments 3 and 1. Any exception is logged as a warning and innerRun still
 * returns true, so a failed enable never holds the stage back. The completion timeout is 5
 * minutes.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.Retryable;

public class EnableMiddleManagerStage extends BaseStage
{
  private static final Logger log = new Logger(EnableMiddleManagerStage.class);

  private final String host;

  @JsonCreator
  public EnableMiddleManagerStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("host") String host
  )
  {
    super(toolbox, clusterId);
    this.host = host;
  }

  @Override
  public boolean innerRun()
  {
    log.info("Enabling middle manager [%s]", host);
    try {
      Retryable.of(() -> toolbox.getDruidApiClient().enableMiddleManager(host, getClusterId()), 3, 1);
    }
    catch (Exception e) {
      // a failure is only logged, the stage still completes
      log.warn(e, "Failed to enable middle manager [%s] in cluster [%s]", host, getClusterId());
    }
    return true;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 5;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return String.format("Enabling middle manager [%s]", host);
  }
}
