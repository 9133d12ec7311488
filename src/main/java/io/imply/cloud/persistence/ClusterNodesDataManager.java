/*
 * Storage contract for the node lists of clusters, versioned per cluster id. It offers plain or
 * Info-bearing inserts with validation, notification, force and truncate flags, lookups by id or
 * version, listing, and deletion inside a caller's handle.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;

import java.util.List;

import org.skife.jdbi.v2.Handle;

public interface ClusterNodesDataManager
{
  ClusterNodes insert(
      ClusterNodes clusterNodes,
      String requestId,
      boolean validate,
      boolean force
  );

  ClusterNodes insertWithInfo(
      ClusterNodes clusterNodes,
      Info info,
      String requestId,
      boolean validate,
      boolean notify,
      boolean truncate
  );

  ClusterNodes get(String clusterId);

  ClusterNodes getOrNull(String clusterId);

  ClusterNodes getVersionOrNull(
      String clusterId,
      int version
  );

  List<ClusterNodes> getAll();

  /**
   * Deletion takes a project id as well as the cluster id and runs on the caller's handle.
   */
  String deleteWithHandle(Handle handle, String clusterId, String projectId);
}
