/*
 * Abstract account notice extending ExceptionHandlingNotice. Its constructor supplies only the
 * ACCOUNT entity type, and concrete subclasses provide the handling.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;

public abstract class GetAccountUpdateStatusNotice extends ExceptionHandlingNotice
{
  public GetAccountUpdateStatusNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }
}
