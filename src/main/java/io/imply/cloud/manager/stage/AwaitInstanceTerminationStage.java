/*
 * Abstract BaseStage subtype with no added behavior; its constructor just forwards the toolbox,
 * cluster id and node type.
 */
package io.imply.cloud.manager.stage;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public abstract class AwaitInstanceTerminationStage extends BaseStage
{
  public AwaitInstanceTerminationStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    super(toolbox, clusterId, nodeType);
  }
}
