/*
 * Abstract account notice built on ExceptionHandlingNotice. The constructor fixes the entity type
 * to ACCOUNT and leaves the handling to subclasses.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class CreateAccountNotice extends ExceptionHandlingNotice
{
  public CreateAccountNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
