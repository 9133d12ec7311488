/*
 * Downloads the manager-served configuration onto each online host by running curl commands
 * through the Grove client. It skips when no host is online. Otherwise it fetches, in order, the
 * config bundle (unzipped into /opt/imply/conf, with its bin scripts made executable),
 * grove-init.yaml and logview.yaml into the agent etc directory, and userFilePaths. With TLS on it
 * also fetches the keystore and truststore. Finally it changes ownership of /opt/imply/conf to the
 * Grove service user and group. The two helpers build the manager address and credentials, either
 * literally or as @{...} placeholders when the on-prem config asks for them.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.grove.GroveAgentUtil;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.server.jetty.ServerConfig;
import io.imply.cloud.util.Logger;

import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremFetchConfigBundleStage extends BaseStage implements OnPremHelpers
{
  private static final Logger log = Logger.from(OnPremFetchConfigBundleStage.class);

  private final String groveServer;
  private final List<String> hosts;
  /**
   * The same object as the inherited toolbox, typed so the on-prem manager config can be read.
   */
  private final OnPremManagerToolbox onPremManagerToolbox;

  @JsonCreator
  public OnPremFetchConfigBundleStage(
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
    // As in the service start stage, offline hosts are dropped and an all-offline set ends the
    // stage successfully.
    List<String> onlineHosts = toolbox.getClusterNodesHelper().filterOnlineHosts(getClusterId(), hosts);
    if (onlineHosts.isEmpty()) {
      log.info("No hosts from [%s] are online, skipping stage", String.join(",", hosts));
      return true;
    }

    // Loaded only after the skip check, and only needed for the TLS decision.
    final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());

    // The shell joins the steps with &&, so the unzip, removal and chmod run only if the previous
    // step exited with status zero; for example, with placeholders the URL is
    // @{IMPLY_MANAGER_HOST}:@{IMPLY_MANAGER_BE_PORT}/config/v1/config-bundle.
    toolbox.getGroveClient().simpleRun(
        groveServer,
        onlineHosts,
        GroveAgentUtil.getCurlRunStringForConfigFile(
            "/opt/imply/conf/conf.zip",
            getUsernameAndPasswordOrPlaceholder(),
            String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/config/v1", "config-bundle"),
            toolbox
        ) + " && (cd /opt/imply/conf && unzip -o conf.zip && rm conf.zip) && chmod +x /opt/imply/conf/bin/*",
        30,
        true
    );

    // Written to the same agent etc path that the service start stage later passes to Grove, so
    // this fetch must come before that stage.
    toolbox.getGroveClient().simpleRun(
        groveServer,
        onlineHosts,
        GroveAgentUtil.getCurlRunStringForConfigFile(
            String.format("%s/%s", onPremManagerToolbox.getOnPremManagerConfig().getAgentEtcDirectory(), "grove-init.yaml"),
            getUsernameAndPasswordOrPlaceholder(),
            String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/config/v1", "grove-init"),
            toolbox
        ),
        30,
        true
    );

    toolbox.getGroveClient().simpleRun(
        groveServer,
        onlineHosts,
        GroveAgentUtil.getCurlRunStringForConfigFile(
            String.format("%s/%s", onPremManagerToolbox.getOnPremManagerConfig().getAgentEtcDirectory(), "logview.yaml"),
            getUsernameAndPasswordOrPlaceholder(),
            String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/config/v1", "logview"),
            toolbox
        ),
        30,
        true
    );

    // Fetched from the user-files-x endpoint into a fixed path under /opt/imply/conf.
    toolbox.getGroveClient().simpleRun(
        groveServer,
        onlineHosts,
        GroveAgentUtil.getCurlRunStringForConfigFile(
            "/opt/imply/conf/userFilePaths",
            getUsernameAndPasswordOrPlaceholder(),
            String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/config/v1", "user-files-x"),
            toolbox
        ),
        30,
        true
    );

    // isUseTls is a Boolean, so null counts as TLS off and only an explicit true fetches the
    // stores.
    if (cluster.isUseTls() != null && cluster.isUseTls()) {
      // The keystore and truststore come from the /auth/v1 prefix rather than /config/v1.
      toolbox.getGroveClient().simpleRun(
          groveServer,
          onlineHosts,
          GroveAgentUtil.getCurlRunStringForConfigFile(
              "/opt/imply/conf/druid/_common/keystore.jks",
              getUsernameAndPasswordOrPlaceholder(),
              String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/auth/v1", "keystore"),
              toolbox
          ),
          30,
          true
      );
      toolbox.getGroveClient().simpleRun(
          groveServer,
          onlineHosts,
          GroveAgentUtil.getCurlRunStringForConfigFile(
              "/opt/imply/conf/druid/_common/truststore.jks",
              getUsernameAndPasswordOrPlaceholder(),
              String.format("%s%s/%s", getManagerHostAndPortOrPlaceholder(), "/auth/v1", "truststore"),
              toolbox
          ),
          30,
          true
      );
    }

    // Runs after every download, so all files just written under /opt/imply/conf get the service
    // owner.
    chownConfigs(onlineHosts);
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
  public String getDescription()
  {
    return String.format("Fetching configuration bundle from config server for hosts %s", hosts);
  }

  /**
   * For example, with placeholders off it returns the application node's host and port string,
   * which the callers prefix to /config/v1/... or /auth/v1/... to form the URL.
   */
  protected String getManagerHostAndPortOrPlaceholder()
  {
    return onPremManagerToolbox.getOnPremManagerConfig().isUseManagerHostPlaceholder()
           ? String.format("%s:%s", "@{IMPLY_MANAGER_HOST}", "@{IMPLY_MANAGER_BE_PORT}")
           : toolbox.getApplicationNode().getHostAndPort();
  }

  /**
   * Returns null when either the username or the password is unset; with placeholders on only the
   * password is swapped, e.g. admin:@{IMPLY_MANAGER_AUTH_TOKEN}, and the username stays literal.
   */
  protected String getUsernameAndPasswordOrPlaceholder()
  {
    final ServerConfig serverConfig = toolbox.getServerConfig();
    if (serverConfig.getUsername() != null && serverConfig.getPassword() != null) {
      final String password = onPremManagerToolbox.getOnPremManagerConfig().isUseManagerHostPlaceholder()
                              ? "@{IMPLY_MANAGER_AUTH_TOKEN}" : serverConfig.getPassword();
      return String.format("%s:%s", serverConfig.getUsername(), password);
    } else {
      return null;
    }
  }

  /**
   * The chown is recursive but limited to /opt/imply/conf, so the yaml files in the agent etc
   * directory are covered only if that directory lies under it.
   */
  protected void chownConfigs(List<String> onlineHosts)
  {
    String grooveServiceUser = onPremManagerToolbox.getOnPremManagerConfig().getGroveServiceUser();
    String grooveServiceGroup = onPremManagerToolbox.getOnPremManagerConfig().getGroveServiceGroup();
    toolbox.getGroveClient().simpleRun(
        groveServer,
        onlineHosts,
        String.format("chown -R %s:%s /opt/imply/conf", grooveServiceUser, grooveServiceGroup),
        30,
        true
    );
  }
}
