/*
 * Declares the contract for manager actions, which are read from JSON by the name in their "type"
 * property and then run through perform. Each action also reports the account ids it touches, says
 * whether only the leader may handle it, and may ask for its request to be logged at debug level.
 * A static helper returns a fixed set of read-style action classes, which callers test by exact
 * class.
 */
package io.imply.cloud.manager.action;

import com.fasterxml.jackson.annotation.JsonTypeInfo;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.manager.action.account.DescribeAccountAction;
import io.imply.cloud.manager.action.account.DescribeAccountHistoryAction;
import io.imply.cloud.manager.action.account.DescribeAccountResourcesAction;
import io.imply.cloud.manager.action.account.DescribeAccountUsageAction;
import io.imply.cloud.manager.action.account.DescribeAccountsAction;
import io.imply.cloud.manager.action.cluster.ClearNotificationsAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterDiffHistoryAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterHistoryAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterRevertAction;
import io.imply.cloud.manager.action.cluster.DescribeClustersAction;
import io.imply.cloud.manager.action.cluster.DescribeClustersByAccountAction;
import io.imply.cloud.manager.action.user.DescribeUserAction;
import io.imply.cloud.manager.action.user.DescribeUsersAction;

import java.util.Collection;
import java.util.Set;

/**
 * The JSON must carry a "type" field whose value is a registered subtype name; for example,
 * "describeCluster" maps to DescribeClusterAction through the registrations in
 * ManagerActionsModule.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
public interface Action
{
  /**
   * Executes the action.
   */
  Object perform();

  /**
   * Returns the set of account ids involved in this action, if any
   */
  Collection<String> getAccountIds();

  /**
   * If true, this action is handled only by the manager leader.
   * If false, the action is handled by all manager instances.
   */
  boolean isHandleableByLeaderOnly();

  /**
   * Off for every action unless an implementation overrides this to return true.
   */
  default boolean logRequestAsDebugLevel()
  {
    return false;
  }

  /**
   * Membership is by exact Class equality, so a subclass of a listed action does not match; a new
   * action class is absent until it is added here.
   */
  static Set<Class<? extends Action>> getNonAuditedActions()
  {
    // Holds the Describe* account, cluster and user actions plus ClearNotificationsAction.
    // DescribeNodesByAccount, DescribeClusterUpdate, DescribeClusterNodesUpdate and
    // DescribeClusterReplaceableAgents are registered as actions but are not in this set.
    return ImmutableSet.of(
        DescribeAccountAction.class,
        DescribeAccountHistoryAction.class,
        DescribeAccountResourcesAction.class,
        DescribeAccountsAction.class,
        DescribeAccountUsageAction.class,
        ClearNotificationsAction.class,
        DescribeClusterAction.class,
        DescribeClusterDiffHistoryAction.class,
        DescribeClusterHistoryAction.class,
        DescribeClusterRevertAction.class,
        DescribeClustersAction.class,
        DescribeClustersByAccountAction.class,
        DescribeUserAction.class,
        DescribeUsersAction.class
    );
  }
}
