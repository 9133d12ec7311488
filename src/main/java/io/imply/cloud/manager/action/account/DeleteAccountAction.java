/*
 * Requests deletion of an account. After loading it, a true deleteUsers context flag removes the
 * account's users. checkIfDeleteIsPossible then refuses accounts that still have clusters, or,
 * outside SaaS, users. Finally a state record with desired state ACCOUNT_DELETED is inserted and a
 * process notice is queued. Because users are removed before the check, deleteUsers=true lets the
 * user check pass.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

public class DeleteAccountAction extends AccountAuthenticatedAction
{
  private final String accountId;

  @JsonCreator
  public DeleteAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    this.accountId = accountId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    final Account account = getToolbox().getAccountDataManager().get(accountId);

    handleMagicTags(account, getContext());

    // Boolean.parseBoolean treats a missing key or any text other than a case-insensitive "true"
    // as false. Each user deletion is attributed to the calling principal.
    if (Boolean.parseBoolean(getContext().get("deleteUsers"))) {
      getToolbox().getUserDataManager().getAllWithAccountId(accountId).forEach(
          x -> getToolbox().getUserDataManager().delete(
              x.getUserId(),
              ThreadLocalContext.getPrincipal().getDetailedUserId()
          )
      );
    }
    // Runs after the optional user removal, so it sees the emptied user list. If it throws, users
    // already deleted above stay deleted.
    checkIfDeleteIsPossible();

    final Info infoToInsert = getToolbox().getEntityStateDataManager().insert(
        account,
        getDefaultInfoBuilder(account).withState(State.ACCOUNT_DELETE_REQUEST_RECEIVED)
                                      .withDesiredState(State.ACCOUNT_DELETED).build()
    );

    clearAllNotifications(account.key());
    addInfoNotification(account.key(), "Account deletion requested");

    getToolbox().getNoticeManager().queueProcessNotice(infoToInsert);
    return ImmutableMap.of("accountId", account.getAccountId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.SAAS);
  }

  private void checkIfDeleteIsPossible()
  {
    // Any cluster of the account blocks deletion, whatever its state.
    if (!getToolbox().getClusterDataManager().getAllWithAccountId(accountId).isEmpty()) {
      throw new IAE("Cannot delete account [%s] which has clusters", accountId);
    }
    // On SaaS, remaining users do not block deletion; elsewhere a single user is enough to refuse.
    if (!toolbox.getApplicationConfig().isSaaS() && !getToolbox().getUserDataManager().getAllWithAccountId(accountId)
                                                                .isEmpty()) {
      throw new IAE("Cannot delete account [%s] which has users", accountId);
    }
  }
}
