/*
 * Deletes a user by id, refusing when the id is the caller's own. The target user is loaded lazily
 * by getUser and kept in a mutable field, so isAuthorized and getAccountIds share one lookup. The
 * caller must belong to every account the target user is in. The id returned by the data manager's
 * delete is sent back under "userId".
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

public class DeleteUserAction extends AuthenticatedAction
{
  private final String userId;
  /**
   * Stays null until getUser first loads it.
   */
  private User user;

  @JsonCreator
  public DeleteUserAction(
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
    // Compares against the authenticated principal's id so a caller cannot remove their own user.
    if (userId.equals(getPrincipalId())) {
      throw new IAE("Failed to delete user: unable to delete self");
    }
    String deletedUserId = getToolbox().getUserDataManager().delete(userId, ThreadLocalContext.getPrincipal().getDetailedUserId());
    return ImmutableMap.of("userId", deletedUserId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // A target in accounts {a, b} can be deleted only by a caller who belongs to both a and b.
    return principal.getAccountIds().containsAll(getUser().getAccountIds());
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
  public Collection<String> getAccountIds()
  {
    return getUser().getAccountIds();
  }

  private User getUser()
  {
    // The userId check runs only on the first lookup; later calls reuse the cached user.
    if (user == null) {
      Preconditions.checkArgument(userId != null, "[userId] required");
      user = getToolbox().getUserDataManager().get(userId);
    }
    return user;
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS, Platform.ONPREM);
  }
}
