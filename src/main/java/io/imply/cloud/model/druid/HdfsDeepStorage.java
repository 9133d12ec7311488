/*
 * Holds an HDFS deep storage directory and turns it into Druid properties that put segments and
 * indexing logs in subfolders of it. The directory goes through stripTrailingSlashes at
 * construction, before the segment and log paths add their own slash. Merge, diff and filter
 * follow the same field-by-field rules as the GCS type, with this single field.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.util.StringUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Properties;

import lombok.Builder;
import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@EqualsAndHashCode
@Builder(builderClassName = "Builder", toBuilder = true)
@JsonAutoDetect(
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE
)
public class HdfsDeepStorage implements DeepStorage
{
  private final String storageDirectory;

  @JsonCreator
  public HdfsDeepStorage(@JsonProperty("storageDirectory") String storageDirectory)
  {
    this.storageDirectory = StringUtils.stripTrailingSlashes(storageDirectory);
  }

  @JsonProperty
  public String getStorageDirectory()
  {
    return storageDirectory;
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results)
  {
    // Only the scheme prefix is checked; a null directory gets the same violation.
    if (storageDirectory == null || !storageDirectory.startsWith("hdfs://")) {
      results.add(
          ImplyConstraintViolation.error("deepStorage.storageDirectory", "[storageDirectory] must start with 'hdfs://'")
      );
    }
  }

  @Override
  public DeepStorage merge(DeepStorage other)
  {
    if (other == null) {
      return this;
    }

    // Another type replaces this one; otherwise the other's non-null directory wins and a null
    // keeps this one.
    if (!(other instanceof HdfsDeepStorage)) {
      return other;
    }

    final HdfsDeepStorage localOther = (HdfsDeepStorage) other;
    return new HdfsDeepStorage(
        localOther.storageDirectory == null ? storageDirectory : localOther.storageDirectory
    );
  }

  @Override
  public DeepStorage mergeDiff(DeepStorage other)
  {
    // With no HDFS other to compare, this object's directory stays as the difference; an equal
    // directory is cleared.
    if (other == null || !(other instanceof HdfsDeepStorage)) {
      return this;
    } else {
      final HdfsDeepStorage localOther = (HdfsDeepStorage) other;

      // A directory equal to the other's is cleared so only the difference remains
      return new HdfsDeepStorage(
          storageDirectory == null ? null
                                   : storageDirectory.equals(localOther.storageDirectory)
                                     ? null
                                     : storageDirectory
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
    // Without an HDFS filter nothing is kept.
    if (filter == null || !(filter instanceof HdfsDeepStorage)) {
      return new HdfsDeepStorage(null);
    }

    final HdfsDeepStorage localFilter = (HdfsDeepStorage) filter;
    // Keeps this directory only when the filter sets one.
    return new HdfsDeepStorage(
        localFilter.getStorageDirectory() == null ? null : storageDirectory
    );
  }

  @Override
  public boolean isEmpty()
  {
    // Unlike the GCS check, only null counts as empty, so an empty string is not empty here.
    return storageDirectory == null;
  }

  public Properties getSegmentLocationProperties()
  {
    final Properties props = new Properties();

    props.setProperty(STORAGE_TYPE, "hdfs");
    // With directory D the segment path is D/segments.
    props.setProperty("druid.storage.storageDirectory", String.format("%s/segments", storageDirectory));

    return props;
  }

  public Properties getIndexingLogLocationProperties()
  {
    final Properties props = new Properties();

    props.setProperty(INDEXER_LOGS_TYPE, "hdfs");
    // Logs sit beside segments, at D/indexing-logs.
    props.setProperty("druid.indexer.logs.directory", String.format("%s/indexing-logs", storageDirectory));

    return props;
  }

  @Override
  public String toString()
  {
    // The directory is not treated as secret, so it is printed as is.
    return new ToStringBuilder(this)
        .append("storageDirectory", storageDirectory)
        .toString();
  }
}
