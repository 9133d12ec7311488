/*
 * Base class for actions aimed at one cluster by id. It authorizes the caller against the account
 * that owns the cluster, reading that account from the cluster record on first use and caching it.
 * Subclasses reach the id through getClusterId and its state through getInfo.
 */
package io.imply.cloud.manager.action.cluster;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;

import java.util.Collection;
import java.util.Map;

public abstract class ClusterAuthenticatedAction extends AuthenticatedAction
{
  public ClusterAuthenticatedAction(
      ManagerToolbox toolbox,
      Map<String, String> context,
      String principal,
      String clusterId
  )
  {
    super(toolbox, context, principal);
    this.clusterId = clusterId;
  }

  private final String clusterId;
  /**
   * Null until getAccountId runs for the first time; after that it holds the cached owner account,
   * so later calls skip the lookup.
   */
  private String accountId;

  protected String getClusterId()
  {
    return clusterId;
  }

  /**
   * Shortcut for looking up Info by clusterId.
   */
  protected Info getInfo()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");
    return getToolbox().getEntityStateDataManager().get(clusterId);
  }

  @Override
  public Collection<String> getAccountIds()
  {
    return ImmutableList.of(getAccountId());
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // A user passes only if one of their account ids is the account that owns this cluster.
    return principal.getAccountIds().contains(getAccountId());
  }

  private String getAccountId()
  {
    if (accountId == null) {
      Preconditions.checkArgument(clusterId != null, "[clusterId] required");
      // SHOW_RECENT lets a recently deleted cluster still resolve its account, so actions on such
      // a cluster can still be authorized.
      accountId = getToolbox().getClusterDataManager()
                              .get(clusterId, DeletedVisibility.SHOW_RECENT)
                              .getAccountId();
    }

    return accountId;
  }
}
