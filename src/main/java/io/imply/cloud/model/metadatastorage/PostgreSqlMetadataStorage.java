/*
 * Describes a PostgreSQL metadata store connection and builds its JDBC query string. Instances
 * come from JSON with the server config injected, and the base class handles fields, URI assembly
 * and copying through newInstance. The SSL mode is taken from the config unchanged, defaulting to
 * verify-ca.
 */
package io.imply.cloud.model.metadatastorage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.config.ConfigServerConfig;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class PostgreSqlMetadataStorage extends SqlMetadataStorage
{
  /**
   * Injected and may be null; a null config or a null mode both lead to sslmode=verify-ca.
   */
  private final ConfigServerConfig configServerConfig;

  @JsonCreator
  public PostgreSqlMetadataStorage(
      @JsonProperty("host") String host,
      @JsonProperty("port") Integer port,
      @JsonProperty("schema") String schema,
      @JsonProperty("user") String user,
      @JsonProperty("password") String password,
      @JsonProperty("tlsCert") String tlsCert,
      @JsonProperty("clientCert") String clientCert,
      @JsonProperty("clientKey") String clientKey,
      @JacksonInject ConfigServerConfig configServerConfig
  )
  {
    super(host, port, schema, user, password, tlsCert, clientCert, clientKey);
    this.configServerConfig = configServerConfig;
  }

  /**
   * Keeps the injected config on every copy made by the base class.
   */
  @Override
  protected MetadataStorage newInstance(
      String host,
      Integer port,
      String schema,
      String user,
      String password,
      String tlsCert,
      String clientCert,
      String clientKey
  )
  {
    return new PostgreSqlMetadataStorage(host, port, schema, user, password, tlsCert, clientCert, clientKey, configServerConfig);
  }

  @Override
  public String getMetadataType()
  {
    return "postgresql";
  }

  @Override
  public String getConnectionParameters()
  {
    // Returns null rather than an empty string, so getConnectURI appends no question mark at all.
    if (Strings.isNullOrEmpty(getTlsCert())) {
      return null;
    }
    String clientCertParams = "";
    // Both client fields must be non-empty; the cert and key are then read from fixed paths, with
    // the key in .pk8 form.
    if (!Strings.isNullOrEmpty(getClientCert()) && !Strings.isNullOrEmpty(getClientKey())) {
      clientCertParams = String.format(
          "&sslcert=%s/%s&sslkey=%s/%s",
          "/opt/imply/conf",
          "druid/_common/metadata-store-client-cert.pem",
          "/opt/imply/conf",
          "druid/_common/metadata-store-client-key.pk8"
      );
    }
    // With no config and no client cert this gives
    // sslmode=verify-ca&sslrootcert=/opt/imply/conf/druid/_common/metadata-store.pem.
    return String.format(
        "sslmode=%s&sslrootcert=%s/%s%s",
        configServerConfig != null && configServerConfig.getMetadataStoreSslMode() != null ?
        configServerConfig.getMetadataStoreSslMode() : "verify-ca",
        "/opt/imply/conf",
        "druid/_common/metadata-store.pem",
        clientCertParams
    );
  }
}
