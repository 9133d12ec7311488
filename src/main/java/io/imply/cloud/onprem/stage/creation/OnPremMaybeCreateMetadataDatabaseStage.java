/*
 * Checks that a cluster's MySQL or PostgreSQL metadata database exists and is reachable, asking
 * the storage connector to create it when it does not. innerRun picks a path by the type of the
 * cluster's metadata storage and does nothing for any other type. Each path first writes its TLS
 * material to temporary files and then builds the connection parameters that point at them. It
 * then calls the connector and deletes the files in a finally block. Host, port, database and
 * query come from a connectURI in the cluster's common custom Druid properties when one parses,
 * and otherwise from the storage object's own fields.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.exception.StagedOperationException;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.JdbcURIParser;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.metadatastorage.MySqlMetadataStorage;
import io.imply.cloud.model.metadatastorage.PostgreSqlMetadataStorage;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.persistence.mysql.MySQLStorageConnector;
import io.imply.cloud.persistence.postgresql.PostgreSQLStorageConnector;
import io.imply.cloud.tls.TLSUtils;
import io.imply.cloud.util.PropertiesHelper;
import io.imply.cloud.util.StringUtils;

import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremMaybeCreateMetadataDatabaseStage extends BaseStage implements OnPremHelpers
{
  @JsonCreator
  public OnPremMaybeCreateMetadataDatabaseStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId
  )
  {
    super(toolbox, clusterId);
  }

  /**
   * Always returns true once the database call has returned; connector failures reach the caller
   * as a StagedOperationException from the helper methods rather than as a false result.
   */
  @Override
  public boolean innerRun()
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());
    if (cluster.getMetadataStorage() instanceof MySqlMetadataStorage) {
      maybeCreateMySqlDatabase(cluster);
    } else if (cluster.getMetadataStorage() instanceof PostgreSqlMetadataStorage) {
      maybeCreatePostgreSqlDatabase(cluster);
    }
    return true;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 5;
  }

  @Override
  public Integer getMaxConsecutiveExceptions()
  {
    return 3;
  }

  @JsonProperty
  @Override
  public String getDescription()
  {
    return "Checking metadata storage exists and is reachable";
  }

  /**
   * Returns null when the cluster or its custom properties are null, when the common properties
   * have no connectURI, or when that URI fails to parse, so callers fall back to the storage
   * object's fields; only a parsed URI replaces host, port, database and query.
   */
  private static JdbcURIParser maybeGetConnectUriFromOverride(Cluster cluster)
  {
    if (cluster != null && cluster.getCustomDruidProperties() != null) {
      Map<String, String> commonProps =
          PropertiesHelper.convertPropertiesFileToMap(
              cluster.getCustomDruidProperties().get(ServiceType.COMMON.getCustomDruidPropertiesKey())
          );
      String connectURI = commonProps.get("druid.metadata.storage.connector.connectURI");
      if (connectURI == null) {
        return null;
      }

      try {
        JdbcURIParser uriParser = JdbcURIParser.parse(connectURI);
        return uriParser;
      }
      catch (URISyntaxException e) {
        return null;
      }
    }
    return null;
  }

  /**
   * A TLS CA certificate is turned into a truststore file. A client keystore is built only when a
   * CA certificate is also set and both the client certificate and key are non-empty. Both files
   * use the same fixed store password that is passed to TLSUtils and repeated in the URL
   * parameters.
   */
  private static void maybeCreateMySqlDatabase(Cluster cluster)
  {
    MySqlMetadataStorage metaStore = (MySqlMetadataStorage) cluster.getMetadataStorage();

    Path tempCertPath = null;
    Path tempClientPath = null;
    if (!Strings.isNullOrEmpty(metaStore.getTlsCert())) {
      try {
        tempCertPath = Files.createTempFile(null, null);

        byte[] truststore = TLSUtils.generateClientTruststore(
            cluster.getMetadataStorage().getTlsCert(),
            "metadata-store-ca-",
            "implymanager"
        );
        Files.write(tempCertPath, truststore);
      }
      catch (Exception e) {
        // A failure can happen after the temp file exists but before it is written, so the file is
        // removed before the exception is thrown.
        if (tempCertPath != null) {
          FileUtils.deleteQuietly(tempCertPath.toFile());
        }
        throw new RuntimeException("Failed to create temporary truststore for metadata store certificate", e);
      }

      if (!Strings.isNullOrEmpty(metaStore.getClientCert()) && !Strings.isNullOrEmpty(metaStore.getClientKey())) {
        try {
          tempClientPath = Files.createTempFile(null, null);

          byte[] keystore = TLSUtils.generateClientKeystore(
              metaStore.getClientCert(),
              metaStore.getClientKey(),
              "metadata-store-client-",
              "implymanager"
          );
          Files.write(tempClientPath, keystore);
        }
        catch (Exception e) {
          if (tempClientPath != null) {
            FileUtils.deleteQuietly(tempClientPath.toFile());
          }
          // The truststore was already written by this point, so it is cleaned up here too;
          // otherwise it would outlive the failed run.
          FileUtils.deleteQuietly(tempCertPath.toFile());
          throw new RuntimeException("Failed to create temporary keystore for metadata store client certificate and key", e);
        }
      }
    }

    final JdbcURIParser jdbcURI = maybeGetConnectUriFromOverride(cluster);
    String connectionParams = jdbcURI != null ? jdbcURI.getQuery() : metaStore.getConnectionParameters();
    if (tempCertPath != null) {
      final String tlsParams = String.format(
          "trustCertificateKeyStoreUrl=file://%s&trustCertificateKeyStorePassword=%s",
          tempCertPath,
          "implymanager"
      );
      connectionParams = connectionParams == null ? tlsParams : connectionParams.concat("&" + tlsParams);
    }
    if (tempClientPath != null) {
      final String clientCertParams = String.format(
          "clientCertificateKeyStoreUrl=file://%s&clientCertificateKeyStorePassword=%s",
          tempClientPath,
          "implymanager"
      );
      connectionParams = connectionParams == null ? clientCertParams : connectionParams.concat("&" + clientCertParams);
    }

    // Port 3306 is used only when there is no override and the storage object has no port. The
    // override path "/druid" is stripped to "druid" for the database name. User and password
    // always come from the storage object.
    try {
      MySQLStorageConnector.createDatabaseIfNotExists(
          jdbcURI != null ? jdbcURI.getProtocol() : "",
          jdbcURI != null ? jdbcURI.getHost() : metaStore.getHost(),
          jdbcURI != null ? jdbcURI.getPort() : metaStore.getPort() != null ? metaStore.getPort() : 3306,
          jdbcURI != null ? StringUtils.stripLeadingAndTrailingChars('/', jdbcURI.getPath()) : metaStore.getSchema(),
          metaStore.getUser(),
          metaStore.getPassword(),
          connectionParams
      );
    }
    catch (Exception e) {
      // Only the root cause message is kept, prefixed with "MySQL: ", so the wrapped chain is not
      // carried into the stage error.
      throw new StagedOperationException(
          String.format("MySQL: %s", ExceptionUtils.getRootCauseMessage(e))
      );
    }
    finally {
      // Runs on success and on failure, so the key material lives on disk only for the duration of
      // the connector call.
      if (tempCertPath != null) {
        FileUtils.deleteQuietly(tempCertPath.toFile());
      }
      if (tempClientPath != null) {
        FileUtils.deleteQuietly(tempClientPath.toFile());
      }
    }
  }

  /**
   * Unlike the MySQL path, the CA certificate is written as raw UTF-8 text rather than converted
   * into a keystore. The client key is converted by TLSUtils into DER bytes in a file with the
   * .pk8 suffix, and the client certificate is written as text.
   */
  private static void maybeCreatePostgreSqlDatabase(Cluster cluster)
  {
    PostgreSqlMetadataStorage metaStore = (PostgreSqlMetadataStorage) cluster.getMetadataStorage();

    Path tempCertPath = null;
    Path tempClientCertPath = null;
    Path tempClientKeyPath = null;
    if (!Strings.isNullOrEmpty(metaStore.getTlsCert())) {
      try {
        tempCertPath = Files.createTempFile(null, null);
        Files.write(tempCertPath, metaStore.getTlsCert().getBytes(StandardCharsets.UTF_8));
      }
      catch (Exception e) {
        // The temp file may already exist when the write fails, so it is removed before
        // rethrowing.
        if (tempCertPath != null) {
          FileUtils.deleteQuietly(tempCertPath.toFile());
        }
        throw new RuntimeException("Failed to create temporary metadata store certificate", e);
      }

      if (!Strings.isNullOrEmpty(metaStore.getClientCert()) && !Strings.isNullOrEmpty(metaStore.getClientKey())) {
        try {
          tempClientCertPath = Files.createTempFile(null, null);
          tempClientKeyPath = Files.createTempFile(null, ".pk8");
          Files.write(tempClientCertPath, metaStore.getClientCert().getBytes(StandardCharsets.UTF_8));
          byte[] clientKeyPk8 = TLSUtils.generateClientDERFromPEM(cluster.getMetadataStorage().getClientKey());
          Files.write(tempClientKeyPath, clientKeyPk8);
        }
        catch (Exception e) {
          if (tempClientCertPath != null) {
            FileUtils.deleteQuietly(tempClientCertPath.toFile());
          }
          if (tempClientKeyPath != null) {
            FileUtils.deleteQuietly(tempClientKeyPath.toFile());
          }
          // The CA file was already written in the enclosing branch, so it must be removed here as
          // well as the partial client files.
          FileUtils.deleteQuietly(tempCertPath.toFile());
          throw new RuntimeException("Failed to create temporary metadata store client certificate and key", e);
        }
      }
    }

    final JdbcURIParser jdbcURI = maybeGetConnectUriFromOverride(cluster);
    String connectionParams = jdbcURI != null ? jdbcURI.getQuery() : metaStore.getConnectionParameters();
    if (tempCertPath != null) {
      final String tlsParams = String.format("sslrootcert=%s", tempCertPath);
      connectionParams = connectionParams == null ? tlsParams : connectionParams.concat("&" + tlsParams);
    }
    // Both client paths are set together or not at all, so sslcert and sslkey are always added as
    // a pair.
    if (tempClientCertPath != null && tempClientKeyPath != null) {
      final String clientTlsParams = String.format(
          "sslcert=%s&sslkey=%s",
          tempClientCertPath,
          tempClientKeyPath
      );
      connectionParams = connectionParams == null ? clientTlsParams : connectionParams.concat("&" + clientTlsParams);
    }

    try {
      // Port 5432 is the fallback only when there is no parsed override and no stored port; the
      // database name again comes from the override's path with slashes stripped.
      PostgreSQLStorageConnector.createDatabaseIfNotExists(
          jdbcURI != null ? jdbcURI.getHost() : metaStore.getHost(),
          jdbcURI != null ? jdbcURI.getPort() : metaStore.getPort() != null ? metaStore.getPort() : 5432,
          jdbcURI != null ? StringUtils.stripLeadingAndTrailingChars('/', jdbcURI.getPath()) : metaStore.getSchema(),
          metaStore.getUser(),
          metaStore.getPassword(),
          connectionParams
      );
    }
    catch (Exception e) {
      // Wraps any connector failure with a "PostgreSQL: " prefix and the root cause message,
      // matching the MySQL path.
      throw new StagedOperationException(
          String.format("PostgreSQL: %s", ExceptionUtils.getRootCauseMessage(e))
      );
    }
    finally {
      // Deletes every temporary CA, client certificate and key file whether or not the connector
      // call succeeded.
      if (tempCertPath != null) {
        FileUtils.deleteQuietly(tempCertPath.toFile());
      }
      if (tempClientCertPath != null) {
        FileUtils.deleteQuietly(tempClientCertPath.toFile());
      }
      if (tempClientKeyPath != null) {
        FileUtils.deleteQuietly(tempClientKeyPath.toFile());
      }
    }
  }
}
