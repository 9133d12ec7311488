/*
 * Holds a Google Cloud Storage deep storage setting made of a gs location and a JSON key, and
 * turns the location into Druid bucket and prefix properties for segments and indexing logs.
 * Bucket and prefix are not stored but re-read from the first two groups of
 * Constants.GCS_LOCATION_PATTERN on each call. The key is treated as a secret: masking replaces it
 * with the "{secret}" placeholder, validation skips that placeholder, and later steps either drop
 * it or swap in the configured deep storage password.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;

import io.imply.cloud.Constants;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.jackson.DefaultObjectMapper;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Properties;
import java.util.regex.Matcher;

import lombok.Builder;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@Builder(builderClassName = "Builder", toBuilder = true)
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class GCSDeepStorage implements DeepStorage
{
  private final String gsLocation;

  /**
   * Raw JSON text of the key; toString never prints it.
   */
  private final String jsonKey;

  @JsonCreator
  public GCSDeepStorage(@JsonProperty("gsLocation") String gsLocation, @JsonProperty("jsonKey") String jsonKey)
  {
    this.gsLocation = gsLocation;
    this.jsonKey = jsonKey;
  }

  @JsonProperty
  public String getGsLocation()
  {
    return gsLocation;
  }

  @JsonProperty
  public String getJsonKey()
  {
    return jsonKey;
  }

  public String getGsBucket()
  {
    final Matcher gsLocationMatcher = Constants.GCS_LOCATION_PATTERN.matcher(gsLocation);
    // Gives null instead of throwing when the location does not match the pattern; the prefix
    // getter below does the same with group 2.
    return gsLocationMatcher.matches() ? gsLocationMatcher.group(1) : null;
  }

  public String getGsPrefix()
  {
    final Matcher gsLocationMatcher = Constants.GCS_LOCATION_PATTERN.matcher(gsLocation);
    return gsLocationMatcher.matches() ? gsLocationMatcher.group(2) : null;
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results)
  {
    // A null location gets the same regex violation as a malformed one.
    if (gsLocation == null || !Constants.GCS_LOCATION_PATTERN.matcher(gsLocation).matches()) {
      results.add(
          ImplyConstraintViolation.error(
              "deepStorage.gsLocation",
              "[gsLocation] must match regex: %s",
              Constants.GCS_LOCATION_PATTERN.toString()
          )
      );
    }

    // A blank key is allowed and the placeholder is skipped because it is not JSON; any other key
    // must parse, and the parser's message goes into the violation.
    if (StringUtils.isNotBlank(jsonKey) && !"{secret}".equals(jsonKey)) {
      try {
        new DefaultObjectMapper().readTree(jsonKey);
      }
      catch (JsonProcessingException e) {
        results.add(
            ImplyConstraintViolation.error(
                "deepStorage.jsonKey",
                "[jsonKey] must be valid JSON\n%s",
                e.getMessage()
            )
        );
      }
    }
  }

  @Override
  public DeepStorage merge(DeepStorage other)
  {
    if (other == null) {
      return this;
    }

    // A different storage type replaces this one whole rather than merging field by field.
    if (!(other instanceof GCSDeepStorage)) {
      return other;
    }

    // Non-null fields of other win and its nulls keep this object's values; for example (A, K)
    // merged with (null, K2) gives (A, K2).
    final GCSDeepStorage gcsOther = (GCSDeepStorage) other;
    return new GCSDeepStorage(
        gcsOther.gsLocation == null ? gsLocation : gcsOther.gsLocation,
        gcsOther.jsonKey == null ? jsonKey : gcsOther.jsonKey
    );
  }

  @Override
  public DeepStorage mergeDiff(DeepStorage other)
  {
    // With nothing of the same type to compare, every field of this object counts as a difference.
    // For example (A, K1) against (A, K2) gives (null, K1).
    if (other == null || !(other instanceof GCSDeepStorage)) {
      return this;
    } else {
      final GCSDeepStorage gcsOther = (GCSDeepStorage) other;
      // Fields equal to the other's are cleared so only the differences remain
      return new GCSDeepStorage(
          gsLocation == null ? null : (gsLocation.equals(gcsOther.gsLocation) ? null : gsLocation),
          jsonKey == null ? null : (jsonKey.equals(gcsOther.jsonKey) ? null : jsonKey)
      );
    }
  }

  @Override
  public DiffResult<DeepStorage> diff(DeepStorage other)
  {
    return new ReflectionDiffBuilder<DeepStorage>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  @Override
  public DeepStorage filterNonNullFields(DeepStorage filter)
  {
    // Without a GCS filter nothing is kept, giving an instance with both fields null.
    if (filter == null || !(filter instanceof GCSDeepStorage)) {
      return new GCSDeepStorage(null, null);
    }

    final GCSDeepStorage gcsFilter = (GCSDeepStorage) filter;
    // Keeps this object's value only where the filter's field is non-null; the filter's own values
    // are never copied.
    return new GCSDeepStorage(
        gcsFilter.gsLocation == null ? null : gsLocation,
        gcsFilter.jsonKey == null ? null : jsonKey
    );
  }

  @Override
  public boolean isEmpty()
  {
    // Blank strings count as unset, so a setting of "" and " " is empty.
    return StringUtils.isBlank(gsLocation) && StringUtils.isBlank(jsonKey);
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
    GCSDeepStorage that = (GCSDeepStorage) o;
    return Objects.equals(gsLocation, that.gsLocation)
           && Objects.equals(jsonKey, that.jsonKey);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(gsLocation, jsonKey);
  }

  public Properties getSegmentLocationProperties()
  {
    final Properties props = new Properties();

    props.setProperty(STORAGE_TYPE, "google");
    props.setProperty(
        "druid.google.bucket",
        getGsBucket()
    );
    props.setProperty(
        "druid.google.prefix",
        getGsPrefix() == null ? "segments" : String.format("%s/segments", getGsPrefix())
    );

    return props;
  }

  public Properties getIndexingLogLocationProperties()
  {
    final Properties props = new Properties();

    props.setProperty(INDEXER_LOGS_TYPE, "google");
    props.setProperty(
        "druid.indexer.logs.bucket",
        getGsBucket()
    );
    props.setProperty(
        INDEXER_LOGS_PREFIX,
        getGsPrefix() == null ? "indexing-logs" : String.format("%s/indexing-logs", getGsPrefix())
    );

    return props;
  }

  @Override
  public DeepStorage withSensitiveFieldsMasked()
  {
    // Only a present key is masked; a null key stays null, so masking never makes up a secret.
    return new GCSDeepStorage(gsLocation, jsonKey != null ? "{secret}" : null);
  }

  @Override
  public DeepStorage withSensitiveFieldPlaceholdersRemoved()
  {
    // Turning the placeholder into null means merging this result onto a stored instance keeps the
    // stored key.
    return new GCSDeepStorage(gsLocation, "{secret}".equals(jsonKey) ? null : jsonKey);
  }

  @Override
  public DeepStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    if ("{secret}".equals(jsonKey)) {
      // The placeholder becomes the deep storage password from the defaults config; a real key is
      // returned as is.
      return new GCSDeepStorage(gsLocation, defaultsConfig.getDeepStoragePassword());
    }

    return this;
  }


  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("gsLocation", gsLocation)
        .append("jsonKey", "*****************")
        .toString();
  }
}
