/*
 * Concrete, injectable account notice. Handling posts an "Account Updated" info notification and
 * inserts a new ACCOUNT_UPDATED state entry for the entity. Both an exception and a timeout map to
 * ACCOUNT_UPDATE_FAILED.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.ExceptionHandlingNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;

import javax.inject.Inject;

public class UpdateAccountNotice extends ExceptionHandlingNotice
{
  @Inject
  public UpdateAccountNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }

  @Override
  protected void innerHandle()
  {
    addInfoNotification("Account Updated");
    toolbox.getEntityStateDataManager().insert(info, Info.builder().withState(State.ACCOUNT_UPDATED).build());
  }

  @Override
  protected State getExceptionState()
  {
    return State.ACCOUNT_UPDATE_FAILED;
  }

  @Override
  protected State getTimeoutState()
  {
    return State.ACCOUNT_UPDATE_FAILED;
  }
}
