/*
 * Builds the change history of one cluster as a list of ClusterDiff records, one for each stored
 * version, including versions of a recently deleted cluster. Each version is compared with the
 * entry that follows it in the list. The last entry is the oldest version, which gets an empty
 * diff. Sensitive fields are masked on both sides of each comparison.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterDiff;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;

public class DescribeClusterDiffHistoryAction extends ClusterAuthenticatedAction
{
  private final String clusterId;

  @JsonCreator
  public DescribeClusterDiffHistoryAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
  }

  @Override
  protected Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    final List<Cluster> clusterList = getToolbox().getClusterDataManager().getAllVersions(clusterId,
        DeletedVisibility.SHOW_RECENT
    );
    // A null or empty version list gives an empty result.
    if (clusterList != null && !clusterList.isEmpty()) {
      // Entry i is treated as the update and entry i+1 as the version before it. For example,
      // versions [v3, v2, v1] give the range 0..1 and the diffs (v3 vs v2) and (v2 vs v1), and v1
      // is appended below, making 3 records in all. With one version the range is empty and only
      // that appended record is returned.
      final List<ClusterDiff> diffList = IntStream.range(0, clusterList.size() - 1)
          .mapToObj(index -> clusterList.subList(index, clusterList.size()))
          .map(clusters -> createClusterDiffObject(clusters.get(0), clusters.get(1)))
          .collect(Collectors.toList());
      // the oldest version is added last with an empty diff
      final Cluster originalCluster = clusterList.get(clusterList.size() - 1);
      // The oldest version has no predecessor, so both maps are empty and its creation time stands
      // in for a modification time.
      diffList.add(ClusterDiff.build(
          originalCluster.getVersion(),
          ImmutableMap.of(),
          ImmutableMap.of(),
          originalCluster.getModifiedBy(),
          originalCluster.getCreated(),
          originalCluster.getComments()
      ));
      return ImmutableList.copyOf(diffList);
    }
    return ImmutableList.of();
  }

  /**
   * mergeDiff gives the fields that changed. Version, comments, the full version and non-updatable
   * fields are stripped from them. The original side is then limited to the same non-null fields,
   * so both maps cover the same keys.
   */
  private ClusterDiff createClusterDiffObject(Cluster updatedCluster, Cluster originalCluster)
  {
    final Cluster diffCluster = updatedCluster.mergeDiff(originalCluster);
    final Cluster modifiedParameters = diffCluster.cloner()
        .withoutNonUpdatableFields().withSensitiveFieldsMasked().withVersion(null)
        .withComments(null)
        .withImplyVersionFull(null)
        .build();
    final Cluster originalParameters = originalCluster.cloner().withSensitiveFieldsMasked()
        .withComments(null)
        .build()
        .filterNonNullFields(modifiedParameters);
    // The time, user and version all come from the newer of the two clusters.
    final DateTime updatedOn = updatedCluster.getLastModified();
    final String updatedBy = updatedCluster.getModifiedBy();
    final Integer version = updatedCluster.getVersion();

    return ClusterDiff.build(
        version,
        Cluster.clusterToMapWithoutType(getToolbox().getObjectMapper(), originalParameters),
        Cluster.clusterToMapWithoutType(getToolbox().getObjectMapper(), modifiedParameters),
        updatedBy,
        updatedOn,
        diffCluster.getComments()
    );
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("context", getContext())
        .toString();
  }

}
