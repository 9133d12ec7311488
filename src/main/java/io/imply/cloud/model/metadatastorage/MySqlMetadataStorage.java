/*
 * Describes a connection to a MySQL-style metadata store and builds the JDBC query string for it.
 * Jackson creates instances from JSON and injects the server config. The base class holds the
 * connection fields, assembles the URI and does the merge logic, calling newInstance whenever it
 * needs a copy. getConnectionParameters picks plain or TLS parameters depending on whether a TLS
 * cert is set. In the TLS case it also reads the SSL mode from the injected config.
 */
package io.imply.cloud.model.metadatastorage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.config.ConfigServerConfig;

import java.util.Optional;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public class MySqlMetadataStorage extends SqlMetadataStorage
{
  /**
   * Injected rather than read from JSON and may be null, in which case the TLS parameters fall
   * back to VERIFY_CA.
   */
  protected final ConfigServerConfig configServerConfig;

  @JsonCreator
  public MySqlMetadataStorage(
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
   * Passes configServerConfig along so copies made by merge, mergeDiff and the masking methods
   * keep the same SSL mode source.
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
    return new MySqlMetadataStorage(host, port, schema, user, password, tlsCert, clientCert, clientKey, configServerConfig);
  }

  @Override
  public String getMetadataType()
  {
    return "mysql";
  }

  /**
   * Map the mysql sslMode values to the relevant JDBC parameters.
   */
  private String getMariaDBSslModeParams(String mySqlSslMode)
  {
    // The switch is case-sensitive, so only these exact upper-case names map to flags and anything
    // else yields an empty string. For example, VERIFY_CA checks the server certificate but skips
    // hostname verification, while DISABLED and PREFERRED both turn SSL off.
    switch (mySqlSslMode) {
      case "DISABLED":
      case "PREFERRED":
        return "useSSL=false";
      case "REQUIRED":
        return "useSSL=true&trustServerCertificate=true&disableSslHostnameVerification=true";
      case "VERIFY_CA":
        return "useSSL=true&trustServerCertificate=false&disableSslHostnameVerification=true";
      case "VERIFY_IDENTITY":
        return "useSSL=true&trustServerCertificate=false&disableSslHostnameVerification=false";
      default:
        return "";
    }
  }

  @Override
  public String getConnectionParameters()
  {
    // Without a TLS cert, only the reconnect and key-retrieval flags are sent and any client cert
    // or key is ignored.
    if (Strings.isNullOrEmpty(getTlsCert())) {
      return "autoReconnect=true&allowPublicKeyRetrieval=true";
    }
    String clientCertParams = "";
    // Keystore parameters are added only when both cert and key are non-empty; their leading
    // ampersand lets them be appended straight onto the end of the string.
    if (!Strings.isNullOrEmpty(getClientCert()) && !Strings.isNullOrEmpty(getClientKey())) {
      clientCertParams = String.format(
          "&clientCertificateKeyStoreUrl=file://%s/%s&clientCertificateKeyStorePassword=%s",
          "/opt/imply/conf",
          "druid/_common/metadata-keystore.jks",
          "<keystore-password>"
      );
    }
    // The Optional chain covers both a null config and a null mode from it, so sslMode is never
    // null when it reaches the switch.
    String sslMode = Optional.ofNullable(configServerConfig)
                                         .map(ConfigServerConfig::getMetadataStoreSslMode)
                                         .orElse("VERIFY_CA");
    return String.format(
        "autoReconnect=true&allowPublicKeyRetrieval=true&sslMode=%s&requireSSL=true&%s"
        + "&verifyServerCertificate=true&trustCertificateKeyStoreUrl=file://%s/%s"
        + "&trustCertificateKeyStorePassword=%s%s",
        sslMode,
        getMariaDBSslModeParams(sslMode),
        "/opt/imply/conf",
        "druid/_common/metadata-truststore.jks",
        "<keystore-password>",
        clientCertParams
    );
  }
}
