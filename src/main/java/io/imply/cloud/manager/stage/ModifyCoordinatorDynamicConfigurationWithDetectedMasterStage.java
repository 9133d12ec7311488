/*
 * The parent is given null for master hosts, and innerRun does nothing but return true, so no
 * request is sent by this stage. The work is in generateStages, which reads the cluster's sorted
 * master hosts once and builds two stages that share that list. First comes a
 * TryAwaitSegmentsAvailableStage, then a ModifyCoordinatorDynamicConfigurationStage carrying this
 * stage's configuration, restore flag and audit fields. Each generated stage gets the hosts
 * explicitly, so its serialized set is filled in rather than null.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.util.StageGenerator;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Stage;

import java.util.List;

/**
 * Stage that detects the current master hosts and generates the stages that apply the coordinator dynamic
 * configuration to them.
 */
public class ModifyCoordinatorDynamicConfigurationWithDetectedMasterStage
    extends ModifyCoordinatorDynamicConfigurationStage
    implements StageGenerator
{
  @JsonCreator
  public ModifyCoordinatorDynamicConfigurationWithDetectedMasterStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("configurationData") String configurationData,
      @JsonProperty("restoringOriginal") Boolean restoringOriginal,
      @JsonProperty("auditAuthor") String auditAuthor,
      @JsonProperty("auditComment") String auditComment
  )
  {
    // innerRun is overridden, so the parent's findMasterHosts call, which would return this null
    // set outside grove-based configs, is not reached from run.
    super(toolbox, clusterId, nodeType, null, configurationData, restoringOriginal, auditAuthor, auditComment);
  }

  @Override
  public boolean innerRun()
  {
    // Nothing to do here; the stages from generateStages carry out the work.
    return true;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Determining new master hosts";
  }

  @Override
  public List<Stage> generateStages()
  {
    // The hosts are read when the stages are generated, so both stages hold the same snapshot even
    // if masters change later.
    final List<String> masterHosts = toolbox.getClusterNodesHelper()
                                            .getSortedMasterHosts(getClusterId());

    // The await stage is listed before the modify stage, and each gets its own immutable copy of
    // the host list.
    return ImmutableList.of(
        // Wait for segments to be available.
        new TryAwaitSegmentsAvailableStage(
            toolbox,
            getClusterId(),
            getNodeType(),
            ImmutableSet.copyOf(masterHosts),
            null
        ),
        // Set coordinator dynamic config.
        new ModifyCoordinatorDynamicConfigurationStage(
            toolbox,
            getClusterId(),
            getNodeType(),
            ImmutableSet.copyOf(masterHosts),
            getConfigurationData(),
            isRestoringOriginal(),
            getAuditAuthor(),
            getAuditComment()
        )
    );
  }
}
