package io.imply.cloud.onprem.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.joda.time.Period;

/**
 * Settings of the on-prem manager, whose clusters run on nodes driven through the Grove agent
 * server. Bound under the prefix "onprem".
 */
@Getter
public class OnPremManagerConfig
{
  /**
   * The Grove agent server as host:port. Required: the on-prem account is created with it.
   */
  @JsonProperty
  private String groveServer;

  /**
   * Directory on each node that holds the agent's files (config-server.json, grove-init.yaml,
   * logview.yaml).
   */
  @JsonProperty
  private String agentEtcDirectory = "/opt/imply/onprem/conf";

  /**
   * User and group that own the fetched configuration and run the services on each node.
   */
  @JsonProperty
  private String groveServiceUser = "imply";

  @JsonProperty
  private String groveServiceGroup = "imply";

  /**
   * Writes the @{IMPLY_MANAGER_HOST}, @{IMPLY_MANAGER_BE_PORT} and @{IMPLY_MANAGER_AUTH_TOKEN}
   * placeholders, which the agent fills in, instead of this manager's address and password into
   * the commands run on the nodes.
   */
  @JsonProperty
  private boolean useManagerHostPlaceholder = false;

  @JsonProperty
  private boolean skipClusterMetadataStoreCheck = false;

  @JsonProperty
  private boolean skipClusterZkCheck = false;

  /**
   * How long a creation or update waits for the data nodes; only the minutes field is read, so
   * give it in minutes (e.g. PT45M).
   */
  @JsonProperty
  private Period dataInstanceAvailableTimeout = new Period("PT30M");

  /**
   * Written to the nodes as the Pivot licence when set.
   */
  @JsonProperty
  private String licenseKey;

  @JsonProperty
  private boolean syslogEnabled = false;
}
