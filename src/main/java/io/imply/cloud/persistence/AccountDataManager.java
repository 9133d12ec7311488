/*
 * Storage contract for accounts: create together with an Info state, update with flags to validate
 * and notify, look up by id or across all stored versions, list with DeletedVisibility filtering,
 * test existence and delete. Writes carry a request id.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.Info;

import java.util.List;

public interface AccountDataManager
{
  AccountWithExtendedInfo createWithInfo(
      Account account,
      Info info,
      String requestId);

  Account update(
      Account account,
      String requestId,
      boolean validate,
      boolean notify);

  Account get(String accountId);

  Account getOrNull(String accountId);

  List<Account> getAllVersions(String accountId);

  List<Account> getAll(final DeletedVisibility deletedVisibility);

  boolean exists(String accountId);

  String delete(String accountId, String requestId);
}
