/*
 * Holds config-server settings for the Clarity collector, extra Grove deploys, the profiling agent
 * location and the metadata store SSL mode. Jackson fills these fields and Lombok getters read
 * them back. The Clarity password is kept as a PasswordProvider and resolved only when its getter
 * is called.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.persistence.PasswordProvider;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

import lombok.Getter;

@Getter
public class ConfigServerConfig
{
  @JsonProperty
  private String clarityCollectorBaseUrl = "https://cc.vendor.example/d";

  @JsonProperty
  private String clarityDefaultUser;

  /**
   * The explicit getter below takes the place of Lombok's getter and returns the resolved String
   * instead of the provider.
   */
  @JsonProperty
  private PasswordProvider clarityDefaultPassword;

  /**
   * Lists and maps that have no JSON value stay null, not empty.
   */
  @JsonProperty
  private List<String> rootAccessAccountIds;

  @JsonProperty
  private List<String> additionalGroveDeploys;

  @JsonProperty
  private Map<String, String> additionalGroveEnv;

  @JsonProperty
  private Map<String, List<String>> additionalGroveServiceRunArgs;

  @JsonProperty
  private String continuousProfilingAgentRepo = "https://static.vendor.example/cp";

  @JsonProperty
  private String continuousProfilingAgentName = "imply-profiling-v0.1.6.jar";

  @JsonProperty
  private String metadataStoreSslMode;

  @JsonProperty
  private Map<String, String> additionalClarityContext;

  public String getClarityDefaultPassword()
  {
    // When the provider is missing, this returns null instead of calling a method on null.
    return clarityDefaultPassword == null ? null : clarityDefaultPassword.getPassword();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clarityCollectorBaseUrl", clarityCollectorBaseUrl)
        .append("clarityDefaultUser", clarityDefaultUser)
        .append("clarityDefaultPassword", "*****************")
        .append("rootAccessAccountIds", rootAccessAccountIds)
        .append("additionalGroveDeploys", additionalGroveDeploys)
        .append("additionalGroveEnv", additionalGroveEnv)
        .append("additionalGroveServiceRunArgs", additionalGroveServiceRunArgs)
        .append("metadataStoreSslMode", metadataStoreSslMode)
        .append("continuousProfilingAgentRepo", continuousProfilingAgentRepo)
        .append("continuousProfilingAgentName", continuousProfilingAgentName)
        .append("additionalClarityContext", additionalClarityContext)
        .toString();
  }
}
