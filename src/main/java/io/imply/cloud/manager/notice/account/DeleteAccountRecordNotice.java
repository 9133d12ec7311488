/*
 * Removes an account when handled. It deletes the account record, then every notification tied to
 * the entity key, then the entity's state entry, and finally logs and posts an info notification.
 * If the notice times out instead, the account moves to ACCOUNT_DELETION_FAILED.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

public abstract class DeleteAccountRecordNotice extends Notice
{
  private static final Logger log = new Logger(DeleteAccountRecordNotice.class);

  public DeleteAccountRecordNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT);
  }

  @Override
  public void innerHandle()
  {
    toolbox.getAccountDataManager().delete(info.getEntityId(), info.getRequesterId());
    toolbox.getNotificationDataManager().deleteNotificationsWithEntityKey(info.getKey());
    entityStateDataManager.delete(info);
    log.info(true, "Account [%s] deleted", info.getEntityId());
    // The key-based notification purge has already run, so this message is not removed by it;
    // marking notifications as previous comes last.
    addInfoNotification("Account deleted");
    markNotificationsAsPrevious();
  }

  @Override
  protected State getTimeoutState()
  {
    return State.ACCOUNT_DELETION_FAILED;
  }
}
