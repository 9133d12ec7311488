/*
 * Describes deep storage in an S3 location with an optional encryption flag and key pair, and
 * renders it into Druid property sets for segments, indexing logs and MSQE durable storage. The
 * location is split by a shared pattern into bucket (group 1) and prefix (group 2), and each
 * storage path is built from them. Null means unset: merge, mergeDiff and filterNonNullFields
 * combine or strip fields on that rule, and the masking methods swap the secret for a placeholder
 * and back so a masked copy can round-trip without overwriting the stored secret.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.Constants;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;

import javax.annotation.Nullable;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@lombok.Builder(toBuilder = true, builderClassName = "Builder")
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class S3DeepStorage implements DeepStorage
{
  private final String s3Location;
  private final Boolean useEncryption;
  private final String accessKey;
  private final String secretKey;

  @JsonCreator
  public S3DeepStorage(
      @JsonProperty("s3Location") String s3Location,
      @JsonProperty("useEncryption") Boolean useEncryption,
      @JsonProperty("accessKey") String accessKey,
      @JsonProperty("secretKey") String secretKey
  )
  {
    this.s3Location = s3Location;
    this.useEncryption = useEncryption;
    this.accessKey = accessKey;
    this.secretKey = secretKey;
  }

  @JsonProperty
  public String getS3Location()
  {
    return s3Location;
  }

  @Override
  @JsonProperty
  public Boolean isUseEncryption()
  {
    return useEncryption;
  }

  @JsonProperty
  public String getAccessKey()
  {
    return accessKey;
  }

  @JsonProperty
  public String getSecretKey()
  {
    return secretKey;
  }

  /**
   * Returns null when the location does not fit the pattern, which validate reports as an error.
   */
  public String getS3Bucket()
  {
    Matcher s3LocationMatcher = Constants.S3_LOCATION_PATTERN.matcher(s3Location);
    return s3LocationMatcher.matches() ? s3LocationMatcher.group(1) : null;
  }

  public String getS3Prefix()
  {
    Matcher s3LocationMatcher = Constants.S3_LOCATION_PATTERN.matcher(s3Location);
    return s3LocationMatcher.matches() ? s3LocationMatcher.group(2) : null;
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results)
  {
    // A missing location fails the same check as a malformed one, and the message carries the
    // pattern text.
    if (s3Location == null || !Constants.S3_LOCATION_PATTERN.matcher(s3Location).matches()) {
      results.add(ImplyConstraintViolation.error(
          "deepStorage.s3Location",
          "[s3Location] must match regex: %s",
          Constants.S3_LOCATION_PATTERN.toString()
      ));
    }
  }

  @Override
  public DeepStorage merge(DeepStorage other)
  {
    if (other == null) {
      return this;
    }
    if (!(other instanceof S3DeepStorage)) {
      return other;
    }
    S3DeepStorage s3Other = (S3DeepStorage) other;

    // Field by field, a set value in other overrides this one and a null keeps the current value.
    return new S3DeepStorage(
        s3Other.s3Location == null ? s3Location : s3Other.s3Location,
        s3Other.useEncryption == null ? useEncryption : s3Other.useEncryption,
        s3Other.accessKey == null ? accessKey : s3Other.accessKey,
        s3Other.secretKey == null ? secretKey : s3Other.secretKey
    );
  }

  @Override
  public DeepStorage mergeDiff(DeepStorage other)
  {
    if (other == null || !(other instanceof S3DeepStorage)) {
      return this;
    }
    S3DeepStorage s3Other = (S3DeepStorage) other;

    return new S3DeepStorage(
        s3Location == null
        ? null
        : s3Location.equals(s3Other.s3Location) ? null : s3Location,
        useEncryption == null
        ? null
        : useEncryption.equals(s3Other.useEncryption) ? null : useEncryption,
        accessKey == null
        ? null
        : accessKey.equals(s3Other.accessKey) ? null : accessKey,
        secretKey == null
        ? null
        : secretKey.equals(s3Other.secretKey) ? null : secretKey
    );
  }

  @Override
  public DiffResult<DeepStorage> diff(DeepStorage other)
  {
    return new ReflectionDiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  @Override
  public DeepStorage filterNonNullFields(DeepStorage filter)
  {
    if (filter == null || !(filter instanceof S3DeepStorage)) {
      return new S3DeepStorage(null, null, null, null);
    }
    S3DeepStorage s3Filter = (S3DeepStorage) filter;

    // Copies a field from this only where the filter has that field set, so the filter acts as a
    // mask of which fields to keep.
    return new S3DeepStorage(
        s3Filter.s3Location == null ? null : s3Location,
        s3Filter.useEncryption == null ? null : useEncryption,
        s3Filter.accessKey == null ? null : accessKey,
        s3Filter.secretKey == null ? null : secretKey
    );
  }

  @Override
  public DeepStorage withDefaultsForUnset(boolean setCreationOnlyDefaults)
  {
    // Defaults apply only at creation; otherwise the instance is returned untouched.
    if (!setCreationOnlyDefaults) {
      return this;
    }

    // An unset flag becomes true, true stays true and an explicit false stays false.
    return new S3DeepStorage(s3Location, BooleanUtils.isNotFalse(useEncryption), accessKey, secretKey);
  }

  @Override
  public boolean isEmpty()
  {
    // An empty location string counts as unset here, unlike the other fields, which count as unset
    // only when null.
    return (s3Location == null || s3Location.isEmpty())
        && useEncryption == null
        && accessKey == null
        && secretKey == null;
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(s3Location, useEncryption, accessKey, secretKey);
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
    S3DeepStorage that = (S3DeepStorage) o;
    return Objects.equals(s3Location, that.s3Location)
        && Objects.equals(useEncryption, that.useEncryption)
        && Objects.equals(accessKey, that.accessKey)
        && Objects.equals(secretKey, that.secretKey);
  }

  @Override
  public Properties getSegmentLocationProperties()
  {
    Properties props = new Properties();
    props.setProperty("druid.storage.type", "s3");
    props.setProperty("druid.storage.bucket", getS3Bucket());
    // The base key nests under the location's prefix when there is one: prefix team/x gives
    // team/x/segments, no prefix gives plain segments; the log and durable-storage prefixes below
    // follow the same rule.
    props.setProperty("druid.storage.baseKey", getS3Prefix() == null ? "segments" : String.format("%s/%s", getS3Prefix(), "segments"));
    props.setProperty("druid.storage.disableAcl", "true");

    // Segment and indexing-log properties share this step; the durable-storage properties below
    // never receive keys.
    return maybeAddAwsCredentials(props);
  }

  @Override
  public Properties getIndexingLogLocationProperties()
  {
    Properties props = new Properties();
    props.setProperty("druid.indexer.logs.type", "s3");
    props.setProperty("druid.indexer.logs.s3Bucket", getS3Bucket());
    props.setProperty("druid.indexer.logs.s3Prefix", getS3Prefix() == null ? "indexing-logs" : String.format("%s/%s", getS3Prefix(), "indexing-logs"));

    return maybeAddAwsCredentials(props);
  }

  @Override
  public Properties getMSQEDurableStorageLocationProperties(@Nullable ImplyVersion implyVersion)
  {
    Properties props = new Properties();
    // Enables durable storage with a fixed local temp directory, result size limit and cleaner,
    // then points it at the same bucket as segments.
    props.setProperty("druid.msq.intermediate.storage.enable", "true");
    props.setProperty("druid.msq.intermediate.storage.tempDir", "/mnt/tmp/msqe-durable-storage");
    props.setProperty("druid.msq.intermediate.storage.maxResultsSize", "10GiB");
    props.setProperty("druid.msq.intermediate.storage.cleaner.enabled", "true");
    props.setProperty("druid.msq.intermediate.storage.type", "s3");
    props.setProperty("druid.msq.intermediate.storage.bucket", getS3Bucket());
    props.setProperty("druid.msq.intermediate.storage.prefix", getS3Prefix() == null ? "msqe-durable-storage" : String.format("%s/%s", getS3Prefix(), "msqe-durable-storage"));

    return props;
  }

  @Override
  public DeepStorage withSensitiveFieldsMasked()
  {
    // Replaces a set secret with the placeholder and leaves an unset one null, so the output shows
    // whether a secret exists without its value.
    return new S3DeepStorage(
        s3Location,
        useEncryption,
        accessKey,
        secretKey != null ? "{secret}" : null
    );
  }


  @Override
  public DeepStorage withSensitiveFieldPlaceholdersRemoved()
  {
    // Turns the placeholder back into null; because merge keeps the current value for null fields,
    // merging this result onto stored settings leaves the real secret in place.
    return new S3DeepStorage(
        s3Location,
        useEncryption,
        accessKey,
        "{secret}".equals(secretKey) ? null : secretKey
    );
  }

  @Override
  public DeepStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    // Restores the secret from configuration only for the placeholder paired with the configured
    // default access key; in every other case the instance is returned as is.
    if ("{secret}".equals(secretKey) && accessKey != null && accessKey.equals(defaultsConfig.getDeepStorageUser())) {
      return new S3DeepStorage(
          s3Location,
          useEncryption,
          accessKey,
          defaultsConfig.getDeepStoragePassword()
      );
    } else {
      return this;
    }
  }

  @Override
  public String toString()
  {
    // Prints the secret as a fixed mask whether or not it is set, so the string never contains it.
    return new ToStringBuilder(this)
        .append("s3Location", s3Location)
        .append("useEncryption", useEncryption)
        .append("accessKey", accessKey)
        .append("secretKey", "*****************")
        .toString();
  }

  // Adds the access and secret key only when both are set and non-empty
  private Properties maybeAddAwsCredentials(Properties props)
  {
    // A null property set passes through unchanged.
    if (props != null && accessKey != null && secretKey != null && !accessKey.isEmpty() && !secretKey.isEmpty()) {
      props.setProperty("druid.s3.accessKey", accessKey);
      props.setProperty("druid.s3.secretKey", secretKey);
    }
    return props;
  }
}
