package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * A unit type that grows either by adding nodes (horizontal) or by using larger nodes (vertical).
 * In JSON the scaling is the "scaling" type id of the unit type, so the getter is not written as a
 * property of its own.
 */
public interface Scalable
{
  enum Scaling
  {
    HORIZONTAL,
    VERTICAL
  }

  @JsonIgnore
  Scaling getScaling();
}
