package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.lifecycle.LifecycleStart;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.IDBI;
import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.exceptions.NoResultsException;

/**
 * Base of the SQL data managers: objects of type T are stored as JSON in the payload column of one
 * table, under a main key column. Subclasses say how rows are read (one row per key, or versioned
 * rows with deleted ones kept) and create the table, which happens when the lifecycle starts.
 * The public reads here implement the matching methods of the *DataManager interfaces; each one
 * runs on its own handle, so a missing object surfaces as a DBIException caused by NRE.
 */
public abstract class SQLBaseDataManager<T> extends Storage
{
  protected final ObjectMapper jsonMapper;
  protected final SQLStorageConnector connector;
  protected final IDBI dbi;

  protected SQLBaseDataManager(ObjectMapper jsonMapper, SQLStorageConnector connector)
  {
    this.jsonMapper = jsonMapper;
    this.connector = connector;
    this.dbi = connector.getDBI();
  }

  @Override
  @LifecycleStart
  public void start()
  {
    createTable();
  }

  protected abstract String getTableName();

  protected abstract String getMainKeyColumnName();

  protected abstract JavaType getJavaType();

  /**
   * Creates the table and its indexes if they do not exist yet.
   */
  protected abstract void createTable();

  /**
   * @throws io.imply.cloud.util.NRE if there is no such object
   */
  protected abstract T getWithHandle(Handle h, String key, DeletedVisibility deletedVisibility);

  protected abstract boolean existsWithHandle(Handle h, String key, DeletedVisibility deletedVisibility);

  /**
   * The newest versions first, at most limit of them.
   */
  protected abstract List<T> getAllVersionsWithHandle(
      Handle h,
      String key,
      DeletedVisibility deletedVisibility,
      int limit
  );

  protected abstract List<T> getAllWithHandle(Handle h, DeletedVisibility deletedVisibility);

  public T get(String key)
  {
    return get(key, DeletedVisibility.HIDE);
  }

  public T get(String key, DeletedVisibility deletedVisibility)
  {
    return dbi.withHandle(h -> getWithHandle(h, key, deletedVisibility));
  }

  public T getOrNull(String key)
  {
    return dbi.withHandle(h -> getOrNullWithHandle(h, key, DeletedVisibility.HIDE));
  }

  public T getOrNullWithHandle(Handle h, String key, DeletedVisibility deletedVisibility)
  {
    try {
      return getWithHandle(h, key, deletedVisibility);
    }
    catch (NoResultsException e) {
      return null;
    }
  }

  public boolean exists(String key)
  {
    return exists(key, DeletedVisibility.HIDE);
  }

  public boolean exists(String key, DeletedVisibility deletedVisibility)
  {
    return dbi.withHandle(h -> existsWithHandle(h, key, deletedVisibility));
  }

  public List<T> getAll()
  {
    return getAll(DeletedVisibility.HIDE);
  }

  public List<T> getAll(DeletedVisibility deletedVisibility)
  {
    return dbi.withHandle(h -> getAllWithHandle(h, deletedVisibility));
  }

  /**
   * Every stored version, deleted ones included, newest first.
   */
  public List<T> getAllVersions(String key)
  {
    return getAllVersions(key, DeletedVisibility.SHOW_ALL);
  }

  public List<T> getAllVersions(String key, DeletedVisibility deletedVisibility)
  {
    return getVersions(key, deletedVisibility, Integer.MAX_VALUE);
  }

  /**
   * The newest versions first, at most limit of them.
   */
  public List<T> getVersions(String key, DeletedVisibility deletedVisibility, int limit)
  {
    return dbi.withHandle(h -> getAllVersionsWithHandle(h, key, deletedVisibility, limit));
  }

  /**
   * Reads the payload column of a row back into a T: the row mapper of every query for objects.
   */
  protected T readPayload(int index, ResultSet r, StatementContext ctx) throws SQLException
  {
    try {
      return jsonMapper.readValue(r.getBytes("payload"), getJavaType());
    }
    catch (IOException e) {
      // Row mappers cannot throw IOException.
      throw new RuntimeException(e);
    }
  }
}
