/*
 * Describes one user-supplied file by its required path, with optional Boolean flags for
 * classpath, unpacking, executable, Hadoop dependency and Druid extension, plus free-form
 * metadata. Instances come from Jackson, the Lombok builder or the path-only constructor, and
 * every route passes through the checked constructor. A null flag means "not given" and stays
 * distinct from false until withDefaultsForUnset fills three of them in. Equality comes in two
 * strengths: equals compares every field, while equalsExcludingMetadata ignores metadata.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Objects;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class UserFile {

  /**
   * Path to the user file.
   */
  private final String path;

  /**
   * Add this file to the classpath
   */
  private final Boolean classpath;

  /**
   * Whether this file should be unpacked.
   */
  private final Boolean unpack;

  /**
   * Whether this file should be made executable.
   */
  private final Boolean executable;

  /**
   * Whether this file is a hadoop dependency.
   */
  private final Boolean hadoopDependency;

  /**
   * Whether this file is a druid extension.
   */
  private final Boolean druidExtension;

  /**
   * Meta data provided by the user.
   */
  private final String metadata;

  @lombok.Builder(builderClassName = "Builder", toBuilder = true)
  @JsonCreator
  public UserFile(
      @JsonProperty("path") final String path,
      @JsonProperty("classpath") final Boolean classpath,
      @JsonProperty("unpack") final Boolean unpack,
      @JsonProperty("executable") final Boolean executable,
      @JsonProperty("hadoopDependency") final Boolean hadoopDependency,
      @JsonProperty("druidExtension") final Boolean druidExtension,
      @JsonProperty("metadata") final String metadata) {
    super();
    // A null path throws NullPointerException here, whichever of JSON, builder or short
    // constructor was used, so getPath never returns null.
    this.path = Preconditions.checkNotNull(path);
    this.classpath = classpath;
    this.unpack = unpack;
    this.executable = executable;
    this.hadoopDependency = hadoopDependency;
    this.druidExtension = druidExtension;
    this.metadata = metadata;
  }

  /**
   * Leaves every flag and the metadata null.
   */
  public UserFile(final String path) {
    this(path, null, null, null, null, null, null);
  }

  @JsonProperty
  public String getPath() {
    return path;
  }

  /**
   * May return null when the flag was never set, so callers that unbox it need a value first, for
   * example from withDefaultsForUnset.
   */
  @JsonProperty
  public Boolean isClasspath() {
    return classpath;
  }

  @JsonProperty
  public Boolean isUnpack() {
    return unpack;
  }

  @JsonProperty
  public Boolean isExecutable() {
    return executable;
  }

  @JsonProperty
  public Boolean isHadoopDependency() {
    return hadoopDependency;
  }

  @JsonProperty
  public Boolean isDruidExtension() {
    return druidExtension;
  }

  @JsonProperty
  public String getMetadata() {
    return metadata;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("path", path)
        .append("classpath", classpath)
        .append("unpack", unpack)
        .append("executable", executable)
        .append("hadoopDependency", hadoopDependency)
        .append("druidExtension", druidExtension)
        .append("metadata", metadata)
        .toString();
  }

  @Override
  public boolean equals(final Object o) {
    // The helper runs first and returns false for null or a different class, so the cast is only
    // reached when o is a UserFile.
    return equalsExcludingMetadata(o)
        && Objects.equals(metadata, ((UserFile) o).metadata);
  }

  /**
   * Compares path and the five flags, with nulls equal only to nulls; because of the getClass
   * check, a subclass instance is never equal to a plain UserFile.
   */
  public boolean equalsExcludingMetadata(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    UserFile userFile = (UserFile) o;
    return Objects.equals(path, userFile.path) &&
        Objects.equals(classpath, userFile.classpath) &&
        Objects.equals(unpack, userFile.unpack) &&
        Objects.equals(executable, userFile.executable) &&
        Objects.equals(hadoopDependency, userFile.hadoopDependency) &&
        Objects.equals(druidExtension, userFile.druidExtension);
  }

  @Override
  public int hashCode() {
    // Includes metadata, matching equals; two files equal under equalsExcludingMetadata can still
    // hash differently.
    return Objects.hash(path, classpath, unpack, executable, hadoopDependency, druidExtension, metadata);
  }

  /**
   * Replaces null druidExtension, hadoopDependency and classpath values with {@code false}.
   */
  public UserFile withDefaultsForUnset() {
    // toBuilder copies every current value, so only the three null flags below change; unpack,
    // executable and metadata pass through untouched. For example, new UserFile("a.jar") becomes
    // classpath, hadoopDependency and druidExtension false, with unpack and executable still null.
    final Builder builder = toBuilder();

    if (druidExtension == null) {
      builder.druidExtension(false);
    }
    if (hadoopDependency == null) {
      builder.hadoopDependency(false);
    }
    if (classpath == null) {
      builder.classpath(false);
    }

    return builder.build();
  }
}
