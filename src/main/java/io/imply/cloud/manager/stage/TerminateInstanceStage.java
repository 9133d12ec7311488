/*
 * Abstract base type for instance-termination stages that only passes toolbox, cluster id and node
 * type to BaseStage.
 */
package io.imply.cloud.manager.stage;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

public abstract class TerminateInstanceStage extends BaseStage
{

  public TerminateInstanceStage(
      final ManagerToolbox toolbox,
      final String clusterId,
      final ImplyNodeType nodeType
  )
  {
    super(toolbox, clusterId, nodeType);
  }
}
