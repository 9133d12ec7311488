/*
 * Base for cluster pre-update notices; it only binds the notice to the CLUSTER entity type with
 * exception handling.
 */
package io.imply.cloud.manager.notice.cluster;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class PreUpdateNotice extends ExceptionHandlingNotice
{
  public PreUpdateNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.CLUSTER);
  }
}
