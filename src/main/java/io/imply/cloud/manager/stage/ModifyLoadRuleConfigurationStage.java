/*
 * Serializable stage that sends one load rule's configuration string to the cluster's master hosts
 * through the Druid API client, along with the cluster id and an audit author and comment. Jackson
 * builds it from JSON with the toolbox injected, and the annotated getters write the same fields
 * back, leaving nulls out. A run catches only IllegalStateException and returns false for it;
 * other exceptions leave innerRun().
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ModifyLoadRuleConfigurationStage extends MasterHostsStage
{
  private static final Logger log = Logger.from(ModifyLoadRuleConfigurationStage.class);

  /**
   * Exposed through the overridden getMasterHosts(); the run itself asks the inherited
   * findMasterHosts() for the hosts to call.
   */
  private final Set<String> masterHosts;
  private final String loadRule;
  private final String ruleConfiguration;
  private final String auditAuthor;
  private final String auditComment;

  @JsonCreator
  public ModifyLoadRuleConfigurationStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts,
      @JsonProperty("loadRule") String loadRule,
      @JsonProperty("ruleConfiguration") String ruleConfiguration,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
    this.loadRule = loadRule;
    this.ruleConfiguration = ruleConfiguration;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
  }

  @Override
  public boolean innerRun()
  {
    log.info("Setting [%s] load rule's configuration to [%s]", loadRule, ruleConfiguration);
    try {
      // Hosts are resolved by findMasterHosts() before the call, and the rule name and
      // configuration go through as raw strings with no parsing here.
      toolbox.getDruidApiClient().setLoadRuleConfiguration(
          findMasterHosts(),
          loadRule,
          ruleConfiguration,
          getClusterId(),
          auditAuthor,
          auditComment
      );

      return true;
    } catch (IllegalStateException e) {
      log.info("ISE from setLoadRuleConfiguration(), master servers may be temporarily down: %s", e.getMessage());
      return false;
    }
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

  @JsonProperty
  public String getLoadRule()
  {
    return loadRule;
  }

  @JsonProperty
  public String getRuleConfiguration()
  {
    return ruleConfiguration;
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
    // Fixed 20-minute completion allowance, the same as the other master-host configuration
    // stages.
    return 20;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    // Also serialized as a JSON property because of the annotation; a null loadRule formats as
    // [null].
    return String.format("Modifying [%s] load rule's configuration", loadRule);
  }
}
