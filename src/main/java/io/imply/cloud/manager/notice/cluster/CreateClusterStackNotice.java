/*
 * Abstract cluster notice on ExceptionHandlingNotice. The constructor only fixes the entity type
 * to CLUSTER, and subclasses do the work.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class CreateClusterStackNotice extends ExceptionHandlingNotice
{
  public CreateClusterStackNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
