/*
 * Hooks the manager actions into the application's JSON handling by mapping each type name to an
 * Action class. Jackson uses these names to pick the concrete class when it reads the "type"
 * property declared on Action, so a request such as {"type":"stopCluster", ...} becomes a
 * StopClusterAction. The module adds no Guice overrides and no bindings; its only contribution is
 * the Jackson module.
 */
package io.imply.cloud.manager.action;

import com.fasterxml.jackson.databind.jsontype.NamedType;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.google.common.collect.ImmutableList;
import com.google.inject.Binder;

import io.imply.cloud.guice.ApplicationModule;
import io.imply.cloud.manager.action.account.CreateAccountAction;
import io.imply.cloud.manager.action.account.CreateAccountNetworkStackAction;
import io.imply.cloud.manager.action.account.DeleteAccountAction;
import io.imply.cloud.manager.action.account.DeleteAccountNetworkStackAction;
import io.imply.cloud.manager.action.account.DescribeAccountAction;
import io.imply.cloud.manager.action.account.DescribeAccountHistoryAction;
import io.imply.cloud.manager.action.account.DescribeAccountResourcesAction;
import io.imply.cloud.manager.action.account.DescribeAccountUsageAction;
import io.imply.cloud.manager.action.account.DescribeAccountsAction;
import io.imply.cloud.manager.action.account.DescribeNodesByAccountAction;
import io.imply.cloud.manager.action.account.UpdateAccountAction;
import io.imply.cloud.manager.action.cluster.CancelClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.ClearNotificationsAction;
import io.imply.cloud.manager.action.cluster.CreateClusterAction;
import io.imply.cloud.manager.action.cluster.DeleteClusterAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterDiffHistoryAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterHistoryAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterNodesUpdateAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterReplaceableAgentsAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterRevertAction;
import io.imply.cloud.manager.action.cluster.DescribeClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.DescribeClustersAction;
import io.imply.cloud.manager.action.cluster.DescribeClustersByAccountAction;
import io.imply.cloud.manager.action.cluster.NotifyAgentReplacedAction;
import io.imply.cloud.manager.action.cluster.PauseClusterAction;
import io.imply.cloud.manager.action.cluster.RdsUpdateAction;
import io.imply.cloud.manager.action.cluster.RestartClusterAction;
import io.imply.cloud.manager.action.cluster.RetryClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.RevertClusterAction;
import io.imply.cloud.manager.action.cluster.RollbackClusterUpdateAction;
import io.imply.cloud.manager.action.cluster.SkipToClusterUpdateStageAction;
import io.imply.cloud.manager.action.cluster.StartClusterAction;
import io.imply.cloud.manager.action.cluster.StopClusterAction;
import io.imply.cloud.manager.action.cluster.SwitchToHardUpdateAction;
import io.imply.cloud.manager.action.cluster.TerminateInstanceAction;
import io.imply.cloud.manager.action.cluster.UpdateClusterAction;
import io.imply.cloud.manager.action.cluster.UpdateClusterAgentsAction;
import io.imply.cloud.manager.action.cluster.UpdateClusterNodesAction;
import io.imply.cloud.manager.action.cluster.ValidateClusterAction;
import io.imply.cloud.manager.action.user.CreateUserAction;
import io.imply.cloud.manager.action.user.DeleteUserAction;
import io.imply.cloud.manager.action.user.DescribeUserAction;
import io.imply.cloud.manager.action.user.DescribeUsersAction;
import io.imply.cloud.manager.action.user.UpdateUserAction;

import java.util.Collections;
import java.util.List;

/**
 * Plugs into the application through the three ApplicationModule methods, of which only
 * getJacksonModules supplies anything.
 */
public class ManagerActionsModule implements ApplicationModule
{
  /**
   * Returns a one-element list holding a SimpleModule named after the runtime class, which here is
   * "ManagerActionsModule". Forty-five subtypes are registered. Each name is the class's simple
   * name with the Action suffix removed and the first letter lowercased; for example,
   * RdsUpdateAction becomes "rdsUpdate". An action class that is not registered here cannot be
   * read from JSON by name, because Jackson rejects an unknown type id. Registering a class here
   * does not add it to Action.getNonAuditedActions, which lists its classes separately.
   */
  @Override
  public List<? extends com.fasterxml.jackson.databind.Module> getJacksonModules()
  {

    // every action subtype is registered here under its type name

    return ImmutableList.of(
      new SimpleModule(getClass().getSimpleName())
        .registerSubtypes(
          new NamedType(CreateAccountAction.class, "createAccount"),
          new NamedType(CreateAccountNetworkStackAction.class, "createAccountNetworkStack"),
          new NamedType(DescribeAccountAction.class, "describeAccount"),
          new NamedType(DescribeAccountUsageAction.class, "describeAccountUsage"),
          new NamedType(DescribeAccountResourcesAction.class, "describeAccountResources"),
          new NamedType(DescribeAccountsAction.class, "describeAccounts"),
          new NamedType(DescribeAccountHistoryAction.class, "describeAccountHistory"),
          new NamedType(UpdateAccountAction.class, "updateAccount"),
          new NamedType(DeleteAccountAction.class, "deleteAccount"),
          new NamedType(DeleteAccountNetworkStackAction.class, "deleteAccountNetworkStack"),
          new NamedType(DescribeNodesByAccountAction.class, "describeNodesByAccount"),
          new NamedType(CreateClusterAction.class, "createCluster"),
          new NamedType(ValidateClusterAction.class, "validateCluster"),
          new NamedType(DescribeClusterAction.class, "describeCluster"),
          new NamedType(UpdateClusterAction.class, "updateCluster"),
          new NamedType(DescribeClustersAction.class, "describeClusters"),
          new NamedType(DescribeClustersByAccountAction.class, "describeClustersByAccount"),
          new NamedType(DescribeClusterUpdateAction.class, "describeClusterUpdate"),
          new NamedType(DescribeClusterRevertAction.class, "describeClusterRevert"),
          new NamedType(DescribeClusterHistoryAction.class, "describeClusterHistory"),
          new NamedType(DescribeClusterDiffHistoryAction.class, "describeClusterDiffHistory"),
          new NamedType(StopClusterAction.class, "stopCluster"),
          new NamedType(StartClusterAction.class, "startCluster"),
          new NamedType(DeleteClusterAction.class, "deleteCluster"),
          new NamedType(CreateUserAction.class, "createUser"),
          new NamedType(UpdateUserAction.class, "updateUser"),
          new NamedType(DescribeUserAction.class, "describeUser"),
          new NamedType(DescribeUsersAction.class, "describeUsers"),
          new NamedType(DeleteUserAction.class, "deleteUser"),
          new NamedType(TerminateInstanceAction.class, "terminateInstance"),
          new NamedType(RollbackClusterUpdateAction.class, "rollbackClusterUpdate"),
          new NamedType(RevertClusterAction.class, "revertCluster"),
          new NamedType(RetryClusterUpdateAction.class, "retryClusterUpdate"),
          new NamedType(CancelClusterUpdateAction.class, "cancelClusterUpdate"),
          new NamedType(ClearNotificationsAction.class, "clearNotifications"),
          new NamedType(SwitchToHardUpdateAction.class, "switchToHardUpdate"),
          new NamedType(SkipToClusterUpdateStageAction.class, "skipToClusterUpdateStage"),
          new NamedType(UpdateClusterNodesAction.class, "updateClusterNodes"),
          new NamedType(DescribeClusterNodesUpdateAction.class, "describeClusterNodesUpdate"),
          new NamedType(UpdateClusterAgentsAction.class, "updateClusterAgents"),
          new NamedType(DescribeClusterReplaceableAgentsAction.class, "describeClusterReplaceableAgents"),
          new NamedType(NotifyAgentReplacedAction.class, "notifyAgentReplaced"),
          new NamedType(RestartClusterAction.class, "restartCluster"),
          new NamedType(PauseClusterAction.class, "pauseCluster"),
          new NamedType(RdsUpdateAction.class, "rdsUpdate")
        )
    );
  }

  @Override
  public List<? extends com.google.inject.Module> getModuleOverrides()
  {
    // No Guice modules are overridden; Collections.emptyList is immutable.
    return Collections.emptyList();
  }

  /**
   * Binds nothing, so none of the action classes gets a Guice binding from this module.
   */
  @Override
  public void configure(Binder binder)
  {

  }
}
