/*
 * Sets the account to ACCOUNT_CREATED through SetStateNotice, then logs, posts a success
 * notification and marks the notifications as previous. A timeout maps to ACCOUNT_CREATION_FAILED
 * instead.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.SetStateNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

public abstract class SetAccountCreatedNotice extends SetStateNotice
{
  private static final Logger log = new Logger(SetAccountCreatedNotice.class);

  public SetAccountCreatedNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT, State.ACCOUNT_CREATED);
  }

  @Override
  protected void innerHandle()
  {
    // The parent's state change runs first, so the log and the notification follow only if it
    // returns without throwing.
    super.innerHandle();
    log.info(true, "Account [%s] created", info.getEntityId());
    addInfoNotification("Account successfully created");
    markNotificationsAsPrevious();
  }

  @Override
  protected State getTimeoutState()
  {
    return State.ACCOUNT_CREATION_FAILED;
  }
}
