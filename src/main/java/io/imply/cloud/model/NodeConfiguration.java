/*
 * Pairs a set of node types with a cattle flag, built by Jackson through the annotated constructor
 * or by the static factories. Jackson leaves null fields out when writing it. The class has no
 * setters, so withCattle produces a changed copy. Equality and hashing cover both fields, so an
 * empty HashSet and ImmutableSet.of() compare equal, but cattle false and null do not.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class NodeConfiguration
{
  private final Set<ImplyNodeType> nodeTypes;
  private final Boolean cattle;

  @JsonCreator
  public NodeConfiguration(
      @JsonProperty("nodeTypes") Set<ImplyNodeType> nodeTypes,
      @JsonProperty("cattle") Boolean cattle
  )
  {
    // The caller's set is kept by reference, so later changes to it show through getNodeTypes,
    // equals and hashCode.
    this.nodeTypes = nodeTypes;
    this.cattle = cattle;
  }

  @JsonProperty
  public Set<ImplyNodeType> getNodeTypes()
  {
    return nodeTypes;
  }

  @JsonProperty
  public Boolean isCattle()
  {
    return cattle;
  }

  /**
   * The new instance shares the same set object as this one.
   */
  public NodeConfiguration withCattle(Boolean cattle) {
    return new NodeConfiguration(nodeTypes, cattle);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("nodeTypes", nodeTypes)
        .append("cattle", cattle)
        .toString();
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
    NodeConfiguration that = (NodeConfiguration) o;
    return Objects.equals(nodeTypes, that.nodeTypes) &&
        Objects.equals(cattle, that.cattle);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(nodeTypes, cattle);
  }

  /**
   * Defaults cattle to false, so of() with no types is not equal to empty(), whose cattle is null.
   */
  public static NodeConfiguration of(ImplyNodeType... nodeTypes)
  {
    return of(false, nodeTypes);
  }
  public static NodeConfiguration of(boolean cattle, ImplyNodeType... nodeTypes)
  {
    // A null array gives a null set, and duplicates collapse in the HashSet, so of(MASTER, MASTER)
    // holds one element.
    return nodeTypes == null
           ? new NodeConfiguration(null, cattle)
           : new NodeConfiguration(new HashSet<>(Arrays.asList(nodeTypes)), cattle);
  }

  public static NodeConfiguration empty()
  {
    // The set is immutable, unlike the HashSet built by the factories.
    return new NodeConfiguration(ImmutableSet.of(), null);
  }
}
