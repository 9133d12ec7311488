/*
 * Declares storage for entity state records (Info), each stored under an id and tagged with an
 * entity id and an EntityType. The default overloads take those values from an Account, Cluster or
 * Info and pass them to the abstract methods. Lookups come in a form that goes through get and a
 * form that goes through getOrNull.
 */
package io.imply.cloud.persistence;

import com.google.common.base.Preconditions;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;

import java.util.List;
import java.util.function.Consumer;

import org.skife.jdbi.v2.Handle;

public interface EntityStateDataManager
{
  Info insert(String id, String entityId, EntityType entityType, Info entityState, Consumer<Handle> onFirstInsert);

  /**
   * Takes a handle from the caller so the insert can join a transaction that is already open;
   * SQLAccountDataManager.createWithInfo uses it this way to create an account and its state
   * together.
   */
  Info insertWithHandle(Handle handle, String id, String entityId, EntityType entityType, Info entityState);

  Info get(String id);

  Info getOrNull(String id);

  List<Info> getAllWithType(EntityType entityType);

  List<Info> getAllInTransitionStates();

  String delete(String id);

  default Info insert(Account account, Info entityState)
  {
    return insert(account.key(), account.getAccountId(), EntityType.ACCOUNT, entityState, null);
  }

  default Info insert(Cluster cluster, Info entityState)
  {
    return insert(cluster.key(), cluster.getClusterId(), EntityType.CLUSTER, entityState, null);
  }

  default Info insert(Info info, Info entityState)
  {
    return insert(info.getKey(), info.getEntityId(), info.getEntityType(), entityState, null);
  }

  default Info get(Cluster cluster)
  {
    return get(Preconditions.checkNotNull(cluster, "cluster").getClusterId());
  }

  default Info get(Account account)
  {
    return get(Preconditions.checkNotNull(account, "account").getAccountId());
  }

  default Info get(Info info)
  {
    return get(Preconditions.checkNotNull(info, "info").getEntityId());
  }

  default Info getOrNull(Cluster cluster)
  {
    // Returns null at once when the cluster has no id yet, so getOrNull is never called with a
    // null id; a null cluster still fails the precondition.
    return Preconditions.checkNotNull(cluster, "cluster").getClusterId() == null
           ? null
           : getOrNull(cluster.getClusterId());
  }

  default Info getOrNull(Account account)
  {
    return Preconditions.checkNotNull(account, "account").getAccountId() == null
           ? null
           : getOrNull(account.getAccountId());
  }

  default String delete(Info info)
  {
    return delete(info.getEntityId());
  }
}
