/*
 * Stage that records a new config server cluster version by inserting an updated Info entry
 * through the entity state data manager. It reads the current Info, logs the old and new version,
 * and passes both the current Info and a new one built with just the version to insert(). It
 * always returns true when it completes; any exception from these calls propagates.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Info;
import io.imply.cloud.util.Logger;

public class SetConfigServerClusterVersionStage extends BaseStage
{
  private static final Logger log = new Logger(SetConfigServerClusterVersionStage.class);
  private final Integer configServerClusterVersion;

  @JsonCreator
  public SetConfigServerClusterVersionStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("configServerClusterVersion") Integer configServerClusterVersion
  )
  {
    super(toolbox, clusterId);
    this.configServerClusterVersion = configServerClusterVersion;
  }

  @Override
  public boolean innerRun()
  {
    // A null Info here fails at the log call, before anything is written.
    Info info = getInfo();
    log.info(
        "Changing cluster version used by config server from [%d] to [%d]",
        info.getConfigServerClusterVersion(),
        configServerClusterVersion
    );

    // The new Info sets only the version; how it is combined with the current one is up to
    // insert().
    toolbox.getEntityStateDataManager().insert(
        info,
        Info.builder()
            .withConfigServerClusterVersion(configServerClusterVersion)
            .build()
    );

    return true;
  }

  @JsonProperty
  public Integer getConfigServerClusterVersion()
  {
    return configServerClusterVersion;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Shorter 5-minute allowance than the 20 minutes of the stages that call master hosts.
    return 5;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Requesting configuration server to use new cluster configuration";
  }
}
