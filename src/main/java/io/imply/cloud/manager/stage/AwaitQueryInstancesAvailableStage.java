/*
 * Abstract BaseStage subtype adding no behavior; its constructor only passes the toolbox, cluster
 * id and node type upward.
 */
package io.imply.cloud.manager.stage;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public abstract class AwaitQueryInstancesAvailableStage extends BaseStage
{
  public AwaitQueryInstancesAvailableStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    super(toolbox, clusterId, nodeType);
  }
}
