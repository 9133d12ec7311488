/*
 * A stage whose run succeeds at once; its real work is generating a follow-up stage. When
 * generateStages is called, it looks up the cluster's sorted master hosts and builds an
 * AwaitSegmentsAvailableStage from them, carrying over the cluster id, node type and tier name.
 * The master hosts are therefore read at generation time and are never stored in this stage.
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

public class AwaitSegmentsAvailableWithDetectedMasterStage extends BaseStage implements StageGenerator
{
  private final String tierName;

  @JsonCreator
  public AwaitSegmentsAvailableWithDetectedMasterStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("tierName") String tierName
  )
  {
    super(toolbox, clusterId, nodeType);
    this.tierName = tierName;
  }

  @Override
  public boolean innerRun()
  {
    return true;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return "Determining master hosts";
  }

  @Override
  public List<Stage> generateStages()
  {
    final List<String> masterHosts = toolbox.getClusterNodesHelper().getSortedMasterHosts(getClusterId());

    return ImmutableList.of(
        new AwaitSegmentsAvailableStage(
            toolbox,
            getClusterId(),
            getNodeType(),
            ImmutableSet.copyOf(masterHosts),
            tierName
        )
    );
  }
}
