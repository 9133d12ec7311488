/*
 * Stage that writes the overlord dynamic configuration to master hosts it looks up by cluster id,
 * instead of taking them from JSON. With merge off, configurationData is sent verbatim. With merge
 * on, the current configuration is fetched, parsed into a map, overlaid with the JSON in
 * configurationData, and the merged map is serialized again and sent. An IllegalStateException
 * inside the try yields false; other exceptions, including JSON parse errors, propagate from
 * innerRun().
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;

public class ModifyOverlordDynamicConfigurationWithDetectedMasterStage extends BaseStage
{
  private static final Logger log = new Logger(ModifyOverlordDynamicConfigurationWithDetectedMasterStage.class);

  private final String configurationData;
  private final String auditAuthor;
  private final String auditComment;
  private final boolean merge;

  @JsonCreator
  public ModifyOverlordDynamicConfigurationWithDetectedMasterStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("configurationData") String configurationData,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment,
      @JsonProperty("merge") boolean merge
  )
  {
    super(toolbox, clusterId, nodeType);
    this.configurationData = configurationData;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
    this.merge = merge;
  }

  @Override
  public boolean innerRun() throws Exception
  {
    log.info("Setting overlord dynamic configuration to [%s]", configurationData);
    // Looked up outside the try block, so an IllegalStateException from this lookup propagates
    // instead of becoming a false result.
    final List<String> masterHosts = toolbox.getClusterNodesHelper().getSortedMasterHosts(getClusterId());
    try {
      final Optional<Map<String, Object>> updatedConfig;
      if (merge) {
        final String config =
            toolbox.getDruidApiClient().getOverlordDynamicConfiguration(masterHosts, getClusterId());
        Map<String, Object> currentConfig =
            toolbox.getObjectMapper().readValue(StringUtils.defaultIfEmpty(config, "{}"), Constants.MAP_TYPE);
        // readerForUpdating writes the top-level fields of configurationData into currentConfig:
        // keys in both take the new value, others stay. Example: current {"a":1,"b":2} with data
        // {"b":3} gives {"a":1,"b":3}.
        updatedConfig = Optional.of(
            toolbox.getObjectMapper()
                   .readerForUpdating(currentConfig)
                   .readValue(configurationData)
        );
      } else {
        // An empty Optional makes the call below send the raw configurationData string without
        // parsing it.
        updatedConfig = Optional.empty();
      }

      toolbox.getDruidApiClient()
             .setOverlordDynamicConfiguration(
                 masterHosts,
                 updatedConfig.isPresent()
                 ? toolbox.getObjectMapper().writeValueAsString(updatedConfig.get())
                 : configurationData,
                 getClusterId(),
                 auditAuthor,
                 auditComment
             );

      return true;
    }
    catch (IllegalStateException e) {
      log.info("ISE from setOverlordDynamicConfiguration(), master servers may be temporarily down: %s", e.getMessage());
      return false;
    }
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 20;
  }

  @Override
  public String getDescription()
  {
    return "Modifying overlord dynamic configuration";
  }

  @JsonProperty
  public String getConfigurationData()
  {
    return configurationData;
  }

  @JsonProperty
  public String getAuditAuthor()
  {
    return auditAuthor;
  }

  @JsonProperty
  public String getAuditComment()
  {
    return auditComment;
  }

  @JsonProperty
  public boolean isMerge()
  {
    return merge;
  }
}
