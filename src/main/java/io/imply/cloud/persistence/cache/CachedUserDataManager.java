/*
 * Read-through cache over a UserDataManager that stores each User as JSON bytes under its user id.
 * get and getOrNull check the cache first and fill it from the store on a miss. create and update
 * write the store and then cache the returned user, and delete drops the entry after the store
 * delete. Account-wide listing bypasses the cache.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.UserDataManager;
import io.imply.cloud.util.Logger;

import java.util.List;

public class CachedUserDataManager implements UserDataManager
{
  private static final Logger log = new Logger(CachedUserDataManager.class);

  private final UserDataManager userDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedUserDataManager(
      UserDataManager userDataManager,
      Cache cache,
      ObjectMapper objectMapper
  )
  {
    this.userDataManager = userDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public User create(User user, String createdBy)
  {
    User retVal = userDataManager.create(user, createdBy);
    // The store is written first, so a failing create leaves the cache unchanged; the cache key is
    // the id on the returned user.
    cache.put(CacheKey.user(retVal.getUserId()), serialize(retVal));
    return retVal;
  }

  @Override
  public User update(
      User user,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  )
  {
    User retVal = userDataManager.update(user, updatedBy, autoIncrementVersion, mergeWithPrevious);
    // Replaces any cached copy with the user the store returned, so later reads see what the store
    // returned rather than the argument.
    cache.put(CacheKey.user(retVal.getUserId()), serialize(retVal));
    return retVal;
  }

  @Override
  public User get(String userId)
  {
    // A missing entry and bytes that fail to deserialize both give null and fall through to the
    // store.
    User retVal = deserialize(cache.get(CacheKey.user(userId)));
    if (retVal == null) {
      retVal = userDataManager.get(userId);
      if (retVal != null) {
        // Only found users are cached, keyed by the id on the loaded user rather than by the
        // argument.
        cache.put(CacheKey.user(retVal.getUserId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public User getOrNull(String userId)
  {
    User retVal = deserialize(cache.get(CacheKey.user(userId)));
    if (retVal == null) {
      retVal = userDataManager.getOrNull(userId);
      if (retVal != null) {
        cache.put(CacheKey.user(retVal.getUserId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public List<User> getAllWithAccountId(String accountId)
  {
    // delegate.
    return userDataManager.getAllWithAccountId(accountId);
  }

  @Override
  public String delete(String userId, String deletedBy)
  {
    String retVal = userDataManager.delete(userId, deletedBy);
    // The entry is dropped only after the store delete returns, so a failing delete leaves it
    // cached.
    cache.invalidate(CacheKey.user(userId));
    return retVal;
  }

  /**
   * Gives null instead of throwing on a null user or a Jackson failure; the failure is logged at
   * info.
   */
  private byte[] serialize(User user)
  {
    if (user == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(user);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", user);
      return null;
    }
  }

  private User deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.readValue(data, User.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }
}
