/*
 * Moves the account to ACCOUNT_WITH_NETWORK_STACK_DELETED through SetStateNotice. After the
 * parent's state change, it logs, posts an info notification and marks the earlier notifications
 * as previous.
 */
package io.imply.cloud.manager.notice.account;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.SetStateNotice;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;

public abstract class SetAccountWithNetworkStackDeletedNotice extends SetStateNotice
{
  private static final Logger log = new Logger(SetAccountWithNetworkStackDeletedNotice.class);

  public SetAccountWithNetworkStackDeletedNotice(ManagerToolbox toolbox)
  {
    super(toolbox, EntityType.ACCOUNT, State.ACCOUNT_WITH_NETWORK_STACK_DELETED);
  }

  @Override
  protected void innerHandle()
  {
    super.innerHandle();
    log.info(true, "Network stack deleted from account [%s]", info.getEntityId());
    addInfoNotification("Network stack successfully deleted from account");
    markNotificationsAsPrevious();
  }

  @Override
  protected State getTimeoutState()
  {
    // A timeout yields the matching failed state rather than the target state, so a notice that
    // runs out of time is recorded as a failure.
    return State.ACCOUNT_WITH_NETWORK_STACK_DELETED_FAILED;
  }
}
