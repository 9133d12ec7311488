package io.imply.cloud.manager.action.user;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.User;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Reads one user. Access only needs a single account shared with the principal.
 */
public class DescribeUserAction extends AuthenticatedAction
{
  private final String userId;

  @JsonCreator
  public DescribeUserAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("userId") String userId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal);
    this.userId = userId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(userId != null, "[userId] required");
    return getToolbox().getUserDataManager().get(userId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // must be user in an account that the "other" user is in in order to describe the user
    Preconditions.checkArgument(userId != null, "[userId] required");
    // This loads the user on its own. innerPerform loads it again.
    User user = getToolbox().getUserDataManager().get(userId);

    // One shared account is enough. A target user with no accounts is never describable.
    for (String accountId : user.getAccountIds()) {
      if (principal.getAccountIds().contains(accountId)) {
        return true;
      }
    }

    return false;
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Read-only action, so any node may handle it, not only the leader.
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
  }

  @Override
  public Collection<String> getAccountIds()
  {
    // can't do authorization checks by accountId since there is a many to many relationship between user and accounts, and this
    // action can actually describe a user from any account. So really we just need to check that the user is in any
    // account.
    return ImmutableList.of();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("userId", userId)
        .append("context", getContext())
        .toString();
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.ONPREM);
  }
}
