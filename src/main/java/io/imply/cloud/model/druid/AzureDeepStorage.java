/*
 * Holds Azure deep storage settings for a cluster and turns them into Druid runtime properties for
 * segments and indexing logs. Instances never change: merge, mergeDiff and filterNonNullFields
 * each build a new instance field by field, with null meaning unset, so a partial update can be
 * applied to a stored value or worked out from one. The masking methods swap the key and the token
 * for the "{secret}" placeholder on the way out, and drop or refill it on the way in. JSON
 * auto-detection is off, so only the @JsonProperty members are read or written, and getContainer
 * and getPrefix are worked out from the location on each call.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Azure Blob Storage location "azure://container/prefix" in a storage account. The account is
 * reached with its key, a shared access token, or the Azure credentials chain; the key and the
 * token are the sensitive fields, masked as "{secret}".
 */
@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class AzureDeepStorage implements DeepStorage
{
  /**
   * Group 1 is the container and group 2 the optional prefix, without trailing slashes.
   */
  private static final Pattern AZURE_LOCATION_PATTERN =
      Pattern.compile("^azure://([a-z0-9][a-z0-9-]{1,61}[a-z0-9])(?:/+(.+?))?/*$");

  /**
   * Storage account name; a blank value counts as unset for validate and isEmpty.
   */
  private final String account;
  /**
   * Account key, the first sensitive field; after masking it may hold the placeholder instead of a
   * real key.
   */
  private final String key;
  private final String azureLocation;
  /**
   * Boxed so that null means unset, which merge keeps and addAzureCredentials leaves out; an
   * explicit false still counts as set.
   */
  private final Boolean useAzureCredentialsChain;
  /**
   * Second sensitive field; withSensitiveFieldPlaceholdersReplaced never fills its placeholder.
   */
  private final String sharedAccessStorageToken;

  @JsonCreator
  public AzureDeepStorage(
      @JsonProperty("account") String account,
      @JsonProperty("key") String key,
      @JsonProperty("azureLocation") String azureLocation,
      @JsonProperty("useAzureCredentialsChain") Boolean useAzureCredentialsChain,
      @JsonProperty("sharedAccessStorageToken") String sharedAccessStorageToken
  )
  {
    this.account = account;
    this.key = key;
    this.azureLocation = azureLocation;
    this.useAzureCredentialsChain = useAzureCredentialsChain;
    this.sharedAccessStorageToken = sharedAccessStorageToken;
  }

  @JsonProperty
  public String getAccount()
  {
    return account;
  }

  @JsonProperty
  public String getKey()
  {
    return key;
  }

  @JsonProperty
  public String getAzureLocation()
  {
    return azureLocation;
  }

  @JsonProperty("useAzureCredentialsChain")
  public Boolean getUseAzureCredentialsChain()
  {
    return useAzureCredentialsChain;
  }

  @JsonProperty
  public String getSharedAccessStorageToken()
  {
    return sharedAccessStorageToken;
  }

  /**
   * Group 1 of the location pattern, or null when the location does not match.
   */
  public String getContainer()
  {
    final Matcher matcher = AZURE_LOCATION_PATTERN.matcher(azureLocation);
    return matcher.matches() ? matcher.group(1) : null;
  }

  public String getPrefix()
  {
    final Matcher matcher = AZURE_LOCATION_PATTERN.matcher(azureLocation);
    return matcher.matches() ? matcher.group(2) : null;
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results)
  {
    // Both checks run, so one call can add two errors. Entries already in results are kept, and
    // the key, token and credentials-chain flag are not checked.
    if (StringUtils.isBlank(account)) {
      results.add(ImplyConstraintViolation.error("deepStorage.account", "[account] must be set"));
    }
    // A null location is reported here before it reaches the matcher, which cannot take null.
    if (azureLocation == null || !AZURE_LOCATION_PATTERN.matcher(azureLocation).matches()) {
      results.add(
          ImplyConstraintViolation.error(
              "deepStorage.azureLocation",
              "[azureLocation] must match regex: %s",
              AZURE_LOCATION_PATTERN.toString()
          )
      );
    }
  }

  /**
   * Each field set in other overrides this one; null fields in other keep the current value. A
   * storage of another type replaces this one outright.
   */
  @Override
  public DeepStorage merge(DeepStorage other)
  {
    if (other == null) {
      return this;
    }
    if (!(other instanceof AzureDeepStorage)) {
      return other;
    }
    final AzureDeepStorage azureOther = (AzureDeepStorage) other;

    // Example: this {account "a", key "k"} merged with other {account null, key "k2"} gives
    // {account "a", key "k2"}. A blank but non-null string in other still overrides.
    return new AzureDeepStorage(
        azureOther.account == null ? account : azureOther.account,
        azureOther.key == null ? key : azureOther.key,
        azureOther.azureLocation == null ? azureLocation : azureOther.azureLocation,
        azureOther.useAzureCredentialsChain == null ? useAzureCredentialsChain : azureOther.useAzureCredentialsChain,
        azureOther.sharedAccessStorageToken == null ? sharedAccessStorageToken : azureOther.sharedAccessStorageToken
    );
  }

  /**
   * Each field keeps this value only if it differs from other's; equal or unset fields become
   * null.
   */
  @Override
  public DeepStorage mergeDiff(DeepStorage other)
  {
    // Unlike merge, a null or non-Azure other returns this whole, not other.
    if (other == null || !(other instanceof AzureDeepStorage)) {
      return this;
    }
    final AzureDeepStorage azureOther = (AzureDeepStorage) other;

    // Example: this {account "a", key "k"} against other {account "a", key "k2"} gives {account
    // null, key "k"}. A field set here but null in other is kept, because equals against null is
    // false.
    return new AzureDeepStorage(
        account == null ? null : account.equals(azureOther.account) ? null : account,
        key == null ? null : key.equals(azureOther.key) ? null : key,
        azureLocation == null ? null : azureLocation.equals(azureOther.azureLocation) ? null : azureLocation,
        useAzureCredentialsChain == null
        ? null
        : useAzureCredentialsChain.equals(azureOther.useAzureCredentialsChain) ? null : useAzureCredentialsChain,
        sharedAccessStorageToken == null
        ? null
        : sharedAccessStorageToken.equals(azureOther.sharedAccessStorageToken) ? null : sharedAccessStorageToken
    );
  }

  @Override
  public DiffResult<DeepStorage> diff(DeepStorage other)
  {
    // Compares every instance field by reflection and reports the fields that differ, in short
    // prefix style.
    return new ReflectionDiffBuilder<DeepStorage>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  /**
   * Copies this value only for fields the filter has set. A null or other-typed filter gives an
   * all-null copy.
   */
  @Override
  public DeepStorage filterNonNullFields(DeepStorage filter)
  {
    if (filter == null || !(filter instanceof AzureDeepStorage)) {
      return new AzureDeepStorage(null, null, null, null, null);
    }
    final AzureDeepStorage azureFilter = (AzureDeepStorage) filter;

    // Example: a filter with only azureLocation set gives a copy that holds just this location,
    // whatever else this instance holds.
    return new AzureDeepStorage(
        azureFilter.account == null ? null : account,
        azureFilter.key == null ? null : key,
        azureFilter.azureLocation == null ? null : azureLocation,
        azureFilter.useAzureCredentialsChain == null ? null : useAzureCredentialsChain,
        azureFilter.sharedAccessStorageToken == null ? null : sharedAccessStorageToken
    );
  }

  @Override
  public boolean isEmpty()
  {
    // Account and location count as empty when blank, but key and token only when null, so an
    // empty-string key makes the storage non-empty.
    return StringUtils.isBlank(account)
           && key == null
           && StringUtils.isBlank(azureLocation)
           && useAzureCredentialsChain == null
           && sharedAccessStorageToken == null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    AzureDeepStorage that = (AzureDeepStorage) o;
    // The secrets take part, so a masked copy does not equal an original whose key or token holds
    // anything other than the placeholder.
    return Objects.equals(account, that.account)
           && Objects.equals(key, that.key)
           && Objects.equals(azureLocation, that.azureLocation)
           && Objects.equals(useAzureCredentialsChain, that.useAzureCredentialsChain)
           && Objects.equals(sharedAccessStorageToken, that.sharedAccessStorageToken);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(account, key, azureLocation, useAzureCredentialsChain, sharedAccessStorageToken);
  }

  /**
   * Expects a location that passes validate. A prefix "data" gives "data/segments", and no prefix
   * gives "segments".
   */
  @Override
  public Properties getSegmentLocationProperties()
  {
    final Properties props = new Properties();
    props.setProperty(STORAGE_TYPE, "azure");
    // getContainer and getPrefix each run the match again, here and in the next line.
    props.setProperty("druid.azure.container", getContainer());
    props.setProperty("druid.azure.prefix", getPrefix() == null ? "segments" : String.format("%s/segments", getPrefix()));

    return addAzureCredentials(props);
  }

  @Override
  public Properties getIndexingLogLocationProperties()
  {
    final Properties props = new Properties();
    // Logs use the same container as segments and sit beside them: prefix "data" gives
    // "data/indexing-logs", and no prefix gives "indexing-logs".
    props.setProperty(INDEXER_LOGS_TYPE, "azure");
    props.setProperty("druid.indexer.logs.container", getContainer());
    props.setProperty(
        INDEXER_LOGS_PREFIX,
        getPrefix() == null ? "indexing-logs" : String.format("%s/indexing-logs", getPrefix())
    );

    return addAzureCredentials(props);
  }

  /**
   * A set key or token becomes the placeholder; a null one stays null.
   */
  @Override
  public DeepStorage withSensitiveFieldsMasked()
  {
    return new AzureDeepStorage(
        account,
        key != null ? "{secret}" : null,
        azureLocation,
        useAzureCredentialsChain,
        sharedAccessStorageToken != null ? "{secret}" : null
    );
  }

  @Override
  public DeepStorage withSensitiveFieldPlaceholdersRemoved()
  {
    // Undoes masking on the way back in: a returned placeholder becomes null, and merge then keeps
    // the stored secret instead of writing the placeholder over it.
    return new AzureDeepStorage(
        account,
        "{secret}".equals(key) ? null : key,
        azureLocation,
        useAzureCredentialsChain,
        "{secret}".equals(sharedAccessStorageToken) ? null : sharedAccessStorageToken
    );
  }

  /**
   * Fills the key placeholder with the configured password only when the account equals the
   * configured user; any other account keeps the placeholder.
   */
  @Override
  public DeepStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    // Checked in this order, so defaultsConfig is read only when the key is the placeholder and an
    // account is set. The token is returned as it is even when it holds the placeholder.
    if ("{secret}".equals(key) && account != null && account.equals(defaultsConfig.getDeepStorageUser())) {
      return new AzureDeepStorage(
          account,
          defaultsConfig.getDeepStoragePassword(),
          azureLocation,
          useAzureCredentialsChain,
          sharedAccessStorageToken
      );
    }

    return this;
  }

  @Override
  public String toString()
  {
    // The key and the token always print as stars, so this output never carries them.
    return new ToStringBuilder(this)
        .append("account", account)
        .append("key", "*****************")
        .append("azureLocation", azureLocation)
        .append("useAzureCredentialsChain", useAzureCredentialsChain)
        .append("sharedAccessStorageToken", "*****************")
        .toString();
  }

  // Each credential is added only when set and non-empty.
  private Properties addAzureCredentials(Properties props)
  {
    // isNotEmpty, unlike the isBlank checks elsewhere, lets a value made only of whitespace
    // through.
    if (StringUtils.isNotEmpty(account)) {
      props.setProperty("druid.azure.account", account);
    }
    if (StringUtils.isNotEmpty(key)) {
      props.setProperty("druid.azure.key", key);
    }
    if (StringUtils.isNotEmpty(sharedAccessStorageToken)) {
      props.setProperty("druid.azure.sharedAccessStorageToken", sharedAccessStorageToken);
    }
    if (useAzureCredentialsChain != null) {
      // Written as "true" or "false" whenever set, so an explicit false reaches Druid.
      props.setProperty("druid.azure.useAzureCredentialsChain", useAzureCredentialsChain.toString());
    }
    return props;
  }
}
