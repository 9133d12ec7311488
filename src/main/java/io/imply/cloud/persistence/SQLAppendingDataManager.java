package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.util.NRE;

import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.util.IntegerColumnMapper;

/**
 * Base of the append-only SQL data managers. Every change inserts a row with the next version of
 * the object, so its table holds version, used and last_modified columns beside the main key and
 * the payload, and the current object is the row with the highest version. A delete keeps the rows
 * but sets used=false on all of them. DeletedVisibility then picks what reads see: HIDE only
 * objects that are not deleted, SHOW_ALL deleted ones too, and SHOW_RECENT also those deleted
 * within the last day (an object counts as such when any of its rows was modified in that time,
 * which the delete does).
 */
public abstract class SQLAppendingDataManager<T> extends SQLBaseDataManager<T>
{
  private static final long RECENTLY_DELETED_MILLIS = TimeUnit.DAYS.toMillis(1);

  protected SQLAppendingDataManager(ObjectMapper jsonMapper, SQLStorageConnector connector)
  {
    super(jsonMapper, connector);
  }

  /**
   * The latest version of the object that the visibility lets through.
   */
  @Override
  protected T getWithHandle(Handle h, String key, DeletedVisibility deletedVisibility)
  {
    final Map<String, Object> namedArguments = new HashMap<>();
    namedArguments.put("key", key);
    final T retVal = h.createQuery(
        String.format(
            "SELECT payload FROM %1$s WHERE %2$s=:key %3$s ORDER BY version DESC LIMIT 1",
            getTableName(),
            getMainKeyColumnName(),
            buildDeletedFilter(deletedVisibility, namedArguments)
        )
    )
                      .bindFromMap(namedArguments)
                      .map(this::readPayload)
                      .first();

    if (retVal == null) {
      throw new NRE(getJavaType().getRawClass(), key);
    }
    return retVal;
  }

  @Override
  protected boolean existsWithHandle(Handle h, String key, DeletedVisibility deletedVisibility)
  {
    final Map<String, Object> namedArguments = new HashMap<>();
    namedArguments.put("key", key);
    return h.createQuery(
        String.format(
            "SELECT COUNT(*) FROM %1$s WHERE %2$s=:key %3$s",
            getTableName(),
            getMainKeyColumnName(),
            buildDeletedFilter(deletedVisibility, namedArguments)
        )
    )
            .bindFromMap(namedArguments)
            .map(IntegerColumnMapper.PRIMITIVE)
            .first() != 0;
  }

  /**
   * The versions the visibility lets through, newest first, at most limit of them; empty if there
   * are none.
   */
  @Override
  protected List<T> getAllVersionsWithHandle(Handle h, String key, DeletedVisibility deletedVisibility, int limit)
  {
    final Map<String, Object> namedArguments = new HashMap<>();
    namedArguments.put("key", key);
    namedArguments.put("limit", limit);
    return h.createQuery(
        String.format(
            "SELECT payload FROM %1$s WHERE %2$s=:key %3$s ORDER BY version DESC LIMIT :limit",
            getTableName(),
            getMainKeyColumnName(),
            buildDeletedFilter(deletedVisibility, namedArguments)
        )
    )
            .bindFromMap(namedArguments)
            .map(this::readPayload)
            .list();
  }

  /**
   * The latest version of every object the visibility lets through, ordered by key.
   */
  @Override
  protected List<T> getAllWithHandle(Handle h, DeletedVisibility deletedVisibility)
  {
    final Map<String, Object> namedArguments = new HashMap<>();
    return h.createQuery(
        String.format(
            "SELECT r.payload FROM %1$s r INNER JOIN "
            + "(SELECT %2$s, MAX(version) AS version FROM %1$s WHERE 1=1 %3$s GROUP BY %2$s) latest "
            + "ON r.%2$s = latest.%2$s AND r.version = latest.version ORDER BY r.%2$s",
            getTableName(),
            getMainKeyColumnName(),
            buildDeletedFilter(deletedVisibility, namedArguments)
        )
    )
            .bindFromMap(namedArguments)
            .map(this::readPayload)
            .list();
  }

  /**
   * Marks every row of the object unused, recording who deleted it and when in updated_by and
   * last_modified.
   *
   * @return the key
   *
   * @throws io.imply.cloud.util.NRE (as the cause of a DBIException) if there is no such object that
   *                                 is not deleted already
   */
  public String delete(String key, String deletedBy)
  {
    return dbi.inTransaction((h, transactionStatus) -> {
      if (!existsWithHandle(h, key, DeletedVisibility.HIDE)) {
        throw new NRE(getJavaType().getRawClass(), key);
      }

      h.createStatement(
          String.format(
              "UPDATE %1$s SET used=:used, updated_by=:updatedBy, last_modified=:lastModified WHERE %2$s=:key",
              getTableName(),
              getMainKeyColumnName()
          )
      )
       .bind("used", false)
       .bind("updatedBy", deletedBy)
       .bind("lastModified", new Timestamp(System.currentTimeMillis()))
       .bind("key", key)
       .execute();

      return key;
    });
  }

  /**
   * A condition, starting with AND, to append to a WHERE clause on this table (its columns
   * unqualified) so that only rows of objects the visibility lets through are read. The values it
   * needs are put into namedArguments, which the caller binds.
   */
  protected String buildDeletedFilter(DeletedVisibility deletedVisibility, Map<String, Object> namedArguments)
  {
    switch (deletedVisibility) {
      case SHOW_ALL:
        return "";
      case SHOW_RECENT:
        namedArguments.put("used", true);
        namedArguments.put("deletedSince", new Timestamp(System.currentTimeMillis() - RECENTLY_DELETED_MILLIS));
        return String.format(
            "AND (used=:used OR %2$s IN (SELECT %2$s FROM %1$s WHERE last_modified>=:deletedSince))",
            getTableName(),
            getMainKeyColumnName()
        );
      case HIDE:
      default:
        namedArguments.put("used", true);
        return "AND used=:used";
    }
  }

  /**
   * A random UUID that no object in the table, deleted ones included, has as its key.
   */
  protected String generateUUIDWithHandle(Handle h)
  {
    String uuid;
    do {
      uuid = UUID.randomUUID().toString();
    } while (existsWithHandle(h, uuid, DeletedVisibility.SHOW_ALL));
    return uuid;
  }
}
