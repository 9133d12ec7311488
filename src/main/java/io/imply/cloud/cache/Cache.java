package io.imply.cloud.cache;

/**
 * A shared cache of serialized objects (JSON bytes) under {@link CacheKey}s, used by the
 * persistence/cache wrappers in front of the SQL data managers. A miss reads as null.
 */
public interface Cache
{
  byte[] get(CacheKey key);

  /**
   * A null value removes the entry, so a value that failed to serialize never leaves an old one
   * behind.
   */
  void put(CacheKey key, byte[] value);

  void invalidate(CacheKey key);

  void invalidateAll();
}
