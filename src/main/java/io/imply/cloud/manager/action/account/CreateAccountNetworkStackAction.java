/*
 * Requests a network stack for an existing account. It loads the account and refuses if the
 * current state record already reports a network stack. Otherwise it inserts a new state record
 * going from ACCOUNT_INFO_RECEIVED toward ACCOUNT_CREATED, resets the account's notifications and
 * queues a process notice. Only the AWS platform accepts it.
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
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

public class CreateAccountNetworkStackAction extends AccountAuthenticatedAction
{
  /**
   * Holds the id exactly as given. The base class keeps its own copy after
   * getOnPremAccountIdIfNull, and the null check in innerPerform reads this raw value.
   */
  private final String accountId;

  @JsonCreator
  public CreateAccountNetworkStackAction(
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

    // getOrNull allows an account with no state record yet; only an existing record that has a
    // network stack blocks the request.
    Info existingInfo = getToolbox().getEntityStateDataManager().getOrNull(account);
    if (existingInfo != null && existingInfo.hasNetworkStack()) {
      throw new IAE(
          "Account [%s] is already associated with a network stack. Delete the stack first by calling deleteAccountNetworkStack",
          accountId
      );
    }

    // Uses the same start and desired states as account creation; the returned info is what gets
    // queued below.
    final Info info = getToolbox().getEntityStateDataManager().insert(
        account,
        getDefaultInfoBuilder(account).withState(State.ACCOUNT_INFO_RECEIVED).withDesiredState(
            State.ACCOUNT_CREATED).build()
    );

    clearAllNotifications(account.key());
    addInfoNotification(account.key(), "Account network stack creation requested");

    getToolbox().getNoticeManager().queueProcessNotice(info);
    return ImmutableMap.of("accountId", accountId);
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
    return ImmutableList.of(Platform.AWS);
  }
}
