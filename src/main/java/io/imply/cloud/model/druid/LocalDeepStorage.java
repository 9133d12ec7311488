/*
 * Describes deep storage on a local directory and turns that one directory into Druid segment and
 * indexing-log properties. Jackson sees only the creator and the annotated getter, because
 * auto-detection is switched off. The merge methods treat null as unset: merge lets the other
 * value win where it is set, mergeDiff keeps only what differs, and filterNonNullFields keeps only
 * what a filter has set, so together they build and apply partial updates.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Objects;
import java.util.Properties;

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
public class LocalDeepStorage implements DeepStorage
{
  private final String storageDirectory;

  @JsonCreator
  public LocalDeepStorage(@JsonProperty("storageDirectory") String storageDirectory)
  {
    this.storageDirectory = storageDirectory;
  }

  @JsonProperty
  public String getStorageDirectory()
  {
    return storageDirectory;
  }

  @Override
  public void validate(List<ImplyConstraintViolation> results)
  {
    if (storageDirectory == null) {
      results.add(ImplyConstraintViolation.error(
          "deepStorage.storageDirectory",
          "[storageDirectory] must be set"
      ));
    }
  }

  @Override
  public DeepStorage merge(DeepStorage other)
  {
    if (other == null) {
      return this;
    }
    // A different storage kind replaces this one wholesale rather than being merged field by
    // field.
    if (!(other instanceof LocalDeepStorage)) {
      return other;
    }
    LocalDeepStorage localOther = (LocalDeepStorage) other;

    return new LocalDeepStorage(
        localOther.storageDirectory == null ? storageDirectory : localOther.storageDirectory
    );
  }

  @Override
  public DeepStorage mergeDiff(DeepStorage other)
  {
    if (other == null || !(other instanceof LocalDeepStorage)) {
      return this;
    }
    LocalDeepStorage localOther = (LocalDeepStorage) other;

    // Yields the delta of this over other: with this at /a and other at /a the result holds null,
    // with other at /b it holds /a; an unset directory stays null.
    return new LocalDeepStorage(
        storageDirectory == null
        ? null
        : storageDirectory.equals(localOther.storageDirectory) ? null : storageDirectory
    );
  }

  @Override
  public DiffResult<DeepStorage> diff(DeepStorage other)
  {
    // Compares the two objects field by field through reflection and reports each differing field
    // in short-prefix style.
    return new ReflectionDiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  @Override
  public DeepStorage filterNonNullFields(DeepStorage filter)
  {
    // With no matching filter nothing is kept, so the result is an empty instance.
    if (filter == null || !(filter instanceof LocalDeepStorage)) {
      return new LocalDeepStorage(null);
    }
    LocalDeepStorage localFilter = (LocalDeepStorage) filter;

    return new LocalDeepStorage(localFilter.getStorageDirectory() == null ? null : storageDirectory);
  }

  @Override
  public boolean isEmpty()
  {
    return storageDirectory == null;
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    // Comparing by exact class means a subclass instance never equals this one.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    LocalDeepStorage that = (LocalDeepStorage) o;
    return Objects.equals(storageDirectory, that.storageDirectory);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(storageDirectory);
  }

  @Override
  public Properties getSegmentLocationProperties()
  {
    Properties props = new Properties();
    props.setProperty("druid.storage.type", "local");
    // Segments and indexing logs share the directory as a root, each under its own child: /data
    // gives /data/segments here and /data/indexing-logs below.
    props.setProperty("druid.storage.storageDirectory", String.format("%s/segments", storageDirectory));
    return props;
  }

  @Override
  public Properties getIndexingLogLocationProperties()
  {
    Properties props = new Properties();
    props.setProperty("druid.indexer.logs.type", "file");
    props.setProperty("druid.indexer.logs.directory", String.format("%s/indexing-logs", storageDirectory));
    return props;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("storageDirectory", storageDirectory)
        .toString();
  }
}
