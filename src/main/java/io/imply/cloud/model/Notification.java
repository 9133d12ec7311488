package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;

/**
 * Null fields are left out of the JSON, so a notification with a null key or entityKey is written
 * without those properties.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Notification
{
  /**
   * Only CRITICAL and WARNING affect Notifications.getStatusFromNotifications; INFO and UNKNOWN
   * both count as OK.
   */
  public enum Level
  {
    INFO,
    WARNING,
    CRITICAL,
    UNKNOWN
  }

  public enum Source
  {
    MANAGER,
    AWS,
    DRUID,
    UNKNOWN
  }

  /**
   * Only CURRENT notifications count toward Notifications.getStatusFromNotifications; PREVIOUS,
   * UNKNOWN and null are ignored there.
   */
  public enum Relevance
  {
    CURRENT,
    PREVIOUS,
    UNKNOWN
  }

  private final String message;
  private final String detailedMessage;
  private final Level level;
  private final Source source;
  private final String entityKey;
  private final String key;
  private DateTime timestamp;
  private Relevance relevance;

  /**
   * Used by JSON and by Notifications.stripInternalFields: the key is taken as given rather than
   * derived, and a null entityKey is accepted here.
   */
  @JsonCreator
  Notification(
      @JsonProperty("key") String key,
      @JsonProperty("message") String message,
      @JsonProperty("detailedMessage") String detailedMessage,
      @JsonProperty("level") Level level,
      @JsonProperty("timestamp") DateTime timestamp,
      @JsonProperty("source") Source source,
      @JsonProperty("relevance") Relevance relevance,
      @JsonProperty("entityKey") String entityKey)
  {
    this.key = key;
    this.message = message;
    this.detailedMessage = detailedMessage;
    this.level = level;
    this.timestamp = timestamp;
    this.source = source;
    this.relevance = relevance;
    this.entityKey = entityKey;
  }

  /**
   * Every factory method goes through here, so each of their notifications gets a derived key and
   * needs a non-null entityKey.
   */
  private Notification(
      String message,
      String detailedMessage,
      Level level,
      DateTime timestamp,
      Source source,
      Relevance relevance,
      String entityKey
  )
  {
    this.message = message;
    this.detailedMessage = detailedMessage;
    this.level = level;
    this.timestamp = timestamp;
    this.source = source;
    this.relevance = relevance;
    // A null entityKey throws NullPointerException here, before any key is made.
    this.entityKey = Preconditions.checkNotNull(entityKey);
    // Must stay last: generateKey reads message, detailedMessage, level, source and entityKey,
    // which must already be set.
    this.key = generateKey();
  }

  /**
   * @return key which can be used to uniquely identify notification.
   */
  private String generateKey()
  {
    // sha1Hex gives 40 hex characters and the first 31 are kept. Timestamp and relevance are left
    // out of the input, so repeats of the same event at different times get the same key.
    return DigestUtils.sha1Hex(toStringWithoutTimestampAndRelevance()).substring(0, 31);
  }

  /**
   * @return unique key which can be used to identify notification
   */
  @JsonProperty
  public String getKey()
  {
    return key;
  }

  /**
   * @return message of notification
   */
  @JsonProperty
  public String getMessage()
  {
    return message;
  }

  /**
   * @return detailed message of notification, may contain multiline message
   */
  @JsonProperty
  public String getDetailedMessage()
  {
    return detailedMessage;
  }

  /**
   * @return notification level, see {@link Level}
   */
  @JsonProperty
  public Level getLevel()
  {
    return level;
  }

  /**
   * @return timestamp of the notification
   */
  @JsonProperty
  public DateTime getTimestamp()
  {
    return timestamp;
  }

  /**
   * The key does not change with the timestamp, but equals and hashCode do, so avoid changing it
   * while the object is in a hash-based collection.
   */
  public void setTimestamp(DateTime timestamp)
  {
    this.timestamp = timestamp;
  }

  /**
   * @return component which generated the notification
   */
  @JsonProperty
  public Source getSource()
  {
    return source;
  }

  /**
   * @return relevance of the notification
   */
  @JsonProperty
  public Relevance getRelevance()
  {
    return relevance;
  }

  /**
   * As with setTimestamp, this changes equals and hashCode but not the key.
   */
  public void setRelevance(Relevance relevance)
  {
    this.relevance = relevance;
  }

  /**
   * @return {@link io.imply.cloud.model.entities.Entity} key for which notification was generated
   */
  @JsonProperty
  public String getEntityKey()
  {
    return entityKey;
  }

  /**
   * factory method for creating {@link Notification} instance from information.
   * @param message message of generated notification
   * @param detailedMessage detailed message of the notification, may contain multiline message
   * @param level {@link Level}
   * @param entityKey {@link io.imply.cloud.model.entities.Entity} key for which notification is generated
   * @return new {@link Notification} object
   */
  public static Notification of(
      String message,
      String detailedMessage,
      Level level,
      String entityKey
  )
  {
    return of(message, detailedMessage, level, Source.MANAGER, entityKey);
  }

  /**
   * factory method for creating {@link Notification} instance from information.
   * @param message message of generated notification
   * @param detailedMessage detailed message of the notification, may contain multiline message
   * @param level {@link Level}
   * @param source {@link Source}
   * @param entityKey {@link io.imply.cloud.model.entities.Entity} key for which notification is generated
   * @return new {@link Notification} object
   */
  public static Notification of(
      String message,
      String detailedMessage,
      Level level,
      Source source,
      String entityKey
  )
  {
    // These notifications are stamped with the current time and marked CURRENT.
    return of(message, detailedMessage, level, DateTime.now(), source, Relevance.CURRENT, entityKey);
  }

  /**
   * factory method for creating {@link Notification} instance.
   * @param message message of generated notification
   * @param detailedMessage detailed message of the notification, may contain multiline message
   * @param level {@link Level}
   * @param timestamp time when this notification was generated.
   * @param source {@link Source}
   * @param relevance {@link Relevance}
   * @param entityKey {@link io.imply.cloud.model.entities.Entity} key for which notification is generated
   * @return new {@link Notification} object
   */
  public static Notification of(
      String message,
      String detailedMessage,
      Level level,
      DateTime timestamp,
      Source source,
      Relevance relevance,
      String entityKey
  )
  {
    return new Notification(message, detailedMessage, level, timestamp, source, relevance, entityKey);
  }

  /**
   * This string is the hash input for generateKey. Changing the field names, their order or the
   * formatting changes every newly generated key.
   */
  public String toStringWithoutTimestampAndRelevance()
  {
    return new ToStringBuilder(this)
        .append("message", message)
        .append("detailedMessage", detailedMessage)
        .append("level", level)
        .append("source", source)
        .append("entityKey", entityKey)
        .toString();
  }

  /**
   * @param o object to compare
   * @return true if the objects are equal irrespective of their timestamps and relevance, false otherwise.
   */
  public boolean equalsIgnoreTimestampAndRelevance(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // The key is not compared. A deserialized notification and a freshly built one with the same
    // content count as similar even if their keys differ.
    Notification that = (Notification) o;
    if (!equals(message, that.message)) {
      return false;
    }
    if (!equals(detailedMessage, that.detailedMessage)) {
      return false;
    }
    if (level != that.level) {
      return false;
    }
    if (source != that.source) {
      return false;
    }
    return equals(entityKey, that.entityKey);
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    // Unlike equalsIgnoreTimestampAndRelevance, this compares the key, timestamp and relevance as
    // well.
    Notification that = (Notification) o;
    if (!equals(key, that.key)) {
      return false;
    }
    if (!equals(message, that.message)) {
      return false;
    }
    if (!equals(detailedMessage, that.detailedMessage)) {
      return false;
    }
    if (level != that.level) {
      return false;
    }
    if (source != that.source) {
      return false;
    }
    if (!equals(entityKey, that.entityKey)) {
      return false;
    }
    if (!equals(timestamp, that.timestamp)) {
      return false;
    }
    return relevance == that.relevance;
  }

  /**
   * Null-safe: two nulls are equal.
   */
  private boolean equals(Object first, Object second)
  {
    return Objects.equals(first, second);
  }

  /**
   * Uses the same fields as equals, so objects that are equal always get the same hash.
   */
  @Override
  public int hashCode()
  {
    int result = key != null ? key.hashCode() : 0;
    result = 31 * result + (message != null ? message.hashCode() : 0);
    result = 31 * result + (detailedMessage != null ? detailedMessage.hashCode() : 0);
    result = 31 * result + (level != null ? level.hashCode() : 0);
    result = 31 * result + (source != null ? source.hashCode() : 0);
    result = 31 * result + (entityKey != null ? entityKey.hashCode() : 0);
    result = 31 * result + (timestamp != null ? timestamp.hashCode() : 0);
    result = 31 * result + (relevance != null ? relevance.hashCode() : 0);
    return result;
  }
}
