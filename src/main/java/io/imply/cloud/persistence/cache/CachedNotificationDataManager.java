/*
 * Caches the whole Notifications collection for each entity key, not single notifications, as JSON
 * bytes. getAllWithEntityKey reads the cache first and fills it from the store on a miss. Every
 * mutating call writes the store and then invalidates that entity's entry without updating it in
 * place, so the next read rebuilds the collection from the store.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Notifications;
import io.imply.cloud.persistence.NotificationDataManager;
import io.imply.cloud.util.Logger;

public class CachedNotificationDataManager implements NotificationDataManager
{

  private static final Logger log = new Logger(CachedNotificationDataManager.class);

  private final NotificationDataManager notificationDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedNotificationDataManager(
      NotificationDataManager notificationDataManager,
      Cache cache,
      ObjectMapper objectMapper
  )
  {
    this.notificationDataManager = notificationDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public Notification insert(Notification notification)
  {
    Notification retVal = notificationDataManager.insert(notification);
    // Adding one notification changes the collection cached for its entity key, so that entry is
    // invalidated rather than patched.
    cache.invalidate(CacheKey.notifications(retVal.getEntityKey()));
    return retVal;
  }

  @Override
  public Notifications getAllWithEntityKey(String entityKey)
  {
    // A missing entry or unreadable bytes come back null and fall through to the store.
    Notifications retVal = deserialize(cache.get(CacheKey.notifications(entityKey)));
    if (retVal == null) {
      retVal = notificationDataManager.getAllWithEntityKey(entityKey);
      // A result with a null entity key is returned but not cached; the cache key comes from the
      // result, not from the argument.
      if (retVal != null && retVal.getEntityKey() != null) {
        cache.put(CacheKey.notifications(retVal.getEntityKey()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public void markNotificationsAsPrevious(String entityKey)
  {
    notificationDataManager.markNotificationsAsPrevious(entityKey);
    // Marking notifications as previous changes the cached collection, so the entry is dropped
    // after the store update.
    cache.invalidate(CacheKey.notifications(entityKey));
  }

  @Override
  public void deleteNotificationsWithLevel(
      String entityKey,
      Notification.Level level
  )
  {
    notificationDataManager.deleteNotificationsWithLevel(entityKey, level);
    // Invalidates the whole collection even though only notifications of one level were removed.
    cache.invalidate(CacheKey.notifications(entityKey));
  }

  @Override
  public void deleteNotificationsWithEntityKey(String entityKey)
  {
    notificationDataManager.deleteNotificationsWithEntityKey(entityKey);
    cache.invalidate(CacheKey.notifications(entityKey));
  }

  @Override
  public void delete(Notification notification)
  {
    notificationDataManager.delete(notification);
    // The entity key is read from the notification passed in, after the store delete has run.
    cache.invalidate(CacheKey.notifications(notification.getEntityKey()));
  }

  /**
   * Gives null instead of throwing on a null value or a Jackson failure, logging the failure at
   * info.
   */
  private byte[] serialize(Notifications notifications)
  {
    if (notifications == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(notifications);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", notifications);
      return null;
    }
  }

  private Notifications deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.readValue(data, Notifications.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }
}
