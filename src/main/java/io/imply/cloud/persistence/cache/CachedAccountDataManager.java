/*
 * Read-through cache in front of another AccountDataManager, storing each Account as
 * Jackson-encoded bytes under CacheKey.account(accountId). Writes go to the wrapped manager first,
 * and the cached entry is then refreshed from the value it returns; delete invalidates the key.
 * Single-account reads try the cache and fall back to the wrapped manager, caching any non-null
 * result. Version and list queries are never cached. serialize and deserialize log failures and
 * return null, so a bad cached entry behaves like a miss.
 */
package io.imply.cloud.persistence.cache;

import com.fasterxml.jackson.databind.ObjectMapper;

import io.imply.cloud.cache.Cache;
import io.imply.cloud.cache.CacheKey;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.Logger;

import java.util.List;

public class CachedAccountDataManager implements AccountDataManager
{
  private static final Logger log = new Logger(CachedAccountDataManager.class);
  private final AccountDataManager accountDataManager;
  private final Cache cache;
  private final ObjectMapper objectMapper;

  public CachedAccountDataManager(AccountDataManager accountDataManager, Cache cache, ObjectMapper objectMapper)
  {
    this.accountDataManager = accountDataManager;
    this.cache = cache;
    this.objectMapper = objectMapper;
  }

  @Override
  public AccountWithExtendedInfo createWithInfo(Account account, Info info, String createdBy)
  {
    AccountWithExtendedInfo retVal = accountDataManager.createWithInfo(account, info, createdBy);
    // The key comes from the returned account, so an id assigned during creation is used.
    cache.put(CacheKey.account(retVal.getAccount().getAccountId()), serialize(retVal.getAccount()));
    return retVal;
  }

  @Override
  public Account update(
      Account account,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  )
  {
    Account retVal = accountDataManager.update(account, updatedBy, autoIncrementVersion, mergeWithPrevious);
    cache.put(CacheKey.account(retVal.getAccountId()), serialize(retVal));
    return retVal;
  }

  @Override
  public Account get(String accountId)
  {
    // A null here means either no entry or bytes that failed to decode; both fall through to the
    // wrapped manager.
    Account retVal = deserialize(cache.get(CacheKey.account(accountId)));
    if (retVal == null) {
      retVal = accountDataManager.get(accountId);
      if (retVal != null) {
        cache.put(CacheKey.account(retVal.getAccountId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public Account getOrNull(String accountId)
  {
    Account retVal = deserialize(cache.get(CacheKey.account(accountId)));
    if (retVal == null) {
      retVal = accountDataManager.getOrNull(accountId);
      if (retVal != null) {
        cache.put(CacheKey.account(retVal.getAccountId()), serialize(retVal));
      }
    }
    return retVal;
  }

  @Override
  public List<Account> getAllVersions(String accountId)
  {
    // Version history and the full account list always come from the wrapped manager.
    return accountDataManager.getAllVersions(accountId);
  }

  @Override
  public List<Account> getAll(DeletedVisibility deletedVisibility)
  {
    return accountDataManager.getAll(deletedVisibility);
  }

  @Override
  public boolean exists(String accountId)
  {
    Account retVal = deserialize(cache.get(CacheKey.account(accountId)));
    if (retVal == null) {
      // getOrNull rather than get, so an unknown id yields false through the null check below; a
      // found account is cached as a side effect.
      retVal = accountDataManager.getOrNull(accountId);
      if (retVal != null) {
        cache.put(CacheKey.account(retVal.getAccountId()), serialize(retVal));
      }
    }
    return retVal != null;
  }

  @Override
  public String delete(String accountId, String deletedBy)
  {
    String retVal = accountDataManager.delete(accountId, deletedBy);
    // Invalidation runs after the wrapped delete returns, so if that call throws, the cached entry
    // stays.
    cache.invalidate(CacheKey.account(accountId));
    return retVal;
  }

  /**
   * Returns null for a null account or when Jackson fails, logging the failure at info level.
   */
  private byte[] serialize(Account account)
  {
    if (account == null) {
      return null;
    }

    try {
      return objectMapper.writeValueAsBytes(account);
    }
    catch (Exception e) {
      log.info(e, "Cache serialization failed: %s", account);
    }
    return null;
  }

  /**
   * Any decode failure is logged and turned into null, which callers treat as a cache miss.
   */
  private Account deserialize(byte[] data)
  {
    if (data == null) {
      return null;
    }

    try {
      return objectMapper.readValue(data, Account.class);
    }
    catch (Exception e) {
      log.info(e, "Cache deserialization failed");
    }
    return null;
  }


}
