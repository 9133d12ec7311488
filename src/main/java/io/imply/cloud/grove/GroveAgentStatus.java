/*
 * Models the status an agent reports as JSON: hostname, a hash, the deploy it runs, a list of
 * status lines and free-form metadata. The deploy nests as Deploy, whose spec is read into
 * DeploySpec, which holds the package list, env, services, post-deploy commands and the spec's own
 * metadata. The constructor accepts metadata of any JSON shape but keeps it only when it is a Map.
 * Otherwise it logs a warning and stores an empty map, so getMetadata never returns null.
 * getServiceInfo derives service entries from the status lines on every call instead of storing
 * them.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class GroveAgentStatus
{
  private static final Logger log = new Logger(GroveAgentStatus.class);

  /**
   * Read-only holder of a deploy's specification; values are stored exactly as deserialized, so
   * any of them is null when its key is absent.
   */
  public static class DeploySpec
  {
    private final String name;

    private final List<String> deploy;

    private final Map<String, Object> env;

    private final Map<String, Object> services;

    private final List<Object> postDeployCommands;

    private final Map<String, Object> metadata;

    @JsonCreator
    public DeploySpec(
        @JsonProperty("name") String name,
        @JsonProperty("deploy") List<String> deploy,
        @JsonProperty("env") Map<String, Object> env,
        @JsonProperty("services") Map<String, Object> services,
        @JsonProperty("post_deploy_commands") List<Object> postDeployCommands,
        @JsonProperty("metadata") Map<String, Object> metadata
    )
    {
      this.name = name;
      this.deploy = deploy;
      this.env = env;
      this.services = services;
      this.postDeployCommands = postDeployCommands;
      this.metadata = metadata;
    }

    @JsonProperty
    public String getName()
    {
      return name;
    }

    @JsonProperty
    public List<String> getDeploy()
    {
      return deploy;
    }

    @JsonProperty
    public Map<String, Object> getEnv()
    {
      return env;
    }

    @JsonProperty
    public Map<String, Object> getServices()
    {
      return services;
    }

    @JsonProperty
    public List<Object> getPostDeployCommands()
    {
      return postDeployCommands;
    }

    @JsonProperty
    public Map<String, Object> getMetadata()
    {
      return metadata;
    }
  }

  /**
   * The constructor binds the spec from the "yaml" key, not from a key named after the field.
   */
  public static class Deploy
  {
    private final String name;

    private final DeploySpec spec;

    private final String type;

    @JsonCreator
    public Deploy(
        @JsonProperty("name") String name,
        @JsonProperty("yaml") DeploySpec spec,
        @JsonProperty("type") String type
    )
    {
      this.name = name;
      this.spec = spec;
      this.type = type;
    }

    @JsonProperty
    public String getName()
    {
      return name;
    }

    @JsonProperty
    public DeploySpec getSpec()
    {
      return spec;
    }

    @JsonProperty
    public String getType()
    {
      return type;
    }
  }

  private final String hostname;

  private final String hash;

  private final Deploy deploy;

  /**
   * Raw status lines; getServiceInfo turns them into ServiceEntry values.
   */
  private final List<String> status;

  private final Map<String, Object> metadata;

  @JsonCreator
  public GroveAgentStatus(
      @JsonProperty("hostname") String hostname,
      @JsonProperty("hash") String hash,
      @JsonProperty("deploy") Deploy deploy,
      @JsonProperty("status") List<String> status,
      @JsonProperty("metadata") Object metadata
  )
  {
    this.hostname = hostname;
    this.hash = hash;
    this.deploy = deploy;
    this.status = status;
    // Metadata that is a string, number or list is replaced with an empty map rather than
    // rejected, so one malformed report still deserializes.
    if (metadata != null) {
      if (metadata instanceof Map) {
        // The metadata values are not checked, so this cast is unchecked.
        //noinspection unchecked
        this.metadata = (Map<String, Object>) metadata;
      } else {
        log.warn("[metadata] from agent [%s] is not a map: %s", hostname, metadata);
        this.metadata = ImmutableMap.of();
      }
    } else {
      this.metadata = ImmutableMap.of();
    }
  }

  @JsonProperty
  public String getHostname()
  {
    return hostname;
  }

  @JsonProperty
  public String getHash()
  {
    return hash;
  }

  @JsonProperty
  public Deploy getDeploy()
  {
    return deploy;
  }

  @JsonProperty
  public List<String> getStatus()
  {
    return status;
  }

  @JsonProperty
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }

  @JsonProperty
  public List<ServiceEntry> getServiceInfo()
  {
    // Null status stays null; otherwise each line goes through ServiceEntry.from and null results
    // are dropped, so the list can be shorter than the status list.
    return status == null
           ? null
           : status.stream()
                   .map(ServiceEntry::from)
                   .filter(Objects::nonNull)
                   .collect(Collectors.toList());
  }
}
