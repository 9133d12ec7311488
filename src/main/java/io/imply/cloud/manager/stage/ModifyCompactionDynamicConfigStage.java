/*
 * Sends a compaction dynamic configuration, held as an opaque string, with an audit author and
 * comment to the hosts chosen by findMasterHosts. The serialized master host set is used unless
 * the config is grove-based, in which case live sorted hosts replace it. An IllegalStateException
 * from the client gives false, while other exceptions leave innerRun. The completion timeout is 20
 * minutes, and every constructor value comes back out through a JSON getter.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.Set;

public class ModifyCompactionDynamicConfigStage extends MasterHostsStage
{
  private static final Logger log = Logger.from(ModifyCompactionDynamicConfigStage.class);

  private final Set<String> masterHosts;
  /**
   * Passed to the client unchanged; this class neither parses nor checks it.
   */
  private final String configurationData;
  private final String auditAuthor;
  private final String auditComment;

  @JsonCreator
  public ModifyCompactionDynamicConfigStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts,
      @JsonProperty("configurationData") String configurationData,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
    this.configurationData = configurationData;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
  }

  @Override
  public boolean innerRun()
  {
    log.info("Setting compaction dynamic configuration to [%s]", configurationData);

    try {
      // Hosts are found again on each run, so a grove-based cluster whose masters changed between
      // runs gets the new list.
      toolbox.getDruidApiClient().setCompactionDynamicConfiguration(
          findMasterHosts(),
          configurationData,
          getClusterId(),
          auditAuthor,
          auditComment
      );
      return true;
    }
    catch (IllegalStateException e) {
      log.info("ISE from setCompactionDynamicConfiguration(), master servers may be temporarily down: %s", e.getMessage());
      // Logged at info and reported as false instead of failing; the message is all that is kept
      // from the exception.
      return false;
    }
  }

  /**
   * This is the set findMasterHosts falls back to when the config is not grove-based.
   */
  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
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

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 20;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Modifying compaction dynamic configuration";
  }
}
