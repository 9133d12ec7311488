/*
 * Implements BillingDataManager without storage: each method ignores its arguments and returns
 * null, so getAllWithAccountId gives null, not an empty list. PersistenceModule selects it for
 * on-premises deployments.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.BillingEntry;

import java.util.List;

import org.skife.jdbi.v2.Handle;

public class NoopBillingDataManager implements BillingDataManager
{
  @Override
  public BillingEntry insert(final BillingEntry billingEntry)
  {
    return null;
  }

  @Override
  public BillingEntry insertWithHandle(final Handle handle, final BillingEntry billingEntry)
  {
    return null;
  }

  @Override
  public List<BillingEntry> getAllWithAccountId(final String accountId)
  {
    return null;
  }
}
