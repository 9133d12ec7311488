/*
 * Read-through cache in front of another ClusterDataManager, storing Jackson-encoded Clusters
 * under several key families: by id, by id and DeletedVisibility, and by id and version. Cluster
 * lists are cached as a JSON array of ids under CacheKey.clusterList, keyed by account id or by an
 * ALL_ name for the full list. The bodies for those ids are stored under the (id, visibility)
 * keys, and getCachedClusterList reassembles a list from them. Writes go to the wrapped manager
 * first; create and update refresh the id key and drop dependent keys, while delete clears the
 * whole cache. History, version lists and isDeleted always come from the wrapped manager.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.skife.jdbi.v2.Handle;

public class CachedClusterDataManager implements ClusterDataManager
{
  private static final Logger log = new Logger(CachedClusterDataManager.class);
  private final ClusterDataManager clusterDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedClusterDataManager(ClusterDataManager clusterDataManager, Cache cache, ObjectMapper objectMapper)
  {
    this.clusterDataManager = clusterDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public ClusterWithExtendedInfo createWithInfo(
      Cluster cluster,
      Info info,
      String createdBy,
      boolean createEmptyClusterNodesEntry,
      boolean updateProposedClusterVersion,
      boolean updateConfigServerClusterVersion,
      Integer clusterLimit,
      Region region
  )
  {
    ClusterWithExtendedInfo retVal = clusterDataManager.createWithInfo(
        cluster,
        info,
        createdBy,
        createEmptyClusterNodesEntry,
        updateProposedClusterVersion,
        updateConfigServerClusterVersion,
        clusterLimit,
        region
    );
    // A new cluster changes the account's list and the list of all clusters (see getAll) under
    // every visibility, so those list keys are dropped.
    String accountId = retVal.getCluster().getAccountId();
    // Dropping the account's list keys makes the next list read reload from the wrapped manager,
    // so the new cluster is included.
    cache.put(CacheKey.cluster(retVal.getCluster().getClusterId()), serialize(retVal.getCluster()));
    cache.invalidate(CacheKey.clusterList(accountId, DeletedVisibility.HIDE));
    cache.invalidate(CacheKey.clusterList(accountId, DeletedVisibility.SHOW_ALL));
    cache.invalidate(CacheKey.clusterList(accountId, DeletedVisibility.SHOW_RECENT));
    // This loop covers every DeletedVisibility value for the ALL_ lists, so any visibility added
    // later is handled here as well.
    for (DeletedVisibility deletedVisibility : DeletedVisibility.values()) {
      cache.invalidate(CacheKey.clusterList(allClustersListName(deletedVisibility), deletedVisibility));
    }
    return retVal;
  }

  @Override
  public Cluster update(
      Cluster cluster,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  )
  {
    Cluster retVal = clusterDataManager.update(cluster, updatedBy, autoIncrementVersion, mergeWithPrevious);
    // The plain id key is overwritten with the new value, but the visibility-scoped entries are
    // dropped, so the next get(id, visibility) reloads from the wrapped manager.
    cache.put(CacheKey.cluster(retVal.getClusterId()), serialize(retVal));
    cache.invalidate(CacheKey.cluster(retVal.getClusterId(), DeletedVisibility.HIDE));
    cache.invalidate(CacheKey.cluster(retVal.getClusterId(), DeletedVisibility.SHOW_ALL));
    cache.invalidate(CacheKey.cluster(retVal.getClusterId(), DeletedVisibility.SHOW_RECENT));
    return retVal;
  }

  @Override
  public ClusterWithExtendedInfo updateWithInfo(
      Cluster cluster,
      Info info,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious,
      boolean updateDeployedClusterVersion,
      boolean updateConfigServerClusterVersion,
      boolean updateProposedClusterVersion
  )
  {
    ClusterWithExtendedInfo retVal = clusterDataManager.updateWithInfo(
        cluster,
        info,
        updatedBy,
        autoIncrementVersion,
        mergeWithPrevious,
        updateDeployedClusterVersion,
        updateConfigServerClusterVersion,
        updateProposedClusterVersion
    );
    // The id is read from the returned cluster, not the argument, so the keys match what was
    // stored.
    String clusterId = retVal.getCluster().getClusterId();
    cache.put(CacheKey.cluster(clusterId), serialize(retVal.getCluster()));
    cache.invalidate(CacheKey.cluster(clusterId, DeletedVisibility.HIDE));
    cache.invalidate(CacheKey.cluster(clusterId, DeletedVisibility.SHOW_ALL));
    cache.invalidate(CacheKey.cluster(clusterId, DeletedVisibility.SHOW_RECENT));
    return retVal;
  }

  @Override
  public Cluster get(String clusterId)
  {
    Cluster retVal = deserialize(cache.get(CacheKey.cluster(clusterId)));
    if (retVal == null) {
      retVal = clusterDataManager.get(clusterId);
      if (retVal != null) {
        cache.put(CacheKey.cluster(retVal.getClusterId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Cluster get(String clusterId, DeletedVisibility deletedVisibility)
  {
    // Cached under the (id, visibility) key, the same key cacheClusterList fills, so a list load
    // also warms these lookups.
    Cluster retVal = deserialize(cache.get(CacheKey.cluster(clusterId, deletedVisibility)));
    if (retVal == null) {
      retVal = clusterDataManager.get(clusterId, deletedVisibility);
      if (retVal != null) {
        cache.put(CacheKey.cluster(retVal.getClusterId(), deletedVisibility), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Cluster getOrNull(String clusterId)
  {
    Cluster retVal = deserialize(cache.get(CacheKey.cluster(clusterId)));
    if (retVal == null) {
      retVal = clusterDataManager.getOrNull(clusterId);
      if (retVal != null) {
        cache.put(CacheKey.cluster(retVal.getClusterId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Cluster getOrNullWithHandle(Handle handle, String clusterId, DeletedVisibility deletedVisibility)
  {
    // Reads and writes the plain id key, so the handle is only used on a miss and
    // deletedVisibility does not select the cache entry.
    Cluster retVal = deserialize(cache.get(CacheKey.cluster(clusterId)));
    if (retVal == null) {
      retVal = clusterDataManager.getOrNullWithHandle(handle, clusterId, deletedVisibility);
      if (retVal != null) {
        cache.put(CacheKey.cluster(retVal.getClusterId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Cluster getVersionOrNull(String clusterId, int version)
  {
    // Entries are keyed by version as well as id, so updates to the cluster do not touch them.
    Cluster retVal = deserialize(cache.get(CacheKey.cluster(clusterId, version)));
    if (retVal == null) {
      retVal = clusterDataManager.getVersionOrNull(clusterId, version);
      if (retVal != null) {
        cache.put(CacheKey.cluster(retVal.getClusterId(), version), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public List<Cluster> getAllWithAccountId(String accountId)
  {
    // Shares the HIDE list key with the two-argument form, so either call can fill the cache for
    // the other.
    List<Cluster> retVal = getCachedClusterList(accountId, DeletedVisibility.HIDE);
    if (retVal == null) {
      retVal = clusterDataManager.getAllWithAccountId(accountId);
      if (retVal != null) {
        cacheClusterList(retVal, accountId, DeletedVisibility.HIDE);
      }
    }
    return retVal;
  }

  @Override
  public List<Cluster> getAllWithAccountId(String accountId, DeletedVisibility deletedVisibility)
  {
    List<Cluster> retVal = getCachedClusterList(accountId, deletedVisibility);
    if (retVal == null) {
      retVal = clusterDataManager.getAllWithAccountId(accountId, deletedVisibility);
      if (retVal != null) {
        cacheClusterList(retVal, accountId, deletedVisibility);
      }
    }
    return retVal;
  }

  @Override
  public List<Cluster> getAllVersions(String clusterId, DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.getAllVersions(clusterId, deletedVisibility);
  }

  @Override
  public List<Cluster> getVersions(String clusterId, DeletedVisibility deletedVisibility, int limit)
  {
    return clusterDataManager.getVersions(clusterId, deletedVisibility, limit);
  }

  @Override
  public List<Cluster> getAll()
  {
    // Defaults to HIDE, which shares its cache entry with getAll(DeletedVisibility.HIDE).
    return getAll(DeletedVisibility.HIDE);
  }

  @Override
  public List<Cluster> getAll(DeletedVisibility deletedVisibility)
  {
    // the ALL_ prefix keeps the full list apart from the per-account lists
    String cacheName = allClustersListName(deletedVisibility);
    List<Cluster> retVal = getCachedClusterList(cacheName, deletedVisibility);
    if (retVal == null) {
      retVal = clusterDataManager.getAll(deletedVisibility);
      if (retVal != null) {
        cacheClusterList(retVal, cacheName, deletedVisibility);
      }
    }
    return retVal;
  }

  @Override
  public String delete(String clusterId, String deletedBy, boolean deleteClusterNodesEntry)
  {
    String retVal = clusterDataManager.delete(clusterId, deletedBy, deleteClusterNodesEntry);
    // Clears every entry in this Cache, not just this cluster's keys, because the deleted cluster
    // may appear in account lists, ALL_ lists and visibility entries.
    cache.invalidateAll();
    return retVal;
  }

  @Override
  public boolean isDeleted(String clusterId)
  {
    return clusterDataManager.isDeleted(clusterId);
  }

  /**
   * Builds the list-key name for the full cluster list: "ALL_" followed by the visibility's
   * toString.
   */
  private static String allClustersListName(DeletedVisibility deletedVisibility)
  {
    return String.format("%s_%s", "ALL", deletedVisibility.toString());
  }

  /**
   * Returns null for a null cluster or on a Jackson failure, logging the error; callers pass that
   * result to cache.put as it is.
   */
  private byte[] serialize(Cluster cluster)
  {
    if (cluster == null) {
      return null;
    }

    try {
      return objectMapper.writeValueAsBytes(cluster);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", cluster);
    }
    return null;
  }

  /**
   * Decode failures are logged and return null, which every caller treats as a miss.
   */
  private Cluster deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }

    try {
      return objectMapper.readValue(data, Cluster.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
    }
    return null;
  }

  /**
   * A null list or null key caches nothing. A cluster that fails to serialize is logged, and then
   * no id list is cached, so a cached list always names every cluster.
   */
  private void cacheClusterList(List<Cluster> clusters, String accountId, DeletedVisibility deletedVisibility)
  {
    if (clusters == null || accountId == null) {
      return;
    }

    // Ids are collected in list order, so a later read rebuilds the clusters in the same order.
    List<String> clusterIds = new ArrayList<>();
    for (Cluster cluster : clusters) {
      try {
        cache.put(
            CacheKey.cluster(cluster.getClusterId(), deletedVisibility),
            objectMapper.writeValueAsBytes(cluster)
        );
        clusterIds.add(cluster.getClusterId());
      }
      catch (Exception e) {
        log.info(e, "Cache serialization failed for clusterId [%s]", cluster.getClusterId());
        // The stale id list is removed so it cannot be served. Bodies already written by earlier
        // iterations stay cached, but no list refers to them.
        cache.invalidate(CacheKey.clusterList(accountId, deletedVisibility));
        return;
      }
    }

    try {
      // An empty cluster list is cached as an empty id array, so getCachedClusterList returns an
      // empty list as a hit rather than null.
      cache.put(CacheKey.clusterList(accountId, deletedVisibility), objectMapper.writeValueAsBytes(clusterIds));
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", clusterIds);
    }
  }

  /**
   * Returns null on any miss so callers reload the whole list. For example, with ids ["a","b"]
   * cached and the body for "b" evicted, the result is null, and the caller fetches and re-caches
   * both.
   */
  private List<Cluster> getCachedClusterList(String accountId, DeletedVisibility deletedVisibility)
  {
    byte[] bClusterList = cache.get(CacheKey.clusterList(accountId, deletedVisibility));
    if (bClusterList == null) {
      return null;
    }

    try {
      // A malformed id list throws into the catch below and is treated as a miss.
      List<String> clusterIds = objectMapper.readValue(bClusterList, new TypeReference<List<String>>(){});
      List<Cluster> clusters = new ArrayList<>();
      for (String clusterId : clusterIds) {
        byte[] bCluster = cache.get(CacheKey.cluster(clusterId, deletedVisibility));
        // If any entry is missing, treat the whole list as not cached
        if (bCluster == null) {
          return null;
        }
        clusters.add(objectMapper.readValue(bCluster, Cluster.class));
      }
      return clusters;
    }
    catch (Exception e) {
      // A decode failure of either the id list or any body gives null, so the caller falls back to
      // the wrapped manager.
      log.info(e, "Cache deserialization failed");
    }
    return null;
  }

}
