/*
 * Stops services on a list of hosts by running the grove-stop command through the Grove client on
 * the given Grove server. A Grove agent failure is logged and ignored, so the stage reports
 * success and the sequence continues. The Grove server and host list are JSON properties, so the
 * stage can be serialized and rebuilt with the same targets.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.exception.GroveAgentException;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.Logger;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremStopServicesStage extends BaseStage implements OnPremHelpers
{
  private static final Logger log = new Logger(OnPremStopServicesStage.class);
  private final String groveServer;
  private final List<String> hosts;

  @JsonCreator
  public OnPremStopServicesStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("groveServer") String groveServer,
      @JsonProperty("hosts") List<String> hosts
  )
  {
    super(toolbox, clusterId);
    this.groveServer = groveServer;
    this.hosts = hosts;
  }

  @Override
  public boolean innerRun()
  {
    // Catching only GroveAgentException means other runtime failures from the client still
    // propagate out of the stage.
    try {
      toolbox.getGroveClient().simpleRun(groveServer, hosts, "grove-stop", 90, true);
    }
    catch (GroveAgentException e) {
      // The failure is logged at info level and innerRun still returns true, so unreachable or
      // already-stopped hosts do not block later stages.
      log.info("Failed to stop services on hosts %s; continuing to next stage: %s", hosts, e.getMessage());
    }
    return true;
  }

  @JsonProperty
  public String getGroveServer()
  {
    return groveServer;
  }

  @JsonProperty
  public List<String> getHosts()
  {
    return hosts;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 10;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return String.format("Stopping services on hosts %s", hosts);
  }
}
