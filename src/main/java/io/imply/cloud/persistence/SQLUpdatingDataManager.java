/*
 * Reads and deletes rows of a table whose name and key column the subclass supplies, treating each
 * key as holding one current row whose payload column holds JSON. Payloads are decoded with
 * jsonMapper into the type returned by getJavaType. Each read method accepts only
 * DeletedVisibility.HIDE and throws for any other mode. delete runs an existence check and the
 * DELETE in one transaction, and deleteQuietly wraps delete to turn a not-found result into false.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.NRE;

import java.io.IOException;
import java.util.List;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.exceptions.DBIException;
import org.skife.jdbi.v2.exceptions.NoResultsException;
import org.skife.jdbi.v2.util.IntegerColumnMapper;

public abstract class SQLUpdatingDataManager<T> extends SQLBaseDataManager<T>
{
  protected SQLUpdatingDataManager(ObjectMapper jsonMapper, SQLStorageConnector connector)
  {
    super(jsonMapper, connector);
  }

  @Override
  protected boolean existsWithHandle(Handle h, String key, DeletedVisibility deletedVisibility)
  {
    // Any mode other than HIDE throws, including null, since HIDE.equals(null) is false.
    if (!DeletedVisibility.HIDE.equals(deletedVisibility)) {
      throw new IllegalStateException("Only DeletedVisibility.HIDE is supported by this implementation");
    }
    // A null key answers false without touching the database.
    if (key == null) {
      return false;
    }

    // Table and column names are formatted into the SQL while the key is bound as a parameter; any
    // nonzero count means the key exists.
    int count = h.createQuery(
        String.format("SELECT COUNT(*) FROM %1$s WHERE %2$s = :key", getTableName(), getMainKeyColumnName())
    )
                 .bind("key", key)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first();
    return count != 0;
  }

  /**
   * Tries to return an object specified by {@code key} from Storage.  Throws an NRE if not found.
   *
   * @param h               the input DB handle.
   * @param key             the key of the object.
   * @param deletedVisibility the DeletedVisibility mode.
   *
   * @return an object.
   */
  @Override
  protected T getWithHandle(Handle h, String key, DeletedVisibility deletedVisibility)
  {
    if (!DeletedVisibility.HIDE.equals(deletedVisibility)) {
      throw new IllegalStateException("Only DeletedVisibility.HIDE is supported by this implementation");
    }

    // Each matching row's payload bytes are decoded by jsonMapper into getJavaType, and only the
    // first row is kept.
    T retVal = h.createQuery(
        String.format(
            "SELECT payload FROM %1$s WHERE %2$s=:key",
            getTableName(),
            getMainKeyColumnName()
        )
    )
                .bind("key", key)
                .map((index, r, ctx) -> {
                  try {
                    T payload = jsonMapper.readValue(r.getBytes("payload"), getJavaType());
                    return payload;
                  }
                  catch (IOException e) {
                    // The row mapper lambda cannot throw a checked IOException, so a decode
                    // failure is rethrown unchecked.
                    throw new RuntimeException(e);
                  }
                })
                .first();

    if (retVal == null) {
      // first() yields null when no row matches the key
      throw new NRE(getJavaType().getRawClass(), key);
    }
    return retVal;
  }

  @Override
  protected List<T> getAllVersionsWithHandle(Handle h, String key,
      DeletedVisibility deletedVisibility,
      int limit)
  {
    if (!DeletedVisibility.HIDE.equals(deletedVisibility)) {
      throw new IllegalStateException("Only DeletedVisibility.HIDE is supported by this implementation");
    }

    // Only one row per key exists here, so the single current object is returned as a one-element
    // list and limit is not used; a missing key still throws NRE from getWithHandle.
    return ImmutableList.of(getWithHandle(h, key, deletedVisibility));
  }

  @Override
  protected List<T> getAllWithHandle(Handle h, DeletedVisibility deletedVisibility)
  {
    if (!DeletedVisibility.HIDE.equals(deletedVisibility)) {
      throw new IllegalStateException("Only DeletedVisibility.HIDE is supported by this implementation");
    }

    // Reads every row of the table with no key filter, decoding each payload the same way
    // getWithHandle does.
    List<T> retVal = h.createQuery(
                          String.format(
                              "SELECT payload FROM %1$s",
                              getTableName()
                          )
                      )
                      .map((index, r, ctx) -> {
                        try {
                          T payload = jsonMapper.readValue(r.getBytes("payload"), getJavaType());
                          return payload;
                        }
                        catch (IOException e) {
                          throw new RuntimeException(e);
                        }
                      })
                      .list();

    if (retVal == null) {
      return ImmutableList.of();
    }
    return retVal;
  }

  public String delete(String key)
  {
    // The existence check and the DELETE run in the same transaction, and the key is returned on
    // success.
    return dbi.inTransaction((h, transactionStatus) -> {
      if (!existsWithHandle(h, key, DeletedVisibility.HIDE)) {
        // A missing key throws instead of silently running a DELETE that would remove nothing.
        throw new NRE(getJavaType().getRawClass(), key);
      }

      h.createStatement(
          String.format("DELETE FROM %1$s WHERE %2$s=:key", getTableName(), getMainKeyColumnName())
      )
       .bind("key", key)
       .execute();

      return key;
    });
  }

  /**
   * Deletes an object from Storage if it exists, otherwise does nothing.
   *
   * @param key the id of the object to delete
   *
   * @return true if deleted, false if there was nothing to delete.
   */
  public boolean deleteQuietly(String key)
  {
    // A null key returns false without opening a transaction.
    if (key == null) {
      return false;
    }

    try {
      delete(key);
      return true;
    }
    catch (DBIException e) {
      // A NoResultsException, thrown directly or as the cause, counts as nothing to delete and
      // gives false; any other DBIException is rethrown.
      if (e instanceof NoResultsException
          || e.getCause() instanceof NoResultsException
      ) {
        return false;
      } else {
        throw e;
      }
    }
  }
}
