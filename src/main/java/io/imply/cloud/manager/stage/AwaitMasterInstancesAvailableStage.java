/*
 * Abstract BaseStage subtype that adds nothing; it only hands the toolbox, cluster id and node
 * type to its parent.
 */
package io.imply.cloud.manager.stage;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public abstract class AwaitMasterInstancesAvailableStage extends BaseStage
{
  public AwaitMasterInstancesAvailableStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    super(toolbox, clusterId, nodeType);
  }
}
