/*
 * Holds the eight connection fields shared by SQL metadata stores and implements the
 * MetadataStorage operations over them. These cover building the JDBC URI, layering and diffing
 * partial configs, masking secrets, applying defaults and validating. Every derived value is built
 * through newInstance, which subclasses implement so the copy keeps their type and injected state.
 * A null field means unset throughout, and merge, mergeDiff, filterNonNullFields and isEmpty rely
 * on that.
 */
package io.imply.cloud.model.metadatastorage;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Strings;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@SuperBuilder(toBuilder = true)
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE,
                isGetterVisibility = JsonAutoDetect.Visibility.NONE,
                fieldVisibility = JsonAutoDetect.Visibility.NONE,
                setterVisibility = JsonAutoDetect.Visibility.NONE)
public abstract class SqlMetadataStorage implements MetadataStorage
{
  private final String host;
  private final Integer port;
  private final String schema;
  private final String user;
  private final String password;
  private final String tlsCert;
  private final String clientCert;
  private final String clientKey;

  /**
   * Each copying method relies on this returning the subclass's own type, since later calls
   * compare classes with getClass.
   */
  protected abstract MetadataStorage newInstance(
      String host,
      Integer port,
      String schema,
      String user,
      String password,
      String tlsCert,
      String clientCert,
      String clientKey
  );

  @JsonProperty
  @Override
  public String getHost()
  {
    return host;
  }

  @JsonProperty
  @Override
  public Integer getPort()
  {
    return port;
  }

  @JsonProperty
  @Override
  public String getSchema()
  {
    return schema;
  }

  @JsonProperty
  @Override
  public String getUser()
  {
    return user;
  }

  @JsonProperty
  @Override
  public String getPassword()
  {
    return password;
  }

  @JsonProperty
  @Override
  public String getTlsCert()
  {
    return tlsCert;
  }

  @JsonProperty
  @Override
  public String getClientCert()
  {
    return clientCert;
  }

  @JsonProperty
  @Override
  public String getClientKey()
  {
    return clientKey;
  }

  @Override
  public String getConnectURI()
  {
    return String.format(
        "jdbc:%s://%s:%s/%s%s",
        getJdbcPrefix(),
        host,
        port,
        schema,
        getConnectionParameters() != null ? "?" + getConnectionParameters() : ""
    );
  }

  /**
   * @return the portion of the metastore jdbc uri prior to "://".
   */
  public String getJdbcPrefix()
  {
    // Defaults to the metadata type, so the two stay equal unless a subclass overrides this.
    return getMetadataType();
  }

  /**
   * @return the type of metastore, e.g. "postgresql" or "mysql"
   */
  @Override
  public abstract String getMetadataType();

  /**
   * Function for obtaining any additional connection parameters required. Does not include the
   * leading '?'
   */
  public abstract String getConnectionParameters();


  @Override
  public MetadataStorage merge(MetadataStorage other)
  {
    // Layers other on top of this: non-null fields of other win and null ones keep this value. For
    // example, this {host a, port 1} merged with other {port 2} gives {host a, port 2}. A store of
    // a different class replaces this entirely.
    if (other == null) {
      return this;
    }

    if (!this.getClass().equals(other.getClass())) {
      return other;
    }

    SqlMetadataStorage mysqlOther = (SqlMetadataStorage) other;

    String host = mysqlOther.host != null ? mysqlOther.host : this.host;
    Integer port = mysqlOther.port != null ? mysqlOther.port : this.port;
    String schema = mysqlOther.schema != null ? mysqlOther.schema : this.schema;
    String user = mysqlOther.user != null ? mysqlOther.user : this.user;
    String password = mysqlOther.password != null ? mysqlOther.password : this.password;
    String tlsCert = mysqlOther.tlsCert != null ? mysqlOther.tlsCert : this.tlsCert;
    String clientCert = mysqlOther.clientCert != null ? mysqlOther.clientCert : this.clientCert;
    String clientKey = mysqlOther.clientKey != null ? mysqlOther.clientKey : this.clientKey;

    return newInstance(host, port, schema, user, password, tlsCert, clientCert, clientKey);
  }

  @Override
  public MetadataStorage mergeDiff(MetadataStorage other)
  {
    // Keeps only those fields of this that are set and differ from other; equal or unset fields
    // become null. For example, this {host a, port 1} against other {host a, port 2} gives {port
    // 1}. Merging that result onto other restores every non-null field of this.
    if (other == null || !this.getClass().equals(other.getClass())) {
      return this;
    }

    SqlMetadataStorage sqlOther = (SqlMetadataStorage) other;

    String host = this.host == null ? null : this.host.equals(sqlOther.host) ? null : this.host;
    Integer port = this.port == null ? null : this.port.equals(sqlOther.port) ? null : this.port;
    String schema = this.schema == null ? null : this.schema.equals(sqlOther.schema) ? null : this.schema;
    String user = this.user == null ? null : this.user.equals(sqlOther.user) ? null : this.user;
    String password = this.password == null ? null : this.password.equals(sqlOther.password) ? null : this.password;
    String tlsCert = this.tlsCert == null ? null : this.tlsCert.equals(sqlOther.tlsCert) ? null : this.tlsCert;
    String clientCert = this.clientCert == null ? null : this.clientCert.equals(sqlOther.clientCert) ? null : this.clientCert;
    String clientKey = this.clientKey == null ? null : this.clientKey.equals(sqlOther.clientKey) ? null : this.clientKey;

    return newInstance(host, port, schema, user, password, tlsCert, clientCert, clientKey);
  }

  @Override
  public DiffResult<MetadataStorage> diff(MetadataStorage other)
  {
    // Compares the two objects field by field through reflection and reports the differences.
    return new ReflectionDiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  @Override
  public MetadataStorage filterNonNullFields(MetadataStorage filter)
  {
    // Keeps a value of this only where the matching field of the filter is set. A null filter or a
    // filter of another class yields an all-null copy.
    if (filter == null || !this.getClass().equals(filter.getClass())) {
      return newInstance(null, null, null, null, null, null, null, null);
    }

    SqlMetadataStorage sqlFilter = (SqlMetadataStorage) filter;

    String host = sqlFilter.host == null ? null : this.host;
    Integer port = sqlFilter.port == null ? null : this.port;
    String schema = sqlFilter.schema == null ? null : this.schema;
    String user = sqlFilter.user == null ? null : this.user;
    String password = sqlFilter.password == null ? null : this.password;
    String tlsCert = sqlFilter.tlsCert == null ? null : this.tlsCert;
    String clientCert = sqlFilter.clientCert == null ? null : this.clientCert;
    String clientKey = sqlFilter.clientKey == null ? null : this.clientKey;

    return newInstance(host, port, schema, user, password, tlsCert, clientCert, clientKey);
  }

  @Override
  public MetadataStorage withDefaultsForUnset(boolean setCreationOnlyDefaults, InstanceTypeHelper instanceTypeHelper)
  {
    // Only schema gets a default, "druid"; the flag and helper arguments are not used.
    return newInstance(
        host,
        port,
        schema != null ? schema : "druid",
        user,
        password,
        tlsCert,
        clientCert,
        clientKey
    );
  }

  @Override
  public MetadataStorage withSensitiveFieldsMasked()
  {
    // Replaces only non-null secrets with "{secret}", so an unset password or key stays
    // distinguishable from a set one.
    return newInstance(host, port, schema, user, password != null ? "{secret}" : null, tlsCert, clientCert, clientKey != null ? "{secret}" : null);
  }

  @Override
  public MetadataStorage withSensitiveFieldPlaceholdersRemoved()
  {
    // Turns a masked value back into null so that a round-tripped masked object counts as unset
    // for these fields, and a later merge keeps the stored secret.
    return newInstance(host,
                       port,
                       schema,
                       user,
                       "{secret}".equals(password) ? null : password,
                       tlsCert,
                       clientCert,
                       "{secret}".equals(clientKey) ? null : clientKey);
  }

  @Override
  public MetadataStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    String password = this.password;
    String clientKey = this.clientKey;

    // The placeholder is restored from the defaults only when the user is the default user;
    // otherwise it stays "{secret}". defaultsConfig is dereferenced only once a placeholder is
    // found.
    if ("{secret}".equals(password)) {
      if (user != null && user.equals(defaultsConfig.getMetadataStorageUser())) {
        password = defaultsConfig.getMetadataStoragePassword();
      }
    }

    // Same rule for the key, keyed on the client cert matching the default client cert.
    if ("{secret}".equals(clientKey)) {
      if (clientCert != null && clientCert.equals(defaultsConfig.getMetadataStorageClientCert())) {
        clientKey = defaultsConfig.getMetadataStorageClientKey();
      }
    }

    return newInstance(host, port, schema, user, password, tlsCert, clientCert, clientKey);
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results, RefreshableConstants refreshableConstants)
  {
    // Appends errors to results instead of throwing, so one call reports every problem; password
    // is not checked.
    if (Strings.isNullOrEmpty(host)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.host", "[host] cannot be empty"));
    }

    if (port == null) {
      results.add(ImplyConstraintViolation.error("metadataStorage.port", "[port] cannot be null"));
    }

    if (Strings.isNullOrEmpty(schema)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.schema", "[schema] cannot be empty"));
    }

    if (Strings.isNullOrEmpty(user)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.user", "[user] cannot be empty"));
    }

    // tlsCert is required only when both client fields are set; a lone cert or key is flagged by
    // the two checks below instead.
    if (Strings.isNullOrEmpty(tlsCert) && !Strings.isNullOrEmpty(clientCert) && !Strings.isNullOrEmpty(clientKey)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.tlsCert", "[tlsCert] cannot be empty if [clientCert] and [clientKey] are provided"));
    }

    if (Strings.isNullOrEmpty(clientCert) && !Strings.isNullOrEmpty(clientKey)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.clientCert", "[clientCert] cannot be empty if [clientKey] is provided"));
    }

    if (Strings.isNullOrEmpty(clientKey) && !Strings.isNullOrEmpty(clientCert)) {
      results.add(ImplyConstraintViolation.error("metadataStorage.clientKey", "[clientKey] cannot be empty if [clientCert] is provided"));
    }
  }

  @Override
  public boolean isEmpty()
  {
    // Empty strings count as set here, so only eight nulls make the store empty.
    return host == null
        && port == null
        && schema == null
        && user == null
        && password == null
        && tlsCert == null
        && clientCert == null
        && clientKey == null;
  }

  @Override
  public String toString()
  {
    // The mask is printed even when the password or key is null.
    return new ToStringBuilder(this)
        .append("host", host)
        .append("port", port)
        .append("schema", schema)
        .append("user", user)
        .append("password", "*****************") // hide password in toString
        .append("tlsCert", tlsCert)
        .append("clientCert", clientCert)
        .append("clientKey", "*****************") // hide clientKey in toString
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Exact class equality means a mysql and a postgresql store with identical fields are never
    // equal.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SqlMetadataStorage that = (SqlMetadataStorage) o;
    return Objects.equals(host, that.host) &&
           Objects.equals(port, that.port) &&
           Objects.equals(schema, that.schema) &&
           Objects.equals(user, that.user) &&
           Objects.equals(password, that.password) &&
           Objects.equals(tlsCert, that.tlsCert) &&
           Objects.equals(clientCert, that.clientCert) &&
           Objects.equals(clientKey, that.clientKey);
  }

  @Override
  public int hashCode()
  {
    // Hashes the same eight fields that equals compares, keeping the two consistent.
    return Objects.hash(host, port, schema, user, password, tlsCert, clientCert, clientKey);
  }
}
