/*
 * Sends a coordinator dynamic configuration string with an audit author and comment to the hosts
 * chosen by findMasterHosts. Serialized master hosts are used unless the config is grove-based. An
 * IllegalStateException from the client gives false, while other exceptions leave innerRun. The
 * restoringOriginal flag changes only the description, not the request. The completion timeout is
 * 20 minutes, and all constructor values come back out through JSON getters.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.Logger;

import java.util.Set;

public class ModifyCoordinatorDynamicConfigurationStage extends MasterHostsStage
{
  private static final Logger log = new Logger(ModifyCoordinatorDynamicConfigurationStage.class);

  private final Set<String> masterHosts;
  private final String configurationData;
  /**
   * Nullable; it is read only by getDescription, and null there counts the same as false.
   */
  private final Boolean restoringOriginal;
  private final String auditAuthor;
  private final String auditComment;

  @JsonCreator
  public ModifyCoordinatorDynamicConfigurationStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("masterHosts") Set<String> masterHosts,
      @JsonProperty("configurationData") String configurationData,
      @JsonProperty("restoringOriginal") Boolean restoringOriginal,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    super(toolbox, clusterId, nodeType);
    this.masterHosts = masterHosts;
    this.configurationData = configurationData;
    this.restoringOriginal = restoringOriginal;
    this.auditAuthor = auditAuthor;
    this.auditComment = auditComment;
  }

  @Override
  public boolean innerRun()
  {
    log.info("Setting coordinator dynamic configuration to [%s]", configurationData);

    try {
      // The hosts are resolved on each run, and the configuration string is sent as given.
      toolbox.getDruidApiClient().setCoordinatorDynamicConfiguration(
          findMasterHosts(),
          configurationData,
          getClusterId(),
          auditAuthor,
          auditComment
      );
      return true;
    }
    catch (IllegalStateException e) {
      log.info(
          "ISE from setCoordinatorDynamicConfiguration(), master servers may be temporarily down: %s",
          e.getMessage()
      );
      // Reports false rather than throwing when the client raises IllegalStateException.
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
  public String getConfigurationData()
  {
    return configurationData;
  }

  /**
   * The explicit property name keeps the JSON key equal to the creator's parameter, since the
   * getter does not follow the get prefix.
   */
  @JsonProperty("restoringOriginal")
  public Boolean isRestoringOriginal()
  {
    return restoringOriginal;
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
    // The null check comes first so a null flag is not unboxed; null or false gives the modifying
    // text, and only true gives the restoring text.
    if (restoringOriginal != null && restoringOriginal) {
      return "Restoring original coordinator dynamic configuration";
    } else {
      return "Modifying coordinator dynamic configuration";
    }
  }
}
