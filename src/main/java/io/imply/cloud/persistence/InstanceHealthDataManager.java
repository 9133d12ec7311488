/*
 * Declares storage for health records of single instances, looked up by cluster, instance and node
 * type, with lists of failed instances or of one cluster's instances, and deletion by cluster id.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceHealth;

import java.util.List;

public interface InstanceHealthDataManager
{
  InstanceHealth insert(InstanceHealth instanceHealth);

  InstanceHealth getOrNull(String clusterId, String instanceId, ImplyNodeType nodeType);

  List<InstanceHealth> getAllFailedInstances();

  List<InstanceHealth> getAllForCluster(String clusterId);

  String delete(String clusterId);
}
