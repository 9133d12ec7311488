package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.Iterables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Mutable collection of {@link Notification}s belonging to an entity.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Notifications
{
  private final String entityKey;
  /**
   * Never null and always this object's own list. The Notification elements in it can be shared
   * with other Notifications objects.
   */
  private final List<Notification> notifications;

  @JsonCreator
  public Notifications(
      @JsonProperty("entityKey") String entityKey,
      @JsonProperty("notifications") List<Notification> notifications
  )
  {
    this.entityKey = entityKey;
    // ensure notification object always has a non-null list
    this.notifications = notifications != null ? new ArrayList<>(notifications) : new ArrayList<>();
  }

  public Notifications(String entityKey)
  {
    this(entityKey, null);
  }

  public Notifications()
  {
    this(null);
  }

  /**
   * @return list of {@link Notification}s sorted in order of newest to oldest
   */
  @JsonProperty("notifications")
  public List<Notification> getNotificationList()
  {
    // Sorts the stored list in place and returns it, not a copy. Every timestamp must be non-null,
    // or the comparator throws NullPointerException.
    Collections.sort(notifications, Comparator.comparing(Notification::getTimestamp).reversed());
    return notifications;
  }

  /**
   * @return {@link io.imply.cloud.model.entities.Entity} key to which these notifications belong to
   */
  @JsonProperty
  public String getEntityKey()
  {
    // With no explicit key, a value is derived only when every notification has the same
    // entityKey. An empty list or mixed keys give null.
    if (entityKey != null) {
      return entityKey;
    }
    Set<String> entityIds = notifications.stream().map(Notification::getEntityKey).collect(Collectors.toSet());
    return entityIds.size() == 1 ? Iterables.getOnlyElement(entityIds) : null;
  }

  /**
   * Adds {@link Notification} to the Notifications list. If a notification which is "similar" to provided notification
   * already exists in the list, then timestamp and relevance of the existing notification is updated. If no "similar"
   * object exists it is added to the list.
   *
   * @param notification {@link Notification} object
   * @return updated {@link Notifications} object
   */
  public Notifications addNotification(Notification notification)
  {
    // Linear scan, so adding n notifications costs O(n²) in the worst case.
    Notification existingNotification = getSimilar(notification);
    if (existingNotification == null) {
      // The instance itself is stored, so later updates through this collection are visible to the
      // caller.
      notifications.add(notification);
    } else {
      // Null timestamp or relevance in the incoming notification leaves the stored value
      // unchanged.
      if (notification.getTimestamp() != null) {
        // This updates a Notification object that may also be held by the collection this one was
        // merged from.
        existingNotification.setTimestamp(notification.getTimestamp());
      }
      if (notification.getRelevance() != null) {
        existingNotification.setRelevance(notification.getRelevance());
      }
    }
    return this;
  }

  /**
   * Add multiple notifications to existing notifications list. Refer to {@link #addNotification(Notification)}
   * for more details on the logic being applied.
   *
   * @param notifications list of {@link Notification} object
   * @return updated {@link Notifications} object
   */
  public Notifications addNotifications(List<Notification> notifications)
  {
    notifications.forEach(this::addNotification);
    return this;
  }

  /**
   * Add multiple notifications to existing notifications list. Refer to {@link #addNotification(Notification)}
   * for more details on the logic being applied.
   *
   * @param notifications {@link Notifications} object
   * @return updated {@link Notifications} object
   */
  public Notifications addNotifications(Notifications notifications)
  {
    // A null argument is ignored. A null List passed to the other overload throws.
    return notifications == null ? this : addNotifications(notifications.notifications);
  }

  /**
   * Merges the new partial notifications to existing notification and returns an updated {@link Notifications} object.
   *
   * @param partialRecord {@link Notifications} object which needs to be merged
   * @return {@link Notifications} merged object
   */
  public Notifications merge(Notifications partialRecord)
  {
    if (partialRecord == null) {
      return this;
    }
    // A non-null entityKey in the partial record wins over this object's entityKey.
    String entityKey = partialRecord.entityKey != null ? partialRecord.entityKey : this.entityKey;
    // The list is copied, but its elements are not. Timestamp and relevance updates made during
    // the merge also show up in this object.
    Notifications mergedNotifications = new Notifications(entityKey, notifications);
    partialRecord.notifications.forEach(mergedNotifications::addNotification);
    return mergedNotifications;
  }

  /**
   * Removes fields like entityKey and notification key from {@link Notifications} object and returns a new object.
   *
   * @return stripped {@link Notifications} object
   */
  public Notifications stripInternalFields()
  {
    // Uses the JSON constructor so key and entityKey can be null and are left out of the JSON. The
    // collection's own entityKey field is passed through unchanged.
    List<Notification> notifications = this.notifications.stream()
                                                         .map(
                                                             notification -> new Notification(
                                                                 null,
                                                                 notification.getMessage(),
                                                                 notification.getDetailedMessage(),
                                                                 notification.getLevel(),
                                                                 notification.getTimestamp(),
                                                                 notification.getSource(),
                                                                 notification.getRelevance(),
                                                                 null
                                                             ))
                                                         .collect(Collectors.toList());
    return new Notifications(entityKey, notifications);
  }

  /**
   * @return {@link Status} For a given {@link Notifications} object, based on CURRENT notifications only
   * <ul>
   *   <li>OK - when there are no notifications or all notifications are of INFO level</li>
   *   <li>WARNING - when there is at least one WARNING level notfication and no CRITICAL notifications</li>
   *   <li>CRITICAL - when there is atleast one CRITICAL notification</li>
   * </ul>
   */
  public Status getStatusFromNotifications()
  {
    // Notifications with null relevance are filtered out along with PREVIOUS and UNKNOWN.
    Set<Notification.Level> levels = notifications.stream()
                                                  .filter(x -> Notification.Relevance.CURRENT.equals(x.getRelevance()))
                                                  .map(Notification::getLevel)
                                                  .collect(Collectors.toSet());
    if (levels.contains(Notification.Level.CRITICAL)) {
      return Status.CRITICAL;
    } else if (levels.contains(Notification.Level.WARNING)) {
      return Status.WARNING;
    }
    // we might have some INFO and UNKNOWN level, but those don't matter for computing entity status
    return Status.OK;
  }

  /**
   * @param notification {@link Notification}
   * @return If we have a existing record which is similar to the notification object provider then this method
   * returns that object, otherwise null.
   */
  public Notification getSimilar(final Notification notification)
  {
    // Returns the first match in the current list order, which may have been re-sorted by
    // getNotificationList.
    return notifications.stream()
                        .filter(x -> x.equalsIgnoreTimestampAndRelevance(notification))
                        .findFirst()
                        .orElse(null);
  }
}
