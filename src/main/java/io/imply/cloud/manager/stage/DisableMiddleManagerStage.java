/*
 * Tells the Druid API client to stop one middle manager host from taking new tasks. If that call
 * throws, it asks whether the overlord still lists the worker as online, using hosts from
 * findMasterHosts. A worker no longer online counts as success, and a worker still online rethrows
 * the original exception. Host and master hosts come from JSON and go back out through the
 * getters. The completion timeout is 10 minutes instead of the base 30.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.Set;

public class DisableMiddleManagerStage extends MasterHostsStage
{
  private static final Logger log = new Logger(DisableMiddleManagerStage.class);

  private final String host;
  private final Set<String> masterHosts;

  @JsonCreator
  public DisableMiddleManagerStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("host") String host,
      @JsonProperty("masterHosts") Set<String> masterHosts
  )
  {
    super(toolbox, clusterId, nodeType);
    this.host = host;
    this.masterHosts = masterHosts;
  }

  @Override
  public boolean innerRun()
  {
    log.info("Disabling middle manager [%s]", host);

    try {
      toolbox.getDruidApiClient().disableMiddleManager(host, getClusterId());
      return true;
    }
    catch (Exception e) {
      // if the overlord no longer reports the worker as online, consider this disable a success
      log.info(
          e,
          "Bad response from middle manager [%s], checking if node is still registered with overlord",
          host
      );
      // findMasterHosts is used, so grove-based configs ask the live sorted master list rather
      // than the serialized set.
      if (!toolbox.getDruidApiClient().isWorkerOnline(host, findMasterHosts(), getClusterId())) {
        log.info(
            "Overlord no longer reports [%s] as available, continuing assuming middle manager is down",
            host
        );
        return true;
      } else {
        // The worker is still registered, so the original exception leaves innerRun and the stage
        // does not report success.
        throw e;
      }
    }
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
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
    return String.format("Disabling middle manager [%s] from receiving new task assignments", host);
  }
}
