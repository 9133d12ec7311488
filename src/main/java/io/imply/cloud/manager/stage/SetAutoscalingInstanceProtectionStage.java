/*
 * Abstract BaseStage subclass adding nothing; the constructor just passes toolbox, cluster id and
 * node type to the parent.
 */
package io.imply.cloud.manager.stage;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public abstract class SetAutoscalingInstanceProtectionStage extends BaseStage
{
  public SetAutoscalingInstanceProtectionStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    super(toolbox, clusterId, nodeType);
  }
}
