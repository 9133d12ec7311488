/*
 * Abstract account notice on ExceptionHandlingNotice. It only binds the toolbox and the ACCOUNT
 * entity type, and subclasses define the work.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class DeleteNetworkStackNotice extends ExceptionHandlingNotice
{
  public DeleteNetworkStackNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
