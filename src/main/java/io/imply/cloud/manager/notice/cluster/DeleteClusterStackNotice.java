/*
 * Abstract cluster notice on ExceptionHandlingNotice. Its constructor only sets the CLUSTER entity
 * type, and the handling and failure states come from subclasses.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

/**
 * Notice to delete a cluster stack
 */
public abstract class DeleteClusterStackNotice extends ExceptionHandlingNotice
{
  public DeleteClusterStackNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
