/*
 * ZooKeeper mode with no settings of its own. Every merge and filter returns this unchanged,
 * validate adds nothing, and isEmpty is always true. Because of that, the interface's default
 * getSupportedUpdatesForDiff(Cluster) yields an empty list for it.
 */
package io.imply.cloud.model.zookeeper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;

import io.imply.cloud.model.ImplyConstraintViolation;

import java.util.List;

import lombok.EqualsAndHashCode;

import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.Diffable;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

/**
 * With no fields, every ManagedZooKeeper instance equals every other and they all share one hash.
 */
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ManagedZooKeeper implements ZooKeeper, Diffable<ZooKeeper>
{
  @JsonCreator
  public ManagedZooKeeper()
  {
  }

  @Override
  public ZooKeeper merge(ZooKeeper other)
  {
    // nothing to merge, this is the only mode
    return this;
  }

  @Override
  public ZooKeeper mergeDiff(ZooKeeper other)
  {
    // nothing to merge, this is the only mode
    return this;
  }

  @Override
  public DiffResult<ZooKeeper> diff(ZooKeeper other)
  {
    return new ReflectionDiffBuilder<ZooKeeper>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  @Override
  public ZooKeeper filterNonNullFields(ZooKeeper filter)
  {
    return this;
  }

  @Override
  public ZooKeeper withDefaultsForUnset()
  {
    // no defaults
    return this;
  }

  @Override
  public void validate(final List<ImplyConstraintViolation> results)
  {
    // nothing to validate, this is the only mode
  }

  @Override
  public boolean isEmpty()
  {
    // Always empty, so callers treat this mode as carrying no configuration change.
    return true;
  }
}
