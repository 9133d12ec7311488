/*
 * Validates an account update, records it, and hands the rest of the work to background
 * processing. The constructor strips sensitive-field placeholders. innerPerform removes
 * non-updatable fields, merges the update into the stored account and validates the result against
 * all non-deleted accounts, then applies magic tags. It then checks that the current entity state
 * may move to ACCOUNT_UPDATE_REQUEST_RECEIVED, writes the update, records the new state with
 * desired ACCOUNT_UPDATED, clears notifications and queues a process notice. Only the account id
 * is returned.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class UpdateAccountAction extends AccountAuthenticatedAction
{
  /**
   * The request account with placeholders removed, or null when none was sent.
   */
  private final Account account;

  @JsonCreator
  public UpdateAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("account") Account account,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    // A null account gives super a null id instead of throwing here; the null check is deferred to
    // isAuthorized and innerPerform.
    super(toolbox, context, principal, account != null ? account.getAccountId() : null);
    this.account = account != null ?
                   account.cloner().withSensitiveFieldPlaceholdersRemoved().build() :
                   null;
  }

  @Override
  public Object innerPerform()
  {
    // Each of these three checks throws IllegalArgumentException before any lookup or write.
    Preconditions.checkArgument(account != null, "[account] required");
    Preconditions.checkArgument(account.getAccountId() != null, "[account.accountId] required");
    Preconditions.checkArgument(account.getVersion() != null, "[account.version] required");

    // This trimmed copy is what gets stored; the merged copy below is used only for validation and
    // magic tags.
    Account accountToUpdate = account.cloner().withoutNonUpdatableFields().build();
    // Merge the update into the stored account for validation only; the actual update happens below.
    Account previousAccountForValidation = getToolbox().getAccountDataManager()
                            .get(accountToUpdate.getAccountId())
                            .cloner().withAccount(accountToUpdate, true)
                            .build();
    // Validation sees the merged account, so rules apply to the account as it would look after the
    // update.
    previousAccountForValidation.validate(
        false,
        true,
        getToolbox().getAccountDataManager().getAll(DeletedVisibility.HIDE),
        toolbox.getRefreshableConstants()
    );

    handleMagicTags(previousAccountForValidation, getContext());

    toolbox.getAccountDataManager().get(accountToUpdate.getAccountId());
    Info info = getToolbox().getEntityStateDataManager().get(this.account);
    // If the current state is not a valid predecessor, this throws before the update is written,
    // so the stored account and its state stay unchanged.
    if (!State.ACCOUNT_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(info.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          this.account.getAccountId(),
          info.getState(),
          State.ACCOUNT_UPDATE_REQUEST_RECEIVED,
          State.ACCOUNT_UPDATE_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }
    // The principal comes from ThreadLocalContext, so it must be set on the calling thread.
    String accountId = getToolbox().getAccountDataManager().update(
        accountToUpdate,
        ThreadLocalContext.getPrincipal().getDetailedUserId(),
        false,
        true
    ).getAccountId();
    // The state record is written only after the account update has succeeded, pairing the
    // previous info with the new state and desired state.
    toolbox.getEntityStateDataManager().insert(
        info,
        Info.builder()
            .withState(State.ACCOUNT_UPDATE_REQUEST_RECEIVED)
            .withDesiredState(State.ACCOUNT_UPDATED)
            .build()
    );

    // Notifications are cleared by the account's key.
    clearAllNotifications(accountToUpdate.key());

    // Process request in background
    getToolbox().getNoticeManager().queueProcessNotice(info);
    // The caller gets the id right away; the queued processing is not awaited.
    return ImmutableMap.of("accountId", accountId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // These repeat the innerPerform checks, so a missing account or id fails with
    // IllegalArgumentException before the base authorization runs.
    Preconditions.checkArgument(account != null, "[account] required");
    Preconditions.checkArgument(account.getAccountId() != null, "[account.accountId] required");
    return super.isAuthorized(principal);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("account", account)
        .append("context", getContext())
        .toString();
  }
}
