/*
 * Stage that sends a peon dynamic configuration string, unchanged, to the cluster's master hosts
 * with an audit author and comment. The hosts are looked up by cluster id at run time rather than
 * stored in the stage. An IllegalStateException from the set call makes the run return false,
 * while other exceptions propagate.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.List;

public class ModifyPeonDynamicConfigurationStage extends BaseStage
{
  private static final Logger log = Logger.from(ModifyPeonDynamicConfigurationStage.class);

  private final String configurationData;
  private final String auditAuthor;
  private final String auditComment;

  @JsonCreator
  public ModifyPeonDynamicConfigurationStage(
    @JacksonInject ManagerToolbox toolbox,
    @JsonProperty("clusterId") String clusterId,
    @JsonProperty("nodeType") ImplyNodeType nodeType,
    @JsonProperty("configurationData") String configurationData,
    @JsonProperty("auditAuthor") String auditAuthor,
    @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.configurationData = configurationData;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
  }

  @Override
  public boolean innerRun() throws Exception
  {
    log.info("Setting peon dynamic configuration to [%s]", configurationData);

    // Outside the try, so a failure to list the hosts propagates rather than returning false.
    final List<String> masterHosts = toolbox.getClusterNodesHelper().getSortedMasterHosts(getClusterId());

    try {
      // configurationData goes through as-is; nothing is fetched, parsed or merged here, unlike
      // the overlord stage with merge enabled.
      toolbox.getDruidApiClient().setPeonDynamicConfiguration(masterHosts, configurationData, getClusterId(), auditAuthor, auditComment);

      return true;
    } catch (IllegalStateException e) {
      log.info("ISE from setPeonDynamicConfiguration(), master servers may be temporarily down: %s", e.getMessage());
      return false;
    }
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Fixed 20-minute completion allowance.
    return 20;
  }

  @Override
  public String getDescription()
  {
    return "Modifying peon dynamic configuration";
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
}
