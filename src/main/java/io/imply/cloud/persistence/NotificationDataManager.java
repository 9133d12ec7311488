/*
 * Declares storage for notifications grouped by an entity key, with bulk operations per key
 * (listing, marking as previous, deleting by level or all) plus single insert and delete.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Notifications;

public interface NotificationDataManager
{
  Notification insert(Notification notification);

  Notifications getAllWithEntityKey(String entityKey);

  void markNotificationsAsPrevious(String entityKey);

  void deleteNotificationsWithLevel(String entityKey, Notification.Level level);

  void deleteNotificationsWithEntityKey(String entityKey);

  void delete(Notification notification);
}
