/*
 * Stage that pushes a cluster's current settings through the cluster operator and checks the
 * resulting operation status once. It loads the cluster record, then that cluster's account, and
 * passes both to updateCluster. It then queries the status with this stage's stored state. A
 * FAILED status aborts the stage with the operator's message; any other status counts as success,
 * so this stage does not wait for the operation to complete.
 */
package io.imply.cloud.onprem.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ClusterOperationResult;
import io.imply.cloud.manager.ClusterOperator;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

/**
 * Upgrades the Imply Helm Chart values
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremApplyHelmStage extends BaseStage
{
  private final ClusterOperator clusterOperator;

  @JsonCreator
  public OnPremApplyHelmStage(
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
    Cluster cluster = this.toolbox.getClusterDataManager().get(getClusterId());
    Account account = this.toolbox.getAccountDataManager().get(cluster.getAccountId());
    this.clusterOperator.updateCluster(cluster, account);

    // The status is checked right after the update so that an immediate failure throws here, while
    // a pending or running status still lets the stage return true.
    ClusterOperationResult result = this.clusterOperator.getClusterOperationStatus(
        cluster,
        this.getInfo().getState()
    );

    if (result.getStatus().equals(ClusterOperationResult.Status.FAILED)) {
      throw new RuntimeException(result.getMessage());
    }

    return true;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return String.format("Upgrading helm chart values");
  }
}
