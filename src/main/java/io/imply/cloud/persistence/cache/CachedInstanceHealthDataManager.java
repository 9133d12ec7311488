/*
 * Read-through cache over an InstanceHealthDataManager, storing each InstanceHealth as JSON bytes
 * under its composite key. getOrNull checks the cache first and fills it from the store on a miss;
 * insert caches the stored result and delete drops the entry after the store call. Both list
 * queries go straight to the store and never touch the cache.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceHealth;
import io.imply.cloud.persistence.InstanceHealthDataManager;
import io.imply.cloud.util.Logger;

import java.util.List;

public class CachedInstanceHealthDataManager implements InstanceHealthDataManager
{

  private static final Logger log = new Logger(CachedInstanceHealthDataManager.class);

  private final InstanceHealthDataManager instanceHealthDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedInstanceHealthDataManager(
      InstanceHealthDataManager instanceHealthDataManager,
      Cache cache,
      ObjectMapper objectMapper
  )
  {
    this.instanceHealthDataManager = instanceHealthDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public InstanceHealth insert(InstanceHealth instanceHealth)
  {
    InstanceHealth retVal = instanceHealthDataManager.insert(instanceHealth);
    // Cached under the key taken from the returned object, after the store call has returned.
    cache.put(CacheKey.instanceHealth(retVal.getKey()), serialize(retVal));
    return retVal;
  }

  @Override
  public InstanceHealth getOrNull(
      String clusterId,
      String instanceId,
      ImplyNodeType implyNodeType
  )
  {
    // The lookup key comes from createKey on the three arguments, while writes use getKey on the
    // stored object; a cache hit depends on both giving the same string.
    String key = InstanceHealth.createKey(clusterId, instanceId, implyNodeType);
    InstanceHealth retVal = deserialize(cache.get(CacheKey.instanceHealth(key)));
    if (retVal == null) {
      retVal = instanceHealthDataManager.getOrNull(clusterId, instanceId, implyNodeType);
      if (retVal != null) {
        // Only non-null results are cached, so a lookup for an instance without health data
        // reaches the store every time.
        cache.put(CacheKey.instanceHealth(retVal.getKey()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public List<InstanceHealth> getAllFailedInstances()
  {
    // Not cached; each call reads the store.
    return instanceHealthDataManager.getAllFailedInstances();
  }

  @Override
  public List<InstanceHealth> getAllForCluster(String clusterId)
  {
    return instanceHealthDataManager.getAllForCluster(clusterId);
  }

  @Override
  public String delete(String key)
  {
    String retVal = instanceHealthDataManager.delete(key);
    // delete takes the composite key directly, and the entry is dropped only after the store
    // delete returns.
    cache.invalidate(CacheKey.instanceHealth(key));
    return retVal;
  }

  private byte[] serialize(InstanceHealth instanceHealth)
  {
    if (instanceHealth == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(instanceHealth);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", instanceHealth);
      return null;
    }
  }

  private InstanceHealth deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.readValue(data, InstanceHealth.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }
}
