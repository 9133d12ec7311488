/*
 * Builds the one storage connector for the database named by the configured connect URI, choosing
 * the class by the URI's scheme prefix.
 */
package io.imply.cloud.persistence;

import com.google.common.base.Supplier;
import com.google.inject.Binder;
import com.google.inject.Provides;

import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.persistence.mysql.MySQLStorageConnector;
import io.imply.cloud.persistence.postgresql.PostgreSQLStorageConnector;
import io.imply.cloud.persistence.postgresql.PostgreSQLTablesConfig;
import io.imply.cloud.util.IAE;

/**
 * Binds the {@link SQLStorageConnector} for the database that storage.connector.connectURI points
 * at: jdbc:mysql: and jdbc:mariadb: get the MySQL connector, jdbc:postgresql: the PostgreSQL one.
 * The configs it reads are bound in PersistenceModule.
 */
public class SQLStorageConnectorModule implements com.google.inject.Module
{
  /**
   * Nothing is bound here; the connector comes only from the provider method below.
   */
  @Override
  public void configure(Binder binder)
  {
  }

  @Provides
  @LazySingleton
  public SQLStorageConnector getSQLStorageConnector(
      Supplier<StorageConnectorConfig> connectorConfig,
      Supplier<PostgreSQLTablesConfig> postgreSQLTablesConfig
  )
  {
    // A missing URI fails before any connector is built.
    final String connectURI = connectorConfig.get().getConnectURI();
    if (connectURI == null) {
      throw new IAE("storage.connector.connectURI is not set");
    }
    // The prefix match is case-sensitive, so "JDBC:mysql:" falls through to the error below.
    if (connectURI.startsWith("jdbc:mysql:") || connectURI.startsWith("jdbc:mariadb:")) {
      return new MySQLStorageConnector(connectorConfig.get());
    }
    if (connectURI.startsWith("jdbc:postgresql:")) {
      return new PostgreSQLStorageConnector(connectorConfig.get(), postgreSQLTablesConfig.get());
    }
    // The message shows the whole connector config, not just the URI.
    throw new IAE(
        "Unsupported storage.connector.connectURI in [%s]: expected jdbc:mysql:, jdbc:mariadb: or jdbc:postgresql:",
        connectorConfig.get()
    );
  }
}
