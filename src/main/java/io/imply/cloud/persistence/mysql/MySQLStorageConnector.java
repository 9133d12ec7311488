package io.imply.cloud.persistence.mysql;

import com.google.common.base.Strings;

import io.imply.cloud.model.JdbcURIParser;
import io.imply.cloud.persistence.SQLStorageConnector;
import io.imply.cloud.persistence.StorageConnectorConfig;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.StringUtils;

import java.net.URISyntaxException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.util.IntegerColumnMapper;

/**
 * {@link SQLStorageConnector} for MySQL and MariaDB, through the MariaDB JDBC driver. It takes
 * jdbc:mariadb: and jdbc:mysql: connect URIs; the driver accepts the latter only with its
 * permitMysqlScheme option, which is added here.
 */
public class MySQLStorageConnector extends SQLStorageConnector
{
  private static final Logger log = new Logger(MySQLStorageConnector.class);

  private static final String MYSQL_SCHEME = "jdbc:mysql:";
  private static final String PERMIT_MYSQL_SCHEME = "permitMysqlScheme";
  private static final int DEFAULT_PORT = 3306;

  /**
   * Unless skipCreateDbCheck is set, the database named in the connect URI is created first if it
   * does not exist.
   */
  public MySQLStorageConnector(StorageConnectorConfig config)
  {
    super(config, permitMysqlScheme(config.getConnectURI()));
    if (!config.isSkipCreateDbCheck()) {
      try {
        final JdbcURIParser uri = JdbcURIParser.parse(config.getConnectURI());
        createDatabaseIfNotExists(
            uri.getProtocol(),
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
    return "LONGBLOB";
  }

  @Override
  public String getSerialType()
  {
    return "BIGINT AUTO_INCREMENT";
  }

  @Override
  protected boolean tableExists(Handle handle, String tableName)
  {
    return handle.createQuery(
        "SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = DATABASE() AND table_name = :tableName"
    )
                 .bind("tableName", tableName)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first() != 0;
  }

  @Override
  protected boolean indexExists(Handle handle, String tableName, String indexName)
  {
    return handle.createQuery(
        "SELECT COUNT(*) FROM information_schema.statistics "
        + "WHERE table_schema = DATABASE() AND table_name = :tableName AND index_name = :indexName"
    )
                 .bind("tableName", tableName)
                 .bind("indexName", indexName)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first() != 0;
  }

  /**
   * Creates the database on the server unless it is already there; running it again does nothing.
   *
   * @param protocol             what follows "jdbc:" in the connect URI when it is more than a
   *                             scheme, e.g. "mysql:loadbalance"; empty for a plain jdbc:mysql: URI
   * @param connectionParameters the query string of the connect URI (e.g. TLS settings), or null
   */
  public static void createDatabaseIfNotExists(
      String protocol,
      String host,
      int port,
      String databaseName,
      String user,
      String password,
      String connectionParameters
  ) throws SQLException
  {
    final String connectURI = permitMysqlScheme(
        String.format(
            "jdbc:%s://%s:%d/%s",
            Strings.isNullOrEmpty(protocol) ? "mysql" : protocol,
            host,
            port,
            Strings.isNullOrEmpty(connectionParameters) ? "" : "?" + connectionParameters
        )
    );

    try (Connection connection = DriverManager.getConnection(connectURI, user, password)) {
      try (PreparedStatement exists = connection.prepareStatement(
          "SELECT COUNT(*) FROM information_schema.schemata WHERE schema_name = ?"
      )) {
        exists.setString(1, databaseName);
        try (ResultSet resultSet = exists.executeQuery()) {
          if (resultSet.next() && resultSet.getInt(1) > 0) {
            log.debug("Database [%s] exists on [%s:%d]", databaseName, host, port);
            return;
          }
        }
      }

      log.info("Creating database [%s] on [%s:%d]", databaseName, host, port);
      try (Statement statement = connection.createStatement()) {
        statement.execute(
            String.format("CREATE DATABASE IF NOT EXISTS `%s`", databaseName.replace("`", "``"))
        );
      }
    }
  }

  /**
   * Adds the permitMysqlScheme option to a jdbc:mysql: URI that lacks it; other URIs are returned
   * unchanged.
   */
  private static String permitMysqlScheme(String connectURI)
  {
    if (connectURI == null || !connectURI.startsWith(MYSQL_SCHEME) || connectURI.contains(PERMIT_MYSQL_SCHEME)) {
      return connectURI;
    }
    return connectURI + (connectURI.contains("?") ? "&" : "?") + PERMIT_MYSQL_SCHEME;
  }
}
