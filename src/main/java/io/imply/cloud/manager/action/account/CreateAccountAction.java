/*
 * Handles a request to create a new account. innerPerform rejects a missing account or an id
 * already in use, then fills defaults and validates the copy against all non-deleted accounts. It
 * stores the account together with a state record aiming at ACCOUNT_CREATED, then queues a process
 * notice so the transition can be driven later. The response carries only the new account id.
 * isAuthorized returns false for every principal, and getAccountIds is empty.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.BooleanUtils;

public class CreateAccountAction extends AuthenticatedAction
{
  private final Account account;
  /**
   * BooleanUtils.isTrue maps a null from JSON to false; the value is passed on to validate.
   */
  private final boolean allowDuplicateRole;

  @JsonCreator
  public CreateAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("account") Account account,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal,
      @JsonProperty("allowDuplicateRole") Boolean allowDuplicateRole
  )
  {
    super(toolbox, context, principal);
    this.account = account;
    this.allowDuplicateRole = BooleanUtils.isTrue(allowDuplicateRole);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(account != null, "[account] required");
    // Uniqueness is only checked for a caller-supplied id; a null id skips the lookup.
    if (account.getAccountId() != null) {
      Preconditions.checkArgument(
          toolbox.getAccountDataManager().getOrNull(account.getAccountId()) == null,
          "[account.accountId] must be unique."
      );
    }

    // Validation runs on this prepared copy, with defaults filled and non-updatable fields
    // dropped, not on the raw request body.
    final Account accountToCreate = account
        .cloner()
        .withDefaultsForUnset()
        .withoutNonUpdatableFields()
        .build();
    accountToCreate.validate(
        true,
        allowDuplicateRole,
        getToolbox().getAccountDataManager().getAll(DeletedVisibility.HIDE),
        toolbox.getRefreshableConstants()
    );
    handleMagicTags(accountToCreate, getContext());

    // With the real tag in the name, the account is never a mock, even if useMocks is on. Without
    // it, either a mock tag in the name or useMocks in the application config marks the account as
    // a mock entity.
    final boolean isMock = !Constants.hasMagicRealTag(accountToCreate.getName()) && (
        Constants.hasMagicMockTag(accountToCreate.getName()) ||
        getToolbox().getApplicationConfig().isUseMocks()
    );
    // The account and its state record are created in one call, attributed to the calling
    // principal's detailed user id taken from the thread-local context.
    final AccountWithExtendedInfo createdAccountWithInfo = getToolbox().getAccountDataManager().createWithInfo(
        accountToCreate,
        getDefaultInfoBuilder(accountToCreate).withState(State.ACCOUNT_INFO_RECEIVED).withDesiredState(
            State.ACCOUNT_CREATED).withMockEntity(isMock).build(),
        ThreadLocalContext.getPrincipal().getDetailedUserId()
    );

    // Clearing first means the creation notice is the only notification left on this account key.
    clearAllNotifications(createdAccountWithInfo.getAccount().key());
    addInfoNotification(createdAccountWithInfo.getAccount().key(), "Account creation requested");

    // The notice is queued after the insert, so it refers to the state record just stored.
    getToolbox().getNoticeManager().queueProcessNotice(createdAccountWithInfo.getExtendedInfo().getInfo());

    return ImmutableMap.of("accountId", createdAccountWithInfo.getAccount().getAccountId());
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    return false;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("account", account)
        .append("context", getContext())
        .toString();
  }

  @Override
  public Collection<String> getAccountIds()
  {
    return ImmutableList.of();
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.SAAS);
  }
}
