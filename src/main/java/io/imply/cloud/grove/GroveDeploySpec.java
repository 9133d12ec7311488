/*
 * Immutable JSON model of a deploy specification, which becomeWithDeploySpec serializes into the
 * service_yaml field of a become command. Jackson builds it through the annotated constructors and
 * writes it through the annotated getters, so one property name serves both directions.
 * post_deploy_commands is the only snake_case name; the rest, including the nested ServiceSpec's
 * run and typeFilter, use their Java names.
 */
package io.imply.cloud.grove;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;
import java.util.Map;

public class GroveDeploySpec
{
  /**
   * Value type of the services map; either list is null when absent from the input.
   */
  public static class ServiceSpec
  {
    private final List<String> run;
    private final List<String> typeFilter;

    @JsonCreator
    public ServiceSpec(
        @JsonProperty("run") List<String> run,
        @JsonProperty("typeFilter") List<String> typeFilter
    )
    {
      this.run = run;
      this.typeFilter = typeFilter;
    }

    @JsonProperty
    public List<String> getRun()
    {
      return run;
    }

    @JsonProperty
    public List<String> getTypeFilter()
    {
      return typeFilter;
    }
  }

  private final String name;
  private final List<String> deploy;
  private final Map<String, String> env;
  private final Map<String, ServiceSpec> services;
  private final List<List<String>> postDeployCommands;
  private final Map<String, Object> metadata;

  @JsonCreator
  public GroveDeploySpec(
      @JsonProperty("name") String name,
      @JsonProperty("deploy") List<String> deploy,
      @JsonProperty("env") Map<String, String> env,
      @JsonProperty("services") Map<String, ServiceSpec> services,
      @JsonProperty("post_deploy_commands") List<List<String>> postDeployCommands,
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
  public Map<String, String> getEnv()
  {
    return env;
  }

  @JsonProperty
  public Map<String, ServiceSpec> getServices()
  {
    return services;
  }

  /**
   * The explicit name keeps the written key equal to the one the constructor reads; without it,
   * Jackson would write postDeployCommands.
   */
  @JsonProperty("post_deploy_commands")
  public List<List<String>> getPostDeployCommands()
  {
    return postDeployCommands;
  }

  @JsonProperty
  public Map<String, Object> getMetadata()
  {
    return metadata;
  }
}
