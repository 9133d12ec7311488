/*
 * Lists every user that belongs to one account and returns them in a map under "users". The base
 * class receives the account id exactly as given, while the field holds the result of
 * getOnPremAccountIdIfNull, which innerPerform uses for the existence check and the user query.
 * The action is not restricted to the leader, and its requests are logged at debug level.
 */
package io.imply.cloud.manager.action.user;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.account.AccountAuthenticatedAction;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

public class DescribeUsersAction extends AccountAuthenticatedAction
{
  private final String accountId;

  @JsonCreator
  public DescribeUsersAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    // A null account id is replaced through getOnPremAccountIdIfNull; the base constructor above
    // still got the original value.
    this.accountId = getOnPremAccountIdIfNull(accountId);
  }

  @Override
  public Object innerPerform()
  {
    // Guards the resolved id held in the field, not the raw parameter.
    Preconditions.checkArgument(accountId != null, "[accountId] required");

    // An unknown account fails with IAE instead of returning an empty user list.
    if (!getToolbox().getAccountDataManager().exists(accountId)) {
      throw new IAE("Failed to describe users: account [%s] does not exist", accountId);
    }

    List<User> users = getToolbox().getUserDataManager().getAllWithAccountId(accountId);

    return ImmutableMap.of("users", users);
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }
}
