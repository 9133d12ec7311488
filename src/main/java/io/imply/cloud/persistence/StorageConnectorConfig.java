/*
 * Connection settings for the storage database, bound from JSON, with the password resolved
 * through a PasswordProvider and a keystore password masked from the URI in toString.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * Configuration for connecting to the storage database.
 */
@EqualsAndHashCode
public class StorageConnectorConfig
{
  @Getter
  @JsonProperty
  private String connectURI;

  @Getter
  @JsonProperty
  private String user = "imply_onprem";

  /**
   * The provider object is left out of equality, but getPassword is included, so two configs
   * compare by their resolved password values.
   */
  @EqualsAndHashCode.Exclude
  @JsonProperty("password")
  private PasswordProvider passwordProvider;

  @EqualsAndHashCode.Include
  public String getPassword()
  {
    return passwordProvider == null ? null : passwordProvider.getPassword();
  }

  @Getter
  @JsonProperty
  private boolean skipCreateDbCheck;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("connectURI", sanitizedConnectURI(getConnectURI()))
        .append("user", user)
        .append("passwordProvider", passwordProvider)
        .append("skipCreateDbCheck", skipCreateDbCheck)
        .toString();
  }

  private String sanitizedConnectURI(String str)
  {
    if (str == null) {
      return null;
    }
    // Masks the value after a trustCertificateKeyStorePassword= parameter that follows ? or &, up
    // to the next &, # or whitespace; for example "?a=1&trustCertificateKeyStorePassword=xyz&b=2"
    // keeps a and b and masks only xyz.
    return str.replaceAll(
        "(?<=[?&]trustCertificateKeyStorePassword=)[^&#\\s]*",
        "************************"
    );
  }
}
