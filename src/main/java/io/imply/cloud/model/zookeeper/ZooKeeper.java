/*
 * Polymorphic ZooKeeper configuration. Jackson chooses the class from the "type" property:
 * "managed" gives ManagedZooKeeper and "external" gives ExternalZooKeeper. Implementations supply
 * merging, diffing, filtering and validation. The default update methods offer a single
 * restart-type option unless the config is empty, in which case they return an empty list.
 */
package io.imply.cloud.model.zookeeper;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.Mergeable;
import io.imply.cloud.model.UpdateDetails;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.Diffable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME,
    property = "type")
@JsonSubTypes({
    @JsonSubTypes.Type(name = "managed", value = ManagedZooKeeper.class),
    @JsonSubTypes.Type(name = "external", value = ExternalZooKeeper.class)
})
public interface ZooKeeper extends Mergeable<ZooKeeper>, Diffable<ZooKeeper>
{
  void validate(final List<ImplyConstraintViolation> results);

  ZooKeeper merge(final ZooKeeper other);

  @Override
  ZooKeeper mergeDiff(final ZooKeeper other);

  ZooKeeper filterNonNullFields(final ZooKeeper filter);

  ZooKeeper withDefaultsForUnset();

  @Override
  boolean isEmpty();

  // Empty configs produce an empty list; all others get the shared restart-only option from
  // getSupportedUpdates.
  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Cluster previousCluster)
  {
    return isEmpty() ? ImmutableList.of() : getSupportedUpdates();
  }

  // Ignores the diff's content and always returns the restart-only option.
  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Diff<ZooKeeper> diff)
  {
    return getSupportedUpdates();
  }

  // One option set holding a single hard update, with 10 as its argument and the restart message.
  static List<Set<UpdateDetails>> getSupportedUpdates()
  {
    return ImmutableList.of(
        ImmutableSet.of(
            UpdateDetails.hard(10, "Changes to ZooKeeper configuration other than adding nodes requires a cluster restart")
        )
    );
  }
}
