package io.imply.cloud.cache;

import com.github.benmanes.caffeine.cache.Caffeine;

import java.time.Duration;

/**
 * In-process {@link Cache} on Caffeine. It holds at most 64 MiB of values, evicting the least used
 * first, and drops each entry one minute after it was written, so a change made by another process
 * on the same database shows up here within that minute.
 */
public class CaffeineCache implements Cache
{
  private static final long MAX_SIZE_BYTES = 64L * 1024 * 1024;
  private static final Duration EXPIRE_AFTER_WRITE = Duration.ofMinutes(1);

  private final com.github.benmanes.caffeine.cache.Cache<CacheKey, byte[]> cache =
      Caffeine.newBuilder()
              .maximumWeight(MAX_SIZE_BYTES)
              .<CacheKey, byte[]>weigher((key, value) -> value.length)
              .expireAfterWrite(EXPIRE_AFTER_WRITE)
              .build();

  @Override
  public byte[] get(CacheKey key)
  {
    return cache.getIfPresent(key);
  }

  @Override
  public void put(CacheKey key, byte[] value)
  {
    if (value == null) {
      cache.invalidate(key);
    } else {
      cache.put(key, value);
    }
  }

  @Override
  public void invalidate(CacheKey key)
  {
    cache.invalidate(key);
  }

  @Override
  public void invalidateAll()
  {
    cache.invalidateAll();
  }
}
