/*
 * Creates a user after checking that the request names at least one account, that every listed
 * account exists, and that the caller belongs to all of them. validateInput is called from
 * isAuthorized, getAccountIds and innerPerform, so each of these rejects a null user or an empty
 * account list by itself, whatever order they are invoked in. The new user's id is returned in a
 * map under "userId", and the action supports only the AWS and on-prem platforms.
 */
package io.imply.cloud.manager.action.user;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.List;
import java.util.Map;

public class CreateUserAction extends AuthenticatedAction
{
  private final User user;

  @JsonCreator
  public CreateUserAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("user") User user,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal);
    this.user = user;
  }

  @Override
  public Object innerPerform()
  {
    validateInput();

    // Every account is checked before anything is written, so the first missing one aborts with
    // IAE and no user is created.
    for (String accountId : user.getAccountIds()) {
      if (!getToolbox().getAccountDataManager().exists(accountId)) {
        throw new IAE("Failed to create user: account [%s] does not exist", accountId);
      }
    }
    // The creating principal's detailed user id is passed along with the new user.
    String userId = getToolbox().getUserDataManager().create(
        user,
        ThreadLocalContext.getPrincipal().getDetailedUserId()
    ).getUserId();
    return ImmutableMap.of("userId", userId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    validateInput();

    // The caller must belong to every account the new user will join; a caller in {a, b} may
    // create a user in {a} but not in {a, c}.
    return principal.getAccountIds().containsAll(user.getAccountIds());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("user", user)
        .append("context", getContext())
        .toString();
  }

  @Override
  public Collection<String> getAccountIds()
  {
    validateInput();

    return user.getAccountIds();
  }

  private void validateInput()
  {
    Preconditions.checkArgument(user != null, "[user] required");
    // The message names both the single and the list form of the account field.
    Preconditions.checkArgument(!user.getAccountIds().isEmpty(), "[user.accountId or user.accountIds] required");
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.ONPREM);
  }
}
