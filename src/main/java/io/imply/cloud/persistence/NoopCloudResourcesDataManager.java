/*
 * Implements CloudResourcesDataManager without storage: inserts, lookups and delete return null,
 * and exists and deleteQuietly return false, so every id appears absent. PersistenceModule selects
 * it when the deployment is none of AWS, SaaS or IOW.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.CloudResources;

public class NoopCloudResourcesDataManager implements CloudResourcesDataManager
{
  @Override
  public CloudResources insert(final String id, final CloudResources cloudResources)
  {
    return null;
  }

  @Override
  public CloudResources get(final String id)
  {
    return null;
  }

  @Override
  public CloudResources getOrNull(final String id)
  {
    return null;
  }

  @Override
  public boolean exists(final String id)
  {
    return false;
  }

  @Override
  public String delete(final String id)
  {
    return null;
  }

  @Override
  public boolean deleteQuietly(final String id)
  {
    return false;
  }
}
