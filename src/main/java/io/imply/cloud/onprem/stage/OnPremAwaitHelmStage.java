/*
 * Polls the cluster operator for the status of a cluster operation until it completes. Each run
 * loads the cluster and asks for the status using this stage's stored state. FAILED throws with
 * the operator's message, COMPLETE returns true, and any other status returns false, so the stage
 * is run again.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

/**
 * Awaits completion of Imply Helm Chart upgrade
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremAwaitHelmStage extends BaseStage
{
  private final ClusterOperator clusterOperator;

  @JsonCreator
  public OnPremAwaitHelmStage(
      @JacksonInject OnPremManagerToolbox toolbox,
      @JacksonInject ClusterOperator clusterOperator,
      @JsonProperty("clusterId") String clusterId
  )
  {
    super(toolbox, clusterId);
    this.clusterOperator = clusterOperator;
  }

  @Override
  public boolean innerRun()
  {
    Cluster cluster = this.toolbox.getClusterDataManager().get(this.getClusterId());

    ClusterOperationResult result = this.clusterOperator.getClusterOperationStatus(
        cluster,
        this.getInfo().getState()
    );

    if (result.getStatus().equals(ClusterOperationResult.Status.FAILED)) {
      throw new RuntimeException(result.getMessage());
    }

    // Only COMPLETE ends the wait; unlike OnPremApplyHelmStage, a pending status is not treated as
    // success.
    return result.getStatus().equals(ClusterOperationResult.Status.COMPLETE);
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return String.format("Awaiting helm chart deployment");
  }
}
