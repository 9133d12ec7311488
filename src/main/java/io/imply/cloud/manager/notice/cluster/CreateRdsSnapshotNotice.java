/*
 * Abstract ExceptionHandlingNotice bound to the CLUSTER entity type. It adds no handling or state
 * overrides of its own.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class CreateRdsSnapshotNotice extends ExceptionHandlingNotice
{
  public CreateRdsSnapshotNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
