/*
 * Read-through cache over an EntityStateDataManager that stores each Info as JSON bytes under its
 * entity id. get and getOrNull check the cache first and fill it from the store on a miss. Inserts
 * and deletes go to the store first and then refresh or drop that entity's entry. The two list
 * queries bypass the cache, so they always read the store.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.function.Consumer;

import org.skife.jdbi.v2.Handle;

public class CachedEntityStateDataManager implements EntityStateDataManager
{
  private static final Logger log = new Logger(CachedEntityStateDataManager.class);

  private final EntityStateDataManager entityStateDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedEntityStateDataManager(
      EntityStateDataManager entityStateDataManager,
      Cache cache,
      ObjectMapper objectMapper
  )
  {
    this.entityStateDataManager = entityStateDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public Info insert(
      String entityKey,
      String entityId,
      EntityType entityType,
      Info entityState,
      Consumer<Handle> inTxn
  )
  {
    // The inTxn callback goes to the store unchanged; the cache is written only after the store
    // call returns, under the id on the returned Info.
    Info retVal = entityStateDataManager.insert(entityKey, entityId, entityType, entityState, inTxn);
    cache.put(CacheKey.entityState(retVal.getEntityId()), serialize(retVal));
    return retVal;
  }

  @Override
  public Info insertWithHandle(
      Handle handle,
      String entityKey,
      String entityId,
      EntityType entityType,
      Info entityState
  )
  {
    // Drops the entry instead of caching the result, so the next get reads whatever the store
    // holds once the caller's work on the handle is done.
    Info retVal = entityStateDataManager.insertWithHandle(handle, entityKey, entityId, entityType, entityState);
    cache.invalidate(CacheKey.entityState(retVal.getEntityId()));
    return retVal;
  }

  @Override
  public Info get(String entityId)
  {
    // A missing entry or bytes that fail to deserialize both count as a miss and fall through to
    // the store.
    Info retVal = deserialize(cache.get(CacheKey.entityState(entityId)));
    if (retVal == null) {
      retVal = entityStateDataManager.get(entityId);
      if (retVal != null) {
        // Keyed by the requested entityId, while the inserts key by the id on the returned Info.
        cache.put(CacheKey.entityState(entityId), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Info getOrNull(String entityId)
  {
    Info retVal = deserialize(cache.get(CacheKey.entityState(entityId)));
    if (retVal == null) {
      retVal = entityStateDataManager.getOrNull(entityId);
      if (retVal != null) {
        cache.put(CacheKey.entityState(entityId), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public List<Info> getAllWithType(EntityType entityType)
  {
    // delegate.
    return entityStateDataManager.getAllWithType(entityType);
  }

  @Override
  public List<Info> getAllInTransitionStates()
  {
    // delegate.
    return entityStateDataManager.getAllInTransitionStates();
  }

  @Override
  public String delete(String entityId)
  {
    String retVal = entityStateDataManager.delete(entityId);
    // Dropped after the store delete, so a following get reads the store instead of returning the
    // removed state.
    cache.invalidate(CacheKey.entityState(entityId));
    return retVal;
  }

  /**
   * Gives null instead of throwing on a null value or a Jackson failure; the failure is logged at
   * info.
   */
  private byte[] serialize(Info info)
  {
    if (info == null) {
      return null;
    }
    try {
      return objectMapper.writeValueAsBytes(info);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", info);
      return null;
    }
  }

  private Info deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }
    try {
      return objectMapper.readValue(data, Info.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
      return null;
    }
  }
}
