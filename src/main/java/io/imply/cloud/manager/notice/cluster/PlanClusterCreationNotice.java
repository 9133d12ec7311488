package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Stage;

import java.util.Deque;

/**
 * Cluster-scoped notice with exception handling; subclasses supply the handling.
 */
public abstract class PlanClusterCreationNotice extends ExceptionHandlingNotice
{
  public PlanClusterCreationNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }

  /**
   * Adds to the creation plan the stages that wait until the new cluster's nodes answer. The base
   * adds none; planners whose platform has such stages add them.
   */
  protected void generateClusterReadyValidationStages(Cluster cluster, Deque<Stage> creationPlan)
  {
  }
}
