/*
 * Storage contract for cluster configurations, kept as numbered versions. It covers creation and
 * update, optionally with Info state and flags that control validation, forcing and transactions.
 * Lookups can include or hide deleted clusters, and a handle-based lookup reads inside an open
 * transaction. getVersionForConfig picks which stored version answers a config request.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;

import java.util.List;

import org.skife.jdbi.v2.Handle;

public interface ClusterDataManager
{
  ClusterWithExtendedInfo createWithInfo(
      Cluster cluster,
      Info info,
      String requestId,
      boolean createInfo,
      boolean validate,
      boolean clusterRecreation,
      Integer clusterVersion,
      Region infraRegion
  );

  Cluster update(
      Cluster cluster,
      String requestId,
      boolean validate,
      boolean notify
  );

  ClusterWithExtendedInfo updateWithInfo(
      Cluster cluster,
      Info info,
      String requestId,
      boolean validate,
      boolean force,
      boolean ubFetchException,
      boolean allowResubmission,
      boolean useTransactionBoundaries
  );

  Cluster get(String clusterId);

  Cluster get(String clusterId, DeletedVisibility deletedVisibility);

  Cluster getOrNull(String clusterId);

  /**
   * Reads through the caller's handle, which lets code inside a transaction, such as billing, see
   * the same data.
   */
  Cluster getOrNullWithHandle(Handle handle, String clusterId, DeletedVisibility deletedVisibility);

  Cluster getVersionOrNull(
      String clusterId,
      int version
  );

  List<Cluster> getAllWithAccountId(String accountId);

  List<Cluster> getAllWithAccountId(
      String accountId,
      DeletedVisibility deletedVisibility
  );

  List<Cluster> getAllVersions(
      String clusterId,
      DeletedVisibility deletedVisibility
  );

  List<Cluster> getVersions(
      String clusterId,
      DeletedVisibility deletedVisibility,
      int versionsToKeep
  );

  List<Cluster> getAll();

  List<Cluster> getAll(final DeletedVisibility deletedVisibility);

  String delete(String clusterId, String requestId, boolean markDeleting);

  boolean isDeleted(String clusterId);

  /**
   * Returns null when the request has no cluster id or the cluster is not found. An explicit
   * config version wins; otherwise the version recorded in the cluster's Info is used, and failing
   * that the latest cluster.
   */
  default Cluster getVersionForConfig(
      ConfigRequestBody configRequestBody,
      EntityStateDataManager entityStateDataManager
  )
  {
    if (configRequestBody == null || configRequestBody.getClusterId() == null) {
      return null;
    }

    String clusterId = configRequestBody.getClusterId();
    Cluster cluster = this.getOrNull(clusterId);
    if (cluster == null) {
      return null;
    }

    if (configRequestBody.getConfigVersion() != null) {
      // The requested version may not exist, in which case getVersionOrNull yields null; the
      // latest cluster is not substituted.
      return this.getVersionOrNull(clusterId, configRequestBody.getConfigVersion());
    }

    // if the cluster entry does not have an associated cluster config version, use the latest cluster version
    Info info = entityStateDataManager.getOrNull(cluster);
    // Example: with no config version in the request and Info holding configServerClusterVersion
    // 7, version 7 of the cluster is returned; with no Info or no recorded version, the latest
    // cluster from getOrNull is returned.
    if (info == null || info.getConfigServerClusterVersion() == null) {
      return cluster;
    } else {
      return this.getVersionOrNull(clusterId, info.getConfigServerClusterVersion().intValue());
    }
  }
}
