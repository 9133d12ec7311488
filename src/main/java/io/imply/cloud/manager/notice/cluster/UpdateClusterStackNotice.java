/*
 * Base for cluster stack update notices. It binds ExceptionHandlingNotice to the CLUSTER entity
 * type and leaves all behaviour to subclasses.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class UpdateClusterStackNotice extends ExceptionHandlingNotice
{
  public UpdateClusterStackNotice(final ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
