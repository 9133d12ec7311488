/*
 * Starts the Imply services on the cluster's currently online hosts through the Grove client.
 * Offline hosts are dropped first, and if none remain the stage ends successfully without calling
 * Grove. Otherwise it runs a become on the online hosts, pointing at grove-init.yaml in the agent
 * etc directory and passing two post-deploy scripts.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremBecomeServicesStage extends BaseStage implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremBecomeServicesStage.class);

  private final String groveServer;
  private final List<String> hosts;
  /**
   * The same object as the inherited toolbox, kept under the on-prem type so the on-prem manager
   * config can be read.
   */
  private final OnPremManagerToolbox onPremManagerToolbox;

  @JsonCreator
  public OnPremBecomeServicesStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("groveServer") String groveServer,
      @JsonProperty("hosts") List<String> hosts
  )
  {
    super(toolbox, clusterId);
    this.groveServer = groveServer;
    this.hosts = hosts;
    this.onPremManagerToolbox = toolbox;
  }

  @Override
  public boolean innerRun()
  {
    // Only online hosts are targeted, so one offline host does not block the rest.
    List<String> onlineHosts = toolbox.getClusterNodesHelper().filterOnlineHosts(getClusterId(), hosts);
    if (onlineHosts.isEmpty()) {
      log.info("No hosts from [%s] are online, skipping stage", String.join(",", hosts));
      return true;
    }
    // Passed in this order: first the extra files are fetched, then the on-prem post-init actions
    // run.
    List<String> postDeployParams = ImmutableList.of(
        "/opt/imply/conf/bin/fetch-additional-files",
        "/opt/imply/conf/bin/post-init-actions-onprem"
    );
    // With an agent etc directory of /etc/grove the service yaml path becomes
    // /etc/grove/grove-init.yaml.
    toolbox.getGroveClient().becomeWithServiceYamlPath(
        groveServer,
        onlineHosts,
        String.format("%s/%s", onPremManagerToolbox.getOnPremManagerConfig().getAgentEtcDirectory(), "grove-init.yaml"),
        "imply",
        postDeployParams,
        true
    );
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
    // A longer budget than the other stages here, since it covers starting services on every
    // online host.
    return 240; // 4 hours
  }

  @JsonProperty
  public String getDescription()
  {
    return String.format("Starting up services on hosts %s", hosts);
  }
}
