package io.imply.cloud.persistence;

import com.google.common.base.Joiner;

import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Properties;

import org.skife.jdbi.v2.DBI;
import org.skife.jdbi.v2.Handle;

/**
 * Connection to the SQL database that holds the metadata store, built from
 * {@link StorageConnectorConfig}. It hands out the JDBI handle factory the SQL data managers work
 * with and creates their tables and indexes. Subclasses fill in what differs between MySQL/MariaDB
 * and PostgreSQL; SQLStorageConnectorModule picks one by the scheme of the connect URI.
 */
public abstract class SQLStorageConnector
{
  private static final Logger log = new Logger(SQLStorageConnector.class);

  private final DBI dbi;

  /**
   * @param connectURI the JDBC URI to open connections with: the configured one, with any change
   *                   the driver needs
   */
  protected SQLStorageConnector(StorageConnectorConfig config, String connectURI)
  {
    final Properties properties = new Properties();
    if (config.getUser() != null) {
      properties.setProperty("user", config.getUser());
    }
    if (config.getPassword() != null) {
      properties.setProperty("password", config.getPassword());
    }
    // Each handle opens its own connection through the JDBC driver and closes it when done.
    this.dbi = new DBI(connectURI, properties);
  }

  /**
   * Column type of the binary payload column that holds the JSON of each stored object.
   */
  public abstract String getPayloadType();

  /**
   * Column type of an auto-numbered BIGINT key column.
   */
  public abstract String getSerialType();

  protected abstract boolean tableExists(Handle handle, String tableName);

  protected abstract boolean indexExists(Handle handle, String tableName, String indexName);

  public DBI getDBI()
  {
    return dbi;
  }

  /**
   * Runs the statements in order, the first of which creates the table, unless the table already
   * exists; then nothing runs. If another process created the table at the same moment, its
   * failure is only logged.
   */
  public void createTable(final String tableName, final Iterable<String> sql)
  {
    dbi.withHandle(
        handle -> {
          if (tableExists(handle, tableName)) {
            log.debug("Table [%s] already exists", tableName);
            return null;
          }
          log.info("Creating table [%s]", tableName);
          boolean created = false;
          try {
            for (String statement : sql) {
              handle.execute(statement);
              created = true;
            }
          }
          catch (RuntimeException e) {
            if (created || !tableExists(handle, tableName)) {
              throw e;
            }
            log.warn(e, "Table [%s] was created meanwhile by someone else", tableName);
          }
          return null;
        }
    );
  }

  /**
   * Creates the index on the columns, in that order, unless an index of that name already exists
   * on the table.
   */
  public void createIndex(final String tableName, final String indexName, final List<String> indexCols)
  {
    dbi.withHandle(
        handle -> {
          if (indexExists(handle, tableName, indexName)) {
            log.debug("Index [%s] on table [%s] already exists", indexName, tableName);
            return null;
          }
          log.info("Creating index [%s] on table [%s]", indexName, tableName);
          try {
            handle.execute(
                String.format("CREATE INDEX %1$s ON %2$s(%3$s)", indexName, tableName, Joiner.on(",").join(indexCols))
            );
          }
          catch (RuntimeException e) {
            if (!indexExists(handle, tableName, indexName)) {
              throw e;
            }
            log.warn(e, "Index [%s] on table [%s] was created meanwhile by someone else", indexName, tableName);
          }
          return null;
        }
    );
  }
}
