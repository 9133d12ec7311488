/*
 * Stores each notification as a JSON payload row through the JDBI handle factory and object mapper
 * held by the superclass, and reads rows back by mapping the payload column with readPayload.
 * Writes that must see the current row, insert and markNotificationsAsPrevious, read and write on
 * one handle inside a transaction. The private read and write helpers take that handle so that
 * both the transactional paths and the plain reads can use them. The table has a primary key on
 * notification_key and an index on entity_key, which the per-entity reads and deletes filter on.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Notifications;

import java.sql.Timestamp;
import java.util.List;

import org.skife.jdbi.v2.Handle;

/**
 * One row per notification, keyed by the notification's key, which is derived from its content
 * and entity key. Inserting a notification that is already stored only updates its timestamp and
 * relevance, as {@link Notifications#addNotification} does. The entity key and level are copied
 * into columns for the bulk reads and deletes.
 */
@ManageLifecycle
public class SQLNotificationDataManager extends SQLUpdatingDataManager<Notification> implements NotificationDataManager
{
  /**
   * Read once when the object is built and placed unquoted into every statement through
   * String.format.
   */
  private final String tableName;
  /**
   * Built once from the mapper and handed to the superclass through getJavaType.
   */
  private final JavaType javaType;

  @Inject
  public SQLNotificationDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    this.tableName = dbTables.get().getNotificationsTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(Notification.class);
  }

  @Override
  public Notification insert(Notification notification)
  {
    // The lookup and the write run on the same handle and transaction, so the choice between
    // INSERT and UPDATE is made against the row as read in that transaction.
    return dbi.inTransaction((handle, transactionStatus) -> {
      final Notification existing = getOrNullWithHandle(handle, notification.getKey(), DeletedVisibility.HIDE);
      if (existing == null) {
        writeWithHandle(handle, notification, true);
        return notification;
      }

      // A null timestamp or relevance on the incoming notification keeps the stored value. For
      // example, a stored relevance of PREVIOUS with an incoming null relevance stays PREVIOUS.
      // The other fields of the incoming object are not applied.
      if (notification.getTimestamp() != null) {
        existing.setTimestamp(notification.getTimestamp());
      }
      if (notification.getRelevance() != null) {
        existing.setRelevance(notification.getRelevance());
      }
      // The UPDATE rewrites the payload, entity_key and level from the stored object and sets
      // last_modified to the current time.
      writeWithHandle(handle, existing, false);
      return existing;
    });
  }

  /**
   * Holds an empty list when the entity has no notifications.
   */
  @Override
  public Notifications getAllWithEntityKey(String entityKey)
  {
    // The list is read on a handle of its own, outside any transaction.
    return new Notifications(
        entityKey,
        dbi.withHandle(handle -> getAllWithEntityKeyWithHandle(handle, entityKey))
    );
  }

  @Override
  public void markNotificationsAsPrevious(String entityKey)
  {
    // Each matching row is rewritten separately inside one transaction, which also bumps its
    // last_modified. An entity with no rows does nothing.
    dbi.useTransaction((handle, transactionStatus) -> {
      for (Notification notification : getAllWithEntityKeyWithHandle(handle, entityKey)) {
        notification.setRelevance(Notification.Relevance.PREVIOUS);
        writeWithHandle(handle, notification, false);
      }
    });
  }

  @Override
  public void deleteNotificationsWithLevel(String entityKey, Notification.Level level)
  {
    // Matches the level column that writeWithHandle fills by binding getLevel() the same way.
    dbi.useHandle(
        handle -> handle.createStatement(
            String.format(
                "DELETE FROM %1$s WHERE entity_key=:entityKey AND notification_level=:level",
                getTableName()
            )
        )
                        .bind("entityKey", entityKey)
                        .bind("level", level)
                        .execute()
    );
  }

  @Override
  public void deleteNotificationsWithEntityKey(String entityKey)
  {
    dbi.useHandle(
        handle -> handle.createStatement(
            String.format("DELETE FROM %1$s WHERE entity_key=:entityKey", getTableName())
        )
                        .bind("entityKey", entityKey)
                        .execute()
    );
  }

  /**
   * Removes the stored notification with the same key; does nothing if there is none.
   */
  @Override
  public void delete(Notification notification)
  {
    // The key is derived from the passed object, so only the fields it is derived from matter
    // here.
    dbi.useHandle(
        handle -> handle.createStatement(
            String.format("DELETE FROM %1$s WHERE %2$s=:key", getTableName(), getMainKeyColumnName())
        )
                        .bind("key", notification.getKey())
                        .execute()
    );
  }

  @Override
  protected String getTableName()
  {
    return tableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
    return "notification_key";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // Both statements run only when the table is absent. If the table exists, the index statement
    // is skipped as well. The payload column type comes from the connector.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(100) NOT NULL,%n"
                + "  entity_key VARCHAR(255) NOT NULL,%n"
                + "  notification_level VARCHAR(50),%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"
                + "  PRIMARY KEY (%2$s)%n"
                + ");",
                getTableName(),
                getMainKeyColumnName(),
                connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_entity_key ON %1$s(entity_key)", getTableName())
        )
    );
  }

  /**
   * Takes the caller's handle, so markNotificationsAsPrevious reads inside its own transaction.
   */
  private List<Notification> getAllWithEntityKeyWithHandle(Handle handle, String entityKey)
  {
    return handle.createQuery(
        String.format("SELECT payload FROM %1$s WHERE entity_key=:entityKey", getTableName())
    )
                 .bind("entityKey", entityKey)
                 .map(this::readPayload)
                 .list();
  }

  private void writeWithHandle(Handle handle, Notification notification, boolean isNew)
      throws JsonProcessingException
  {
    // isNew chooses between INSERT, for a key not yet stored, and UPDATE by key. last_modified is
    // set from the JVM clock, not the column default.
    final String statement = isNew
                             ? "INSERT INTO %1$s (%2$s, entity_key, notification_level, last_modified, payload) "
                               + "VALUES (:key, :entityKey, :level, :lastModified, :payload)"
                             : "UPDATE %1$s SET entity_key=:entityKey, notification_level=:level, "
                               + "last_modified=:lastModified, payload=:payload WHERE %2$s=:key";
    handle.createStatement(String.format(statement, getTableName(), getMainKeyColumnName()))
          .bind("key", notification.getKey())
          .bind("entityKey", notification.getEntityKey())
          .bind("level", notification.getLevel())
          .bind("lastModified", new Timestamp(System.currentTimeMillis()))
          .bind("payload", jsonMapper.writeValueAsBytes(notification))
          .execute();
  }
}
