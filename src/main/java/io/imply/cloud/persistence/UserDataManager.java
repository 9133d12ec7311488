/*
 * Declares user persistence: create, versioned update with optional merge into the previous
 * record, lookups by id or account, and deletion, with writes naming the acting user.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.User;

import java.util.List;

public interface UserDataManager
{
  User create(User user, String createdBy);

  User update(User user, String updatedBy, boolean autoIncrementVersion, boolean mergeWithPrevious);

  User get(String userId);

  User getOrNull(String userId);

  List<User> getAllWithAccountId(String accountId);

  String delete(String userId, String deletedBy);
}
