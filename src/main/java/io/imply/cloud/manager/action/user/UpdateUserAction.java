/*
 * Applies an update to an existing user. getPreviousUser loads the stored user once and caches it;
 * the request user is merged onto it, and the merged result is validated in innerPerform and used
 * for authorization and account ids. Every account listed in the request must exist before the
 * data manager's update runs, and the updated user's id is returned under "userId".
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

public class UpdateUserAction extends AuthenticatedAction
{
  private final User user;
  /**
   * Cached stored user, shared by isAuthorized, getAccountIds and innerPerform so the lookup
   * happens once per action.
   */
  private User previousUser;

  @JsonCreator
  public UpdateUserAction(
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
    Preconditions.checkArgument(user != null, "[user] required");
    Preconditions.checkArgument(user.getUserId() != null, "[user.userId] required");
    // The update is rejected without a version; the request user, including this version, is what
    // is passed to update below.
    Preconditions.checkArgument(user.getVersion() != null, "[user.version] required");

    // check for valid input, post merge
    User previousUser = getPreviousUser();
    // Validates the combination of stored and requested fields, so the check covers the user as it
    // would be after the update.
    previousUser.merge(user).validate(false);

    // Only the accounts in the request itself are checked; the first missing one aborts with IAE
    // before any update.
    for (String accountId : user.getAccountIds()) {
      if (!getToolbox().getAccountDataManager().exists(accountId)) {
        throw new IAE("Failed to update user [%s]: account [%s] does not exist", user.getUserId(), accountId);
      }
    }
    // The request user, not the merged one, is handed to the data manager, along with the acting
    // principal's detailed user id.
    String userId = getToolbox().getUserDataManager().update(
        user,
        ThreadLocalContext.getPrincipal().getDetailedUserId(),
        false,
        true
    ).getUserId();
    return ImmutableMap.of("userId", userId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // The caller must belong to every account of the merged user.
    return principal.getAccountIds().containsAll(getPreviousUser().merge(user).getAccountIds());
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
    return getPreviousUser().merge(user).getAccountIds();
  }

  private User getPreviousUser()
  {
    // The id checks are repeated here so a lookup from isAuthorized or getAccountIds, which have
    // no checks of their own, fails with IllegalArgumentException.
    if (previousUser == null) {
      Preconditions.checkArgument(user != null, "[user] required");
      Preconditions.checkArgument(user.getUserId() != null, "[user.userId] required");
      previousUser = getToolbox().getUserDataManager().get(user.getUserId());
    }
    return previousUser;
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.ONPREM);
  }
}
