/*
 * A MySQL metadata storage variant for Azure that keeps its own subtype when copies are made and
 * reports its own JDBC prefix. Jackson fills it from eight JSON connection properties and injects
 * the ConfigServerConfig from its injectable values, not from the JSON. The SuperBuilder gives
 * another way to construct it.
 */
package io.imply.cloud.model.metadatastorage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.config.ConfigServerConfig;

import lombok.experimental.SuperBuilder;

@SuperBuilder(toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class AzureMySqlMetadataStorage extends MySqlMetadataStorage
{
  @JsonCreator
  public AzureMySqlMetadataStorage(@JsonProperty("host") String host,
      @JsonProperty("port") Integer port,
      @JsonProperty("schema") String schema,
      @JsonProperty("user") String user,
      @JsonProperty("password") String password,
      @JsonProperty("tlsCert") String tlsCert,
      @JsonProperty("clientCert") String clientCert,
      @JsonProperty("clientKey") String clientKey,
      @JacksonInject ConfigServerConfig configServerConfig)
  {
    // All values pass unchanged to the parent, which holds them.
    super(host, port, schema, user, password, tlsCert, clientCert, clientKey, configServerConfig);
  }

  @Override
  protected MetadataStorage newInstance(
      String host,
      Integer port,
      String schema,
      String user,
      String password,
      String tlsCert,
      String clientCert,
      String clientKey)
  {
    // The new copy takes this instance's configServerConfig, since only connection settings arrive
    // as arguments.
    return new AzureMySqlMetadataStorage(
        host,
        port,
        schema,
        user,
        password,
        tlsCert,
        clientCert,
        clientKey,
        configServerConfig
    );
  }

  @Override
  public String getJdbcPrefix()
  {
    // This prefix is the only behaviour that sets this class apart from the Aurora variant.
    return "mariadb:replication";
  }
}
