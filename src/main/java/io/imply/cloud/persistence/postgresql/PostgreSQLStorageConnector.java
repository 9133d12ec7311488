package io.imply.cloud.persistence.postgresql;

import com.google.common.base.Strings;

import io.imply.cloud.model.JdbcURIParser;
import io.imply.cloud.persistence.SQLStorageConnector;
import io.imply.cloud.persistence.StorageConnectorConfig;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.StringUtils;

import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.util.IntegerColumnMapper;

/**
 * {@link SQLStorageConnector} for PostgreSQL (jdbc:postgresql: connect URIs). Table and index
 * names are unquoted in the data managers' SQL, so PostgreSQL folds them to lower case; the
 * existence checks look them up that way, in the schema named by {@link PostgreSQLTablesConfig}.
 */
public class PostgreSQLStorageConnector extends SQLStorageConnector
{
  private static final Logger log = new Logger(PostgreSQLStorageConnector.class);

  private static final int DEFAULT_PORT = 5432;
  private static final String MAINTENANCE_DATABASE = "postgres";
  private static final String INVALID_CATALOG_NAME = "3D000";
  private static final String DUPLICATE_DATABASE = "42P04";

  private final String dbTableSchema;

  /**
   * Unless skipCreateDbCheck is set, the database named in the connect URI is created first if it
   * does not exist.
   */
  public PostgreSQLStorageConnector(StorageConnectorConfig config, PostgreSQLTablesConfig tablesConfig)
  {
    super(config, config.getConnectURI());
    this.dbTableSchema = tablesConfig.getDbTableSchema();
    if (!config.isSkipCreateDbCheck()) {
      try {
        final JdbcURIParser uri = JdbcURIParser.parse(config.getConnectURI());
        createDatabaseIfNotExists(
            uri.getHost(),
            uri.getPort() == null || uri.getPort() < 0 ? DEFAULT_PORT : uri.getPort(),
            Strings.nullToEmpty(StringUtils.stripLeadingAndTrailingSlashes(uri.getPath())),
            config.getUser(),
            config.getPassword(),
            uri.getQuery()
        );
      }
      catch (URISyntaxException | SQLException e) {
        throw new RuntimeException("Failed to make sure the metadata database exists", e);
      }
    }
  }

  @Override
  public String getPayloadType()
  {
    return "BYTEA";
  }

  @Override
  public String getSerialType()
  {
    return "BIGSERIAL";
  }

  @Override
  protected boolean tableExists(Handle handle, String tableName)
  {
    return handle.createQuery(
        "SELECT COUNT(*) FROM pg_catalog.pg_tables WHERE schemaname = :schema AND tablename = LOWER(:tableName)"
    )
                 .bind("schema", dbTableSchema)
                 .bind("tableName", tableName)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first() != 0;
  }

  @Override
  protected boolean indexExists(Handle handle, String tableName, String indexName)
  {
    return handle.createQuery(
        "SELECT COUNT(*) FROM pg_catalog.pg_indexes "
        + "WHERE schemaname = :schema AND tablename = LOWER(:tableName) AND indexname = LOWER(:indexName)"
    )
                 .bind("schema", dbTableSchema)
                 .bind("tableName", tableName)
                 .bind("indexName", indexName)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first() != 0;
  }

  /**
   * Creates the database on the server unless it is already there; running it again does nothing.
   * Whether it exists is found by connecting to it; only if that fails because it does not exist is
   * it created, from the server's "postgres" database.
   *
   * @param connectionParameters the query string of the connect URI (e.g. TLS settings), or null
   */
  public static void createDatabaseIfNotExists(
      String host,
      int port,
      String databaseName,
      String user,
      String password,
      String connectionParameters
  ) throws SQLException
  {
    try (Connection connection = DriverManager.getConnection(
        buildConnectURI(host, port, databaseName, connectionParameters),
        user,
        password
    )) {
      log.debug("Database [%s] exists on [%s:%d]", databaseName, host, port);
      return;
    }
    catch (SQLException e) {
      if (!INVALID_CATALOG_NAME.equals(e.getSQLState())) {
        throw e;
      }
    }

    log.info("Creating database [%s] on [%s:%d]", databaseName, host, port);
    try (Connection connection = DriverManager.getConnection(
        buildConnectURI(host, port, MAINTENANCE_DATABASE, connectionParameters),
        user,
        password
    );
         Statement statement = connection.createStatement()) {
      statement.execute(String.format("CREATE DATABASE \"%s\"", databaseName.replace("\"", "\"\"")));
    }
    catch (SQLException e) {
      // Someone else created it in the meantime.
      if (!DUPLICATE_DATABASE.equals(e.getSQLState())) {
        throw e;
      }
    }
  }

  private static String buildConnectURI(String host, int port, String databaseName, String connectionParameters)
  {
    return String.format(
        "jdbc:postgresql://%s:%d/%s%s",
        host,
        port,
        databaseName,
        Strings.isNullOrEmpty(connectionParameters) ? "" : "?" + connectionParameters
    );
  }
}
