/*
 * Wraps a ClusterNodesDataManager with a read-through byte cache, storing each ClusterNodes as
 * JSON under its cluster id. Single reads check the cache first; on a miss they load from the
 * delegate and write the result back. Writes and deletes go to the delegate first, then drop the
 * cached cluster-id list and refresh or drop the per-cluster entry. getAll keeps a separate cached
 * list of ids and reads each object from its per-cluster entry, so a list hit needs the list and
 * every entry it names.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.persistence.ClusterNodesDataManager;
import io.imply.cloud.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.skife.jdbi.v2.Handle;

public class CachedClusterNodesDataManager implements ClusterNodesDataManager
{

  private static final Logger log = new Logger(CachedClusterNodesDataManager.class);

  /**
   * Backing store that receives every cache miss, every write and every versioned lookup.
   */
  private final ClusterNodesDataManager clusterNodesDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedClusterNodesDataManager(
      ClusterNodesDataManager clusterNodesDataManager,
      Cache cache,
      ObjectMapper objectMapper
  )
  {
    this.clusterNodesDataManager = clusterNodesDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public ClusterNodes insert(
      ClusterNodes clusterNodes,
      String insertedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  )
  {
    // The store is written before the cache, so if the insert throws nothing in the cache changes;
    // the returned object, not the argument, is what gets cached.
    ClusterNodes retVal = clusterNodesDataManager.insert(
        clusterNodes,
        insertedBy,
        autoIncrementVersion,
        mergeWithPrevious);
    // The id list is dropped rather than patched, because the insert may have added a new cluster;
    // the next getAll rebuilds the list from the store.
    cache.invalidate(CacheKey.clusterNodesList());
    cache.put(CacheKey.clusterNodes(retVal.getClusterId()), serialize(retVal));
    return retVal;
  }

  @Override
  public ClusterNodes insertWithInfo(
      ClusterNodes clusterNodes,
      Info info,
      String insertedBy,
      boolean autoIncrementVersion,
      boolean updateDeployedClusterNodesVersion,
      boolean mergeWithPrevious
  )
  {
    // Same order as insert: store first, then drop the id list and cache the returned object under
    // its own cluster id.
    ClusterNodes retVal = clusterNodesDataManager.insertWithInfo(
        clusterNodes,
        info,
        insertedBy,
        autoIncrementVersion,
        updateDeployedClusterNodesVersion,
        mergeWithPrevious
    );
    cache.invalidate(CacheKey.clusterNodesList());
    cache.put(CacheKey.clusterNodes(retVal.getClusterId()), serialize(retVal));
    return retVal;
  }


  @Override
  public ClusterNodes get(String clusterId)
  {
    // A missing entry and an entry that fails to deserialize both give null here, so either case
    // falls through to the store.
    ClusterNodes retVal = deserialize(cache.get(CacheKey.clusterNodes(clusterId)));
    if (retVal == null) {
      retVal = clusterNodesDataManager.get(clusterId);
      // Only a found value is cached, so a repeated lookup for an absent id reaches the store
      // every time.
      if (retVal != null) {
        cache.put(CacheKey.clusterNodes(retVal.getClusterId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public ClusterNodes getOrNull(String clusterId)
  {
    ClusterNodes retVal = deserialize(cache.get(CacheKey.clusterNodes(clusterId)));
    if (retVal == null) {
      // Same read-through path as get, using the delegate's null-returning lookup on a miss.
      retVal = clusterNodesDataManager.getOrNull(clusterId);
      if (retVal != null) {
        cache.put(CacheKey.clusterNodes(retVal.getClusterId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public ClusterNodes getVersionOrNull(String clusterId, int version)
  {
    // multiple versions of cluster nodes are not cached, hence delegate.
    return clusterNodesDataManager.getVersionOrNull(clusterId, version);
  }

  @Override
  public List<ClusterNodes> getAll()
  {
    // Null here means the id list or one of its entries is missing or unreadable, and the whole
    // list is then reloaded from the store.
    List<ClusterNodes> retVal = getCachedClusterNodesList();
    if (retVal == null) {
      retVal = clusterNodesDataManager.getAll();
      if (retVal != null) {
        // Rewrites every per-cluster entry from the fresh list before writing the id list, so a
        // later getAll can hit.
        cacheClusterNodesList(retVal);
      }
    }

    return retVal;
  }

  @Override
  public String deleteWithHandle(
      Handle handle,
      String clusterId,
      String deletedBy
  )
  {
    String retVal = clusterNodesDataManager.deleteWithHandle(handle, clusterId, deletedBy);
    // Both the list and the single entry are dropped after the store delete, so neither getAll nor
    // get can return the removed cluster from the cache.
    cache.invalidate(CacheKey.clusterNodesList());
    cache.invalidate(CacheKey.clusterNodes(clusterId));
    return retVal;
  }

  /**
   * Returns null instead of throwing when the value is null or Jackson cannot write it, so a
   * serialization failure only logs at info and does not fail the caller.
   */
  private byte[] serialize(ClusterNodes clusterNodes)
  {
    if (clusterNodes == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(clusterNodes);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", clusterNodes);
      return null;
    }
  }

  /**
   * Unreadable bytes are logged and returned as null, which the readers treat as a miss and send
   * to the store.
   */
  private ClusterNodes deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.readValue(data, ClusterNodes.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }


  /**
   * Per-cluster entries are written before the id list, and the id list is written only when
   * every entry was written.
   */
  private void cacheClusterNodesList(List<ClusterNodes> clusterNodesList)
  {
    // put those individual cluster nodes in cache and finally the clusterId list.
    if (clusterNodesList == null) {
      return;
    }
    List<String> clusterIds = new ArrayList<>();
    for (ClusterNodes clusterNodes : clusterNodesList) {
      try {
        // Serializes inline rather than through serialize, so a failure throws into the catch
        // instead of putting a null entry.
        cache.put(CacheKey.clusterNodes(clusterNodes.getClusterId()), objectMapper.writeValueAsBytes(clusterNodes));
        clusterIds.add(clusterNodes.getClusterId());
      }
      catch (Exception e) {
        log.info(e, "Cache serialization failed for clusterId [%s]", clusterNodes.getClusterId());
        // Stops at the first failure and drops any cached list; entries already written stay, but
        // without a list the next getAll reloads from the store.
        cache.invalidate(CacheKey.clusterNodesList());
        return;
      }
    }
    try {
      // If this write fails it is only logged; the per-cluster entries remain and getAll keeps
      // reloading from the store until a list is written.
      cache.put(CacheKey.clusterNodesList(), objectMapper.writeValueAsBytes(clusterIds));
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", clusterIds);
    }
  }

  /**
   * Rebuilds the list in the cached id order; e.g. a cached list [a, b] with only a's entry
   * present returns null, not [a], while an empty cached id list returns an empty list as a hit.
   */
  private List<ClusterNodes> getCachedClusterNodesList()
  {
    byte[] bClusterNodesList = cache.get(CacheKey.clusterNodesList());
    if (bClusterNodesList == null) {
      return null;
    }
    try {
      // The anonymous TypeReference keeps the List<String> element type at runtime, which
      // List.class alone cannot give Jackson.
      List<String> clusterIds = objectMapper.readValue(bClusterNodesList, new TypeReference<List<String>>()
      {
      });
      List<ClusterNodes> clusterNodesList = new ArrayList<>();
      for (String clusterId : clusterIds) {
        byte[] bClusterNodes = cache.get(CacheKey.clusterNodes(clusterId));
        if (bClusterNodes == null) {
          return null;
        }
        clusterNodesList.add(objectMapper.readValue(bClusterNodes, ClusterNodes.class));
      }
      return clusterNodesList;
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }
}
