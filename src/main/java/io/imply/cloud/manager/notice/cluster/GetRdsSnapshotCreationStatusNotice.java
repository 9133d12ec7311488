/*
 * Abstract base on ExceptionHandlingNotice with its entity type fixed to CLUSTER. Subclasses
 * supply the handling itself.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class GetRdsSnapshotCreationStatusNotice extends ExceptionHandlingNotice
{
  public GetRdsSnapshotCreationStatusNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
