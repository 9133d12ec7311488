/*
 * Sets the account to ACCOUNT_CREATION_FAILED, logs a warning and raises a critical notification.
 * Unlike the success path, it does not mark earlier notifications as previous. A timeout resolves
 * to the same failed state.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.SetStateNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

public abstract class SetAccountCreationFailedNotice extends SetStateNotice
{
  private static final Logger log = new Logger(SetAccountCreationFailedNotice.class);

  public SetAccountCreationFailedNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT, State.ACCOUNT_CREATION_FAILED);
  }

  @Override
  protected void innerHandle()
  {
    super.innerHandle();
    log.warn("Account [%s] creation failed", info.getEntityId());
    addCriticalNotification("Account creation failed");
  }

  @Override
  protected State getTimeoutState()
  {
    return State.ACCOUNT_CREATION_FAILED;
  }
}
