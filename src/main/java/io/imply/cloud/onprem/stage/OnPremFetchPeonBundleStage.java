package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.grove.GroveAgentUtil;
import io.imply.cloud.onprem.stage.creation.OnPremFetchConfigBundleStage;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremFetchPeonBundleStage extends OnPremFetchConfigBundleStage
{
  private static final Logger log = Logger.from(OnPremFetchPeonBundleStage.class);

  @JsonCreator
  public OnPremFetchPeonBundleStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("groveServer") String groveServer,
      @JsonProperty("hosts") List<String> hosts
  )
  {
    super(toolbox, clusterId, groveServer, hosts);
  }

  @Override
  public boolean innerRun()
  {
    // Only hosts that the cluster nodes helper reports as online receive the command.
    List<String> onlineHosts = toolbox.getClusterNodesHelper()
                                      .filterOnlineHosts(getClusterId(), getHosts());

    if (onlineHosts.isEmpty()) {
      log.info("No hosts from [%s] are online, skipping stage", String.join(",", getHosts()));
      return true;
    }

    // Builds a curl command that writes to /opt/imply/conf/peon.zip from the manager host and port
    // followed by /config/v1/peon-configs.
    String contents = GroveAgentUtil.getCurlRunStringForConfigFile(
        "/opt/imply/conf/peon.zip",
        getUsernameAndPasswordOrPlaceholder(),
        String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/config/v1", "peon-configs"),
        toolbox
    );

    // The && chaining runs unzip only if the download succeeded. The -o option overwrites existing
    // files without prompting, and the zip is removed after extraction. The subshell keeps the cd
    // local to this command.
    contents += " && (cd /opt/imply/conf && unzip -o peon.zip && rm peon.zip)";

    toolbox.getGroveClient().simpleRun(getGroveServer(), onlineHosts, contents, 30, true);

    // Ownership is fixed after unzip so the extracted files are covered.
    chownConfigs(onlineHosts);
    return true;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return String.format("Fetching peon bundle from config server for hosts %s", getHosts());
  }
}
