/*
 * Stores billing entries either on their own or through a caller's open JDBI Handle, so the write
 * joins that handle's transaction, and lists the entries of an account.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.imply.cloud.model.BillingEntry;

import java.util.List;

import org.skife.jdbi.v2.Handle;

public interface BillingDataManager
{
  BillingEntry insert(BillingEntry billingEntry);

  BillingEntry insertWithHandle(Handle handle, BillingEntry billingEntry) throws JsonProcessingException;

  List<BillingEntry> getAllWithAccountId(String accountId);
}
