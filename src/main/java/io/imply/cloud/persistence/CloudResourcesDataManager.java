/*
 * Stores one CloudResources record per cluster id, with insert, get and getOrNull lookups, an
 * existence check and two delete forms.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.CloudResources;

public interface CloudResourcesDataManager
{
  CloudResources insert(String clusterId, CloudResources cloudResources);

  CloudResources get(String clusterId);

  CloudResources getOrNull(String clusterId);

  boolean exists(String clusterId);

  String delete(String clusterId);

  boolean deleteQuietly(String clusterId);
}
