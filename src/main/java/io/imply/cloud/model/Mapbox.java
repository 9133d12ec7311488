/*
 * Holds the id and token pair for map display settings and turns it into the nested config map
 * that the UI reads. Jackson writes only the fields marked @JsonProperty and leaves out null ones.
 * The merge and mergeDiff methods each build a new instance field by field through the builder,
 * and the original stays unchanged. diff compares two instances by reflection, and
 * filterNonNullFields masks fields using another instance as a template.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.util.DiffUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.Diffable;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * Getter, field and setter auto-detection is switched off, so Lombok's getters (including
 * getConfig) never become JSON properties and only the two annotated fields are written.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonAutoDetect(
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE
)
@Getter
@EqualsAndHashCode
@Builder(builderClassName = "Builder", toBuilder = true)
@NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
@AllArgsConstructor
public class Mapbox implements Mergeable<Mapbox>, Diffable<Mapbox>
{
  @JsonProperty
  private final String id;
  @JsonProperty
  private final String token;

  /**
   * The other instance's non-null values win, and this instance fills the gaps; for example {id=a,
   * token=t} merged with {id=null, token=u} gives {id=a, token=u}. A null argument returns this
   * same instance.
   */
  public Mapbox merge(Mapbox other)
  {
    if (other == null) {
      return this;
    }

    return Mapbox.builder()
                 .id(ObjectUtils.defaultIfNull(other.id, id))
                 .token(ObjectUtils.defaultIfNull(other.token, token))
                 .build();
  }

  @Override
  public Mapbox mergeDiff(Mapbox other)
  {
    if (other == null) {
      return this;
    }

    return Mapbox.builder()
        .id(DiffUtils.nullIf(id, other.id))
        .token(DiffUtils.nullIf(token, other.token))
        .build();
  }

  @Override
  public DiffResult<Mapbox> diff(Mapbox other)
  {
    return new ReflectionDiffBuilder<>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  /**
   * Each field keeps this instance's value only where the filter's matching field is non-null. A
   * null filter yields an instance with every field null.
   */
  public Mapbox filterNonNullFields(Mapbox filter)
  {
    if (filter == null) {
      return Mapbox.builder().build();
    }
    return Mapbox.builder()
        .id(filter.id == null ? null : id)
        .token(filter.token == null ? null : token)
        .build();
  }

  @Override
  public boolean isEmpty()
  {
    return id == null && token == null;
  }

  /**
   * Returns the mapbox UI configuration, or an empty map if no token is set.
   * @return the mapbox config
   */
  public Map<String, Object> getConfig()
  {
    // isBlank catches null, empty and whitespace-only tokens, and ImmutableMap rejects null
    // values, so without this guard a null token would throw.
    if (StringUtils.isBlank(token)) {
      return ImmutableMap.of();
    }

    return ImmutableMap.of(
        "mapboxConfig",
        ImmutableMap.of(
            "token",
            token
        )
    );
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("id", id)
        .append("token", token)
        .toString();
  }
}
