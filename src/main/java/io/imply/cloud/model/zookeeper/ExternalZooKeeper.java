/*
 * Holds a ZooKeeper connection supplied from outside: a comma-separated host list and a base path,
 * serialized by Jackson with null fields left out. A null field means "unset", and the merge
 * methods work on that basis. merge lays the other side's non-null fields over this one. mergeDiff
 * keeps only the fields that differ from the other side. filterNonNullFields keeps only the fields
 * the filter sets. validate reports blank fields, and getSupportedUpdatesForDiff compares host
 * lists with the previous cluster's to decide whether a rolling update is offered next to a
 * restart.
 */
package io.imply.cloud.model.zookeeper;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.DiffResult;
import org.apache.commons.lang3.builder.ReflectionDiffBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

@lombok.Builder(builderClassName = "Builder", toBuilder = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ExternalZooKeeper implements ZooKeeper
{
  /**
   * Comma-separated; getSupportedUpdatesForDiff splits it on commas and trims each entry, so "zk1,
   * zk2" and "zk1,zk2" name the same hosts.
   */
  private final String hosts;

  private final String basePath;

  @JsonCreator
  public ExternalZooKeeper(
      @JsonProperty("hosts") String hosts,
      @JsonProperty("basePath") String basePath
  )
  {
    this.hosts = hosts;
    this.basePath = basePath;
  }

  @JsonProperty
  public String getHosts()
  {
    return hosts;
  }

  @JsonProperty
  public String getBasePath()
  {
    return basePath;
  }

  /**
   * Field-wise overlay where other's non-null values win, e.g. this {hosts "a", basePath "/x"}
   * merged with {null, "/y"} gives {"a", "/y"}; a null other keeps this as is.
   */
  @Override
  public ZooKeeper merge(ZooKeeper other)
  {
    if (other == null) {
      return this;
    }

    // mixed type, 'other' wins and replaces existing
    if (!(other instanceof ExternalZooKeeper)) {
      return other;
    }

    final ExternalZooKeeper externalZkOther = (ExternalZooKeeper) other;
    return new ExternalZooKeeper(
        (externalZkOther.hosts != null) ? externalZkOther.hosts : hosts,
        (externalZkOther.basePath != null) ? externalZkOther.basePath : basePath
    );
  }

  /**
   * Keeps only this side's values that differ from other; equal or null fields become null, e.g.
   * this {"a,b", "/x"} against {"a,b", "/y"} gives {null, "/x"}. A null or non-external other
   * returns this unchanged.
   */
  @Override
  public ZooKeeper mergeDiff(ZooKeeper other)
  {
    if ((other != null) && (other instanceof ExternalZooKeeper)) {
      final ExternalZooKeeper externalZkOther = (ExternalZooKeeper) other;
      return new ExternalZooKeeper(
          hosts == null ? null : hosts.equals(externalZkOther.hosts) ? null : hosts,
          basePath == null ? null : basePath.equals(externalZkOther.basePath) ? null : basePath
      );
    }
    return this;
  }

  @Override
  public DiffResult<ZooKeeper> diff(ZooKeeper other)
  {
    return new ReflectionDiffBuilder<ZooKeeper>(this, other, ToStringStyle.SHORT_PREFIX_STYLE).build();
  }

  /**
   * Copies a field of this only where the filter sets that field; a null or non-external filter
   * gives an instance with both fields null rather than this.
   */
  @Override
  public ZooKeeper filterNonNullFields(ZooKeeper filter)
  {
    if ((filter != null) && (filter instanceof ExternalZooKeeper)) {
      final ExternalZooKeeper externalZkFilter = (ExternalZooKeeper) filter;
      return new ExternalZooKeeper(
          externalZkFilter.hosts == null ? null : hosts,
          externalZkFilter.basePath == null ? null : basePath
      );
    }
    return new ExternalZooKeeper(null, null);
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
    // isEmpty from commons-lang treats null and "" alike, so a missing value and a blank value are
    // both reported.
    if (StringUtils.isEmpty(hosts)) {
      results.add(ImplyConstraintViolation.error("zooKeeper.hosts", "[zooKeeper.hosts] cannot be empty"));
    }

    if (StringUtils.isEmpty(basePath)) {
      results.add(ImplyConstraintViolation.error("zooKeeper.basePath", "[zooKeeper.basePath] cannot be empty"));
    }
  }

  @Override
  public boolean isEmpty()
  {
    // Only null counts as unset here, so an instance holding "" is not empty even though validate
    // rejects it.
    return (hosts == null) && (basePath == null);
  }

  @Override
  public List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Cluster previousCluster)
  {
    // An empty config requests no ZooKeeper change, so no update options are returned.
    if (isEmpty()) {
      return ImmutableList.of();
    }

    // if previous and new ZK hosts overlap, a rolling update is also supported
    if (previousCluster != null && previousCluster.getZooKeeper() instanceof ExternalZooKeeper) {
      final ExternalZooKeeper previousZooKeeper = (ExternalZooKeeper) previousCluster.getZooKeeper();
      if (hosts != null && previousZooKeeper.hosts != null) {
        // Host lists are compared as trimmed entries. For example, previous "zk1, zk2" and new
        // "zk2,zk3" retain ["zk2"]. Because that is non-empty, one set holding hard(10) and
        // rolling(999) is returned; with no common host the code falls through to the restart-only
        // set.
        final List<String> originalHosts = Arrays.stream(previousZooKeeper.hosts.split(",")).map(String::trim)
                                                 .collect(Collectors.toList());
        originalHosts.retainAll(
            Arrays.stream(hosts.split(",")).map(String::trim).collect(Collectors.toList())
        );
        if (!originalHosts.isEmpty()) {
          return ImmutableList.of(ImmutableSet.of(UpdateDetails.hard(10), UpdateDetails.rolling(999)));
        }
      }
    }

    return ImmutableList.of(
        ImmutableSet.of(
            UpdateDetails.hard(10, "Changes to ZooKeeper configuration other than adding nodes requires a cluster restart")
        )
    );
  }

  @Override
  public List<Set<UpdateDetails>> getSupportedUpdatesForDiff(Diff<ZooKeeper> diff)
  {
    // Only the Cluster overload is usable on this type; this one throws for every diff.
    throw new UnsupportedOperationException();
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this).append("hosts", hosts)
                                    .append("basePath", basePath)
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
    ExternalZooKeeper that = (ExternalZooKeeper) o;
    return Objects.equals(hosts, that.hosts)
           && Objects.equals(basePath, that.basePath);
  }

  @Override
  public int hashCode()
  {
    // Hashes hosts alone; objects that are equal share hosts, so they still get equal hashes.
    return Objects.hash(hosts);
  }
}
