/*
 * Lists every account, each with its sensitive fields masked and paired with its entity state
 * info, under the key "accounts". Deleted accounts are included only when showDeleted is true.
 * isAuthorized returns false for every principal it is asked about, and getAccountIds names no
 * account, so the action is not scoped to a single account.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class DescribeAccountsAction extends AuthenticatedAction
{
  /**
   * Nullable; null is treated like false and hides deleted accounts.
   */
  private final Boolean showDeleted;

  @JsonCreator
  public DescribeAccountsAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("showDeleted") Boolean showDeleted,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal);
    this.showDeleted = showDeleted;
  }

  @Override
  public Object innerPerform()
  {
    // Example: showDeleted null or false gives HIDE; only true gives SHOW_ALL.
    final List<Account> accounts = getToolbox().getAccountDataManager().getAll(
        showDeleted != null && showDeleted ?
        DeletedVisibility.SHOW_ALL : DeletedVisibility.HIDE
    );

    // Each account costs one entity state lookup, so the cost grows with the number of accounts.
    List<AccountWithExtendedInfo> accountWithExtendedInfos = accounts.stream().map(x -> {
      // Don't return sensitive fields
      return AccountWithExtendedInfo
          .build(x.cloner().withSensitiveFieldsMasked().build(), ExtendedInfo.of(getToolbox().getEntityStateDataManager().get(x)), true);
    }).collect(Collectors.toList());

    return ImmutableMap.of(
        "accounts",
        accountWithExtendedInfos
    );
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // List of accounts is only returned for a user admin principal
    return false;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    // Requests for this listing are logged at debug level.
    return true;
  }

  @Override
  public Collection<String> getAccountIds()
  {
    // Empty because the listing spans all accounts rather than one.
    return ImmutableList.of();
  }

  @Override
  public String toString()
  {
    // Only the context is shown; showDeleted is not included.
    return new ToStringBuilder(this)
        .append("context", getContext())
        .toString();
  }
}
