/*
 * Holds one cluster's TLS certificates and keys plus generated secrets in final fields, as a JSON
 * value read through the protected creator and written through the getters. The nested Builder
 * copies another configuration's non-null fields, can fill every missing certificate, key and
 * secret with withMissingKeysGenerated, and then builds a new instance. mergeDiff,
 * filterNonNullFields, stripInternalFields and withoutNonUpdatableFields each return a new
 * instance in which chosen fields are nulled, and NON_NULL inclusion leaves those nulls out of the
 * JSON. Byte arrays are compared and hashed by content, and toString masks every value.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import io.imply.cloud.Constants;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.tls.CertAndKeyHolder;
import io.imply.cloud.tls.TLSUtils;
import io.imply.cloud.util.SecurityUtil;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * NON_NULL inclusion means a partial instance, such as a diff from mergeDiff, serializes only the
 * fields it actually sets.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class SecurityConfiguration implements Mergeable<SecurityConfiguration>
{
  /**
   * Certificate and key contents as raw bytes; the constructor and the withX builder setters keep
   * the caller's arrays by reference, and only withSecurityConfiguration copies them.
   */
  private final byte[] rootCertificate;
  private final byte[] intermediatePrivateKey;
  private final byte[] intermediatePublicKey;
  private final byte[] intermediateCertificate;
  /**
   * Optional chain of certificates above the intermediate one; isComplete does not require it, and
   * equals treats null and an empty list as different.
   */
  private final List<byte[]> parentIntermediateCertificates;
  private final String keyStorePassword;
  private final String hmacSecret;
  private final String initialDruidAdminPassword;
  private final String dataVolumeEncryptionKey;
  private final String logviewSecret;

  /**
   * No null checks are made, so any subset of fields may be absent; the copy-producing methods
   * below also build their results through this constructor.
   */
  @JsonCreator
  protected SecurityConfiguration(
      @JsonProperty("rootCertificate") byte[] rootCertificate,
      @JsonProperty("intermediatePrivateKey") byte[] intermediatePrivateKey,
      @JsonProperty("intermediatePublicKey") byte[] intermediatePublicKey,
      @JsonProperty("intermediateCertificate") byte[] intermediateCertificate,
      @JsonProperty("parentIntermediateCertificates") List<byte[]> parentIntermediateCertificates,
      @JsonProperty("keyStorePassword") String keyStorePassword,
      @JsonProperty("hmacSecret") String hmacSecret,
      @JsonProperty("initialDruidAdminPassword") String initialDruidAdminPassword,
      @JsonProperty("dataVolumeEncryptionKey") String dataVolumeEncryptionKey,
      @JsonProperty("logviewSecret") String logviewSecret
  )
  {
    this.rootCertificate = rootCertificate;
    this.intermediatePrivateKey = intermediatePrivateKey;
    this.intermediatePublicKey = intermediatePublicKey;
    this.intermediateCertificate = intermediateCertificate;
    this.parentIntermediateCertificates = parentIntermediateCertificates;
    this.keyStorePassword = keyStorePassword;
    this.hmacSecret = hmacSecret;
    this.initialDruidAdminPassword = initialDruidAdminPassword;
    this.dataVolumeEncryptionKey = dataVolumeEncryptionKey;
    this.logviewSecret = logviewSecret;
  }

  @JsonProperty
  public byte[] getRootCertificate()
  {
    return rootCertificate;
  }

  @JsonProperty
  public byte[] getIntermediatePrivateKey()
  {
    return intermediatePrivateKey;
  }

  @JsonProperty
  public byte[] getIntermediatePublicKey()
  {
    return intermediatePublicKey;
  }

  @JsonProperty
  public byte[] getIntermediateCertificate()
  {
    return intermediateCertificate;
  }

  @JsonProperty
  public List<byte[]> getParentIntermediateCertificates()
  {
    return parentIntermediateCertificates;
  }

  @JsonProperty
  public String getKeyStorePassword()
  {
    return keyStorePassword;
  }

  @JsonProperty
  public String getHmacSecret()
  {
    return hmacSecret;
  }

  @JsonProperty
  public String getInitialDruidAdminPassword()
  {
    return initialDruidAdminPassword;
  }

  @JsonProperty
  public String getDataVolumeEncryptionKey()
  {
    return dataVolumeEncryptionKey;
  }

  @JsonProperty
  public String getLogviewSecret()
  {
    return logviewSecret;
  }

  /**
   * Fixed user name reported with the generated password; it has no backing field and the creator
   * takes no matching argument.
   */
  @JsonProperty
  public String getInitialDruidAdminUsername()
  {
    return "admin";
  }

  /**
   * Produces the part of this configuration that differs from the base: a field is kept only when
   * it is set here and not equal by content to the base's value, otherwise it becomes null.
   */
  @Override
  public SecurityConfiguration mergeDiff(SecurityConfiguration baseConfiguration)
  {
    // A null base returns this same instance, not a copy, so every set field counts as changed.
    if (baseConfiguration == null) {
      return this;
    }

    // Example: if both sides hold arrays with equal bytes the result is null; if the base has
    // other bytes or none, this array is kept as the same reference.
    byte[] rootCertificate =
        this.rootCertificate == null ? null : Arrays.equals(this.rootCertificate, baseConfiguration.rootCertificate) ? null : this.rootCertificate;
    byte[] intermediatePrivateKey = this.intermediatePrivateKey == null
        ? null
        : Arrays.equals(this.intermediatePrivateKey, baseConfiguration.intermediatePrivateKey)
            ? null
            : this.intermediatePrivateKey;
    byte[] intermediatePublicKey = this.intermediatePublicKey == null
        ? null
        : Arrays.equals(this.intermediatePublicKey, baseConfiguration.intermediatePublicKey)
            ? null
            : this.intermediatePublicKey;
    byte[] intermediateCertificate = this.intermediateCertificate == null
        ? null
        : Arrays.equals(this.intermediateCertificate, baseConfiguration.intermediateCertificate)
            ? null
            : this.intermediateCertificate;
    // The list is compared element by element with byteArrayListsEqual, so a list of equal length
    // whose arrays match byte for byte counts as unchanged.
    List<byte[]> parentIntermediateCertificates = this.parentIntermediateCertificates == null
        ? null
        : byteArrayListsEqual(this.parentIntermediateCertificates, baseConfiguration.parentIntermediateCertificates)
            ? null
            : this.parentIntermediateCertificates;

    // String.equals returns false for a null argument, so a secret set here but absent in the base
    // is always kept.
    String keyStorePassword =
        this.keyStorePassword == null ? null : this.keyStorePassword.equals(baseConfiguration.keyStorePassword) ? null : this.keyStorePassword;
    String hmacSecret =
        this.hmacSecret == null ? null : this.hmacSecret.equals(baseConfiguration.hmacSecret) ? null : this.hmacSecret;
    String initialDruidAdminPassword = this.initialDruidAdminPassword == null
        ? null
        : this.initialDruidAdminPassword.equals(baseConfiguration.initialDruidAdminPassword)
            ? null
            : this.initialDruidAdminPassword;
    String dataVolumeEncryptionKey = this.dataVolumeEncryptionKey == null
        ? null
        : this.dataVolumeEncryptionKey.equals(baseConfiguration.dataVolumeEncryptionKey)
            ? null
            : this.dataVolumeEncryptionKey;
    String logviewSecret =
        this.logviewSecret == null ? null : this.logviewSecret.equals(baseConfiguration.logviewSecret) ? null : this.logviewSecret;

    return new SecurityConfiguration(
        rootCertificate,
        intermediatePrivateKey,
        intermediatePublicKey,
        intermediateCertificate,
        parentIntermediateCertificates,
        keyStorePassword,
        hmacSecret,
        initialDruidAdminPassword,
        dataVolumeEncryptionKey,
        logviewSecret
    );
  }

  /**
   * Keeps this instance's value for each field that is non-null in the filter and nulls the rest,
   * so only the filter's shape matters, not its values.
   */
  public SecurityConfiguration filterNonNullFields(SecurityConfiguration filter)
  {
    // Without a filter nothing is selected, so every field comes back null.
    if (filter == null) {
      //noinspection ConstantConditions
      return new SecurityConfiguration(null, null, null, null, null, null, null, null, null, null);
    }

    // Example: a filter with only hmacSecret set yields a copy holding just this hmacSecret; a
    // null value here stays null even when the filter field is set.
    byte[] rootCertificate = filter.rootCertificate == null ? null : this.rootCertificate;
    byte[] intermediatePrivateKey = filter.intermediatePrivateKey == null ? null : this.intermediatePrivateKey;
    byte[] intermediatePublicKey = filter.intermediatePublicKey == null ? null : this.intermediatePublicKey;
    byte[] intermediateCertificate = filter.intermediateCertificate == null ? null : this.intermediateCertificate;
    List<byte[]> parentIntermediateCertificates =
        filter.parentIntermediateCertificates == null ? null : this.parentIntermediateCertificates;
    String keyStorePassword = filter.keyStorePassword == null ? null : this.keyStorePassword;
    String hmacSecret = filter.hmacSecret == null ? null : this.hmacSecret;
    String initialDruidAdminPassword =
        filter.initialDruidAdminPassword == null ? null : this.initialDruidAdminPassword;
    String dataVolumeEncryptionKey =
        filter.dataVolumeEncryptionKey == null ? null : this.dataVolumeEncryptionKey;
    String logviewSecret = filter.logviewSecret == null ? null : this.logviewSecret;

    return new SecurityConfiguration(
        rootCertificate,
        intermediatePrivateKey,
        intermediatePublicKey,
        intermediateCertificate,
        parentIntermediateCertificates,
        keyStorePassword,
        hmacSecret,
        initialDruidAdminPassword,
        dataVolumeEncryptionKey,
        logviewSecret
    );
  }

  /**
   * Keeps rootCertificate, hmacSecret, initialDruidAdminPassword and logviewSecret, and nulls the
   * intermediate key pair, intermediate and parent certificates, keystore password and data volume
   * encryption key.
   */
  public SecurityConfiguration stripInternalFields()
  {
    return new SecurityConfiguration(
        rootCertificate,
        null,
        null,
        null,
        null,
        null,
        hmacSecret,
        initialDruidAdminPassword,
        null,
        logviewSecret
    );
  }

  /**
   * Returns an instance with every field null, whatever this instance holds.
   */
  public SecurityConfiguration withoutNonUpdatableFields()
  {
    return new SecurityConfiguration(null, null, null, null, null, null, null, null,  null, null);
  }

  public void validate(List<ImplyConstraintViolation> results)
  {
    // Nothing to validate.
  }

  @Override
  public boolean isEmpty()
  {
    // True only when all ten fields are null; an empty parent certificate list still counts as
    // set.
    return rootCertificate == null
           && intermediatePrivateKey == null
           && intermediatePublicKey == null
           && intermediateCertificate == null
           && parentIntermediateCertificates == null
           && keyStorePassword == null
           && hmacSecret == null
           && initialDruidAdminPassword == null
           && dataVolumeEncryptionKey == null
           && logviewSecret == null;
  }

  public boolean isComplete()
  {
    // Requires all nine fields other than the parent list, the same set whose absence
    // withMissingKeysGenerated fills.
    return rootCertificate != null
           && intermediatePrivateKey != null
           && intermediatePublicKey != null
           && intermediateCertificate != null
           // parentIntermediateCertificates are optional
           && keyStorePassword != null
           && hmacSecret != null
           && initialDruidAdminPassword != null
           && dataVolumeEncryptionKey != null
           && logviewSecret != null;
  }

  @Override
  public String toString()
  {
    // Every field prints as the same fixed mask whether it is set or null, so the output never
    // shows secret content or which fields are present.
    return new ToStringBuilder(this)
        .append("rootCertificate", "*****************")
        .append("intermediatePrivateKey", "*****************")
        .append("intermediatePublicKey", "*****************")
        .append("intermediateCertificate", "*****************")
        .append("parentIntermediateCertificates", "*****************")
        .append("keyStorePassword", "*****************")
        .append("hmacSecret", "*****************")
        .append("initialDruidAdminPassword", "*****************")
        .append("dataVolumeEncryptionKey", "*****************")
        .append("logviewSecret", "*****************")
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Comparing getClass rather than using instanceof makes an instance of a subclass never equal
    // to a plain SecurityConfiguration.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SecurityConfiguration that = (SecurityConfiguration) o;
    return Arrays.equals(rootCertificate, that.rootCertificate)
           && Arrays.equals(intermediatePrivateKey, that.intermediatePrivateKey)
           && Arrays.equals(intermediatePublicKey, that.intermediatePublicKey)
           && Arrays.equals(intermediateCertificate, that.intermediateCertificate)
           && byteArrayListsEqual(parentIntermediateCertificates, that.parentIntermediateCertificates)
           && Objects.equals(keyStorePassword, that.keyStorePassword)
           && Objects.equals(hmacSecret, that.hmacSecret)
           && Objects.equals(initialDruidAdminPassword, that.initialDruidAdminPassword)
           && Objects.equals(dataVolumeEncryptionKey, that.dataVolumeEncryptionKey)
           && Objects.equals(logviewSecret, that.logviewSecret);
  }

  @Override
  public int hashCode()
  {
    // Strings go through Objects.hash, while arrays are folded in with Arrays.hashCode so that
    // arrays with equal content, which equals treats as equal, hash the same.
    int result = Objects.hash(
        keyStorePassword,
        hmacSecret,
        initialDruidAdminPassword,
        dataVolumeEncryptionKey,
        logviewSecret
    );
    result = 31 * result + Arrays.hashCode(rootCertificate);
    result = 31 * result + Arrays.hashCode(intermediatePrivateKey);
    result = 31 * result + Arrays.hashCode(intermediatePublicKey);
    result = 31 * result + Arrays.hashCode(intermediateCertificate);
    // deepHashCode over the list's elements hashes each byte array by content, matching
    // byteArrayListsEqual; a null list adds 0 and an empty list adds 1.
    result = 31 * result + (parentIntermediateCertificates == null ? 0 : Arrays.deepHashCode(parentIntermediateCertificates.toArray()));
    return result;
  }

  /**
   * Two lists match when both are null, or when both are present, have the same size and hold
   * arrays with equal bytes at every index.
   */
  private boolean byteArrayListsEqual(final List<byte[]> first, final List<byte[]> second)
  {
    if(first == null && second == null) {
      return true;
    }
    if(first == null || second == null || first.size() != second.size()){
      return false;
    }
    boolean isEqual = true;
    // The loop visits every index and ANDs each result in, so one mismatch anywhere, for example
    // [a, b] against [a, c], makes the whole result false.
    for (int i = 0; i < first.size(); i++) {
      isEqual &= Arrays.equals(first.get(i), second.get(i));
    }
    return isEqual;
  }

  /**
   * Creates a fresh intermediate key pair and a certificate for it, signed with the signing key
   * and certificate from securityConfig.
   */
  private static CertAndKeyHolder generateIntermediateCertAndKeypair(String clusterId, SecurityConfig securityConfig)
  {
    // Validate the clusterId
    Preconditions.checkArgument(clusterId != null && !clusterId.isEmpty(), "clusterId cannot be empty");

    try {
      // The certificate's common name is the cluster id followed by ".imply", so cluster id "c1"
      // gives "c1.imply".
      return TLSUtils.generateIntermediateKeysAndCert(
          Constants.BASE_SUBJECT_INFO.withCommonName(String.format("%s.imply", clusterId)),
          securityConfig.getSigningPrivateKey(),
          securityConfig.getSigningCertificate(), 3072, 128
      );
    }
    catch (Exception e) {
      // Unchecked exceptions pass through unchanged and checked ones are wrapped in
      // RuntimeException, so callers never need to declare a checked exception.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns a raw Builder prefilled with copies of this instance's non-null fields, ready for
   * changes before build.
   */
  public Builder cloner()
  {
    return builder().withSecurityConfiguration(this);
  }

  public static Builder builder()
  {
    return new Builder();
  }

  /**
   * B is the concrete builder type, so that chained calls on a subclass builder keep returning
   * that subclass; T is the type build claims to return.
   */
  public static class Builder<B extends Builder<B, T>, T extends SecurityConfiguration>
  {
    protected byte[] rootCertificate;
    protected byte[] intermediatePrivateKey;
    protected byte[] intermediatePublicKey;
    protected byte[] intermediateCertificate;
    protected List<byte[]> parentIntermediateCertificates;
    protected String keyStorePassword;
    protected String hmacSecret;
    protected String initialDruidAdminPassword;
    protected String dataVolumeEncryptionKey;
    protected String logviewSecret;

    protected Builder()
    {
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Boilerplate code to help us clone a builder, i.e. create a new builder instance with all the values already
    // populated.
    @SuppressWarnings("unchecked") // We know this class is the one that's actually containing the returned object
    protected final B getBuilder()
    {
      // The unchecked cast holds as long as each subclass passes itself as B.
      return (B) this;
    }

    public B withSecurityConfiguration(SecurityConfiguration securityConfiguration)
    {
      return withSecurityConfiguration(securityConfiguration, false);
    }

    /**
     * Copies only the source's non-null fields, so a value already in the builder survives when
     * the source leaves that field null; a null source changes nothing.
     */
    public B withSecurityConfiguration(SecurityConfiguration securityConfiguration, boolean merge)
    {
      if (securityConfiguration == null) {
        return getBuilder();
      }

      // Arrays are cloned so that later changes to the source's arrays do not reach the builder or
      // what it builds.
      if (securityConfiguration.rootCertificate != null) {
        rootCertificate = securityConfiguration.rootCertificate.clone();
      }
      if (securityConfiguration.intermediatePrivateKey != null) {
        intermediatePrivateKey = securityConfiguration.intermediatePrivateKey.clone();
      }
      if (securityConfiguration.intermediatePublicKey != null) {
        intermediatePublicKey = securityConfiguration.intermediatePublicKey.clone();
      }
      if (securityConfiguration.intermediateCertificate != null) {
        intermediateCertificate = securityConfiguration.intermediateCertificate.clone();
      }
      if (securityConfiguration.parentIntermediateCertificates != null) {
        // Builds a new list of cloned arrays, so neither the source list nor its elements are
        // shared.
        parentIntermediateCertificates = securityConfiguration.parentIntermediateCertificates
            .stream()
            .map(byte[]::clone)
            .collect(Collectors.toList());
      }
      // Strings cannot be changed, so they are shared rather than copied.
      if (securityConfiguration.keyStorePassword != null) {
        keyStorePassword = securityConfiguration.keyStorePassword;
      }
      if (securityConfiguration.hmacSecret != null) {
        hmacSecret = securityConfiguration.hmacSecret;
      }
      if (securityConfiguration.initialDruidAdminPassword != null) {
        initialDruidAdminPassword = securityConfiguration.initialDruidAdminPassword;
      }
      if (securityConfiguration.dataVolumeEncryptionKey != null) {
        dataVolumeEncryptionKey = securityConfiguration.dataVolumeEncryptionKey;
      }
      if (securityConfiguration.logviewSecret != null) {
        logviewSecret = securityConfiguration.logviewSecret;
      }
      return getBuilder();
    }

    /**
     * Fills every certificate, key and secret that is still null, so calling it after
     * withSecurityConfiguration keeps all existing values and build then yields a complete
     * instance.
     */
    public B withMissingKeysGenerated(String clusterId, SecurityConfig securityConfig)
    {
      // If any one of the four TLS fields is missing, all four are replaced together, so the key
      // pair, its certificate and the root always come from one generation; the cluster id is
      // checked only on this path.
      if (rootCertificate == null
          || intermediatePrivateKey == null
          || intermediatePublicKey == null
          || intermediateCertificate == null) {

        // Generate intermediate key pair
        CertAndKeyHolder intermediateCertAndKeyHolder = generateIntermediateCertAndKeypair(clusterId, securityConfig);

        // Configure TLS
        rootCertificate = securityConfig.getRootCertificate();
        // The parent chain is also overwritten with the one from securityConfig, even when the
        // builder already held a list.
        parentIntermediateCertificates = securityConfig.getIntermediateCertificates();
        intermediatePrivateKey = intermediateCertAndKeyHolder.getPrivateKey();
        intermediatePublicKey = intermediateCertAndKeyHolder.getPublicKey();
        intermediateCertificate = intermediateCertAndKeyHolder.getCertificate();
      }

      // Each secret is filled on its own, so a configuration with only some secrets set keeps
      // those and gets new values for the rest.
      if (keyStorePassword == null) {
        keyStorePassword = SecurityUtil.generateSecret(32);
      }
      if (hmacSecret == null) {
        hmacSecret = SecurityUtil.generateSecret(32);
      }
      if (initialDruidAdminPassword == null) {
        initialDruidAdminPassword = SecurityUtil.generateSecret(16);
      }
      if (dataVolumeEncryptionKey == null) {
        dataVolumeEncryptionKey = SecurityUtil.generateSecret(1024);
      }
      if (logviewSecret == null) {
        logviewSecret = SecurityUtil.generateSecret(32);
      }
      return getBuilder();
    }

    /**
     * The setters store the given reference without copying and accept null, which clears the
     * field.
     */
    public B withRootCertificate(byte[] rootCertificate)
    {
      this.rootCertificate = rootCertificate;
      return getBuilder();
    }

    public B withIntermediatePrivateKey(byte[] intermediatePrivateKey)
    {
      this.intermediatePrivateKey = intermediatePrivateKey;
      return getBuilder();
    }

    public B withIntermediatePublicKey(byte[] intermediatePublicKey)
    {
      this.intermediatePublicKey = intermediatePublicKey;
      return getBuilder();
    }

    public B withIntermediateCertificate(byte[] intermediateCertificate)
    {
      this.intermediateCertificate = intermediateCertificate;
      return getBuilder();
    }

    public B withParentIntermediateCertificates(List<byte[]> parentIntermediateCertificates)
    {
      this.parentIntermediateCertificates = parentIntermediateCertificates;
      return getBuilder();
    }

    public B withKeyStorePassword(String keyStorePassword)
    {
      this.keyStorePassword = keyStorePassword;
      return getBuilder();
    }

    public B withHmacSecret(String hmacSecret)
    {
      this.hmacSecret = hmacSecret;
      return getBuilder();
    }

    public B withInitialDruidAdminPassword(String initialDruidAdminPassword)
    {
      this.initialDruidAdminPassword = initialDruidAdminPassword;
      return getBuilder();
    }

    public B withDataVolumeEncryptionKey(String dataVolumeEncryptionKey)
    {
      this.dataVolumeEncryptionKey = dataVolumeEncryptionKey;
      return getBuilder();
    }

    public B withLogviewSecret(String logviewSecret)
    {
      this.logviewSecret = logviewSecret;
      return getBuilder();
    }

    @SuppressWarnings("unchecked") // We know that this is actually the one creating the object
    public T build()
    {
      // Always creates a plain SecurityConfiguration, without validation, and casts it to T.
      return (T) new SecurityConfiguration(
          rootCertificate,
          intermediatePrivateKey,
          intermediatePublicKey,
          intermediateCertificate,
          parentIntermediateCertificates,
          keyStorePassword,
          hmacSecret,
          initialDruidAdminPassword,
          dataVolumeEncryptionKey,
          logviewSecret
      );
    }
  }
}
