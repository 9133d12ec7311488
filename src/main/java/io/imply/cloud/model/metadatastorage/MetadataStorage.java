/*
 * A contract for a metadata store's connection settings that can be validated, merged, diffed,
 * filled with defaults and masked. Jackson picks the concrete class from a "type" name in the JSON
 * and drops null properties when writing. The sensitive-field hooks default to returning the same
 * instance, so stores without secrets need not override them. Update support for a change is
 * reported as a list of sets of UpdateDetails.
 */
package io.imply.cloud.model.metadatastorage;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.Mergeable;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.util.InstanceTypeHelper;

import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.builder.Diff;
import org.apache.commons.lang3.builder.Diffable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface MetadataStorage extends Mergeable<MetadataStorage>, Diffable<MetadataStorage>
{
  void validate(List<ImplyConstraintViolation> errors, RefreshableConstants constants);

  MetadataStorage merge(MetadataStorage other);

  @Override
  MetadataStorage mergeDiff(MetadataStorage diff);

  MetadataStorage filterNonNullFields(MetadataStorage metadataStorage);

  MetadataStorage withDefaultsForUnset(boolean useManagedTls, InstanceTypeHelper instanceTypeHelper);

  default MetadataStorage withSensitiveFieldsMasked()
  {
    return this;
  }

  default MetadataStorage withSensitiveFieldPlaceholdersRemoved()
  {
    return this;
  }

  default MetadataStorage withSensitiveFieldPlaceholdersReplaced(DefaultsConfig defaultsConfig)
  {
    return this;
  }

  @Override
  boolean isEmpty();

  String getHost();

  Integer getPort();

  String getSchema();

  String getUser();

  String getPassword();

  String getTlsCert();

  String getClientCert();

  String getClientKey();

  String getConnectURI();

  String getMetadataType();

  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(
      final Cluster previousCluster,
      final boolean hasMultipleMasterNodes
  )
  {
    // An empty store yields an empty list, and any other store yields the one-set list from
    // getSupportedUpdates.
    return isEmpty() ? ImmutableList.of() : getSupportedUpdates();
  }

  default List<Set<UpdateDetails>> getSupportedUpdatesForDiff(
      final Diff<MetadataStorage> diff,
      final boolean hasMultipleMasterNodes
  )
  {
    // Unlike the Cluster overload, this one makes no isEmpty check, so the same list comes back
    // whatever the diff holds.
    return getSupportedUpdates();
  }

  static List<Set<UpdateDetails>> getSupportedUpdates()
  {
    // The list holds one set containing a single hard update built from the value 10.
    return ImmutableList.of(ImmutableSet.of(UpdateDetails.hard(10)));
  }
}
