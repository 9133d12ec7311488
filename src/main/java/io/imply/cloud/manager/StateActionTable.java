/*
 * Resolves, for accounts and for clusters, which notice class should act next on an entity. Each
 * kind has two static lookups: a map keyed on the current state alone and a table keyed on
 * (current state, desired state). Both public methods pass their kind's pair to one private
 * resolver, which tries the map first and falls back to the table. All four collections are Guava
 * immutable ones built at class load and never changed, so lookups share no mutable state and need
 * no order between calls. Several flows meet in one state, e.g. CLUSTER_STACK_DELETED follows
 * delete, stop, pause and a failed create or start, so only the desired state tells them apart
 * there.
 */
package io.imply.cloud.manager;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableTable;
import com.google.common.collect.Table;

import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.manager.notice.account.ConfigureVpcPeeringNotice;
import io.imply.cloud.manager.notice.account.CreateAccountNotice;
import io.imply.cloud.manager.notice.account.DeleteAccountRecordNotice;
import io.imply.cloud.manager.notice.account.DeleteNetworkStackNotice;
import io.imply.cloud.manager.notice.account.DeleteVpcPeeringConnectionNotice;
import io.imply.cloud.manager.notice.account.GetAccountUpdateStatusNotice;
import io.imply.cloud.manager.notice.account.GetNetworkStackCreationStatusNotice;
import io.imply.cloud.manager.notice.account.GetNetworkStackDeletionStatusNotice;
import io.imply.cloud.manager.notice.account.SetAccountCreatedNotice;
import io.imply.cloud.manager.notice.account.SetAccountCreationFailedNotice;
import io.imply.cloud.manager.notice.account.SetAccountWithNetworkStackDeletedNotice;
import io.imply.cloud.manager.notice.account.UpdateAccountNotice;
import io.imply.cloud.manager.notice.cluster.CancelClusterAgentsUpdateNotice;
import io.imply.cloud.manager.notice.cluster.CreateClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.CreateRdsSnapshotNotice;
import io.imply.cloud.manager.notice.cluster.CrudClusterMonitoringStackNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterMonitoringStackBestEffortNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.ExecuteStagedOperationNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterMonitoringStackCrudStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackCreationStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackDeletionStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackRollbackStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetRdsSnapshotCreationStatusNotice;
import io.imply.cloud.manager.notice.cluster.HandleRetryUpdateRequestNotice;
import io.imply.cloud.manager.notice.cluster.HandleRollbackUpdateRequestNotice;
import io.imply.cloud.manager.notice.cluster.PlanAgentUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PlanClusterCreationNotice;
import io.imply.cloud.manager.notice.cluster.PlanKubernetesStatefulSetRollingUpdate;
import io.imply.cloud.manager.notice.cluster.PlanRdsUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PlanRollingUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PostCreateNotice;
import io.imply.cloud.manager.notice.cluster.PostDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PostPauseNotice;
import io.imply.cloud.manager.notice.cluster.PostStartNotice;
import io.imply.cloud.manager.notice.cluster.PostStopNotice;
import io.imply.cloud.manager.notice.cluster.PostUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PreCreateNotice;
import io.imply.cloud.manager.notice.cluster.PreDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PreStartNotice;
import io.imply.cloud.manager.notice.cluster.PreStopNotice;
import io.imply.cloud.manager.notice.cluster.PreUpdateNotice;
import io.imply.cloud.manager.notice.cluster.RdsUpdateRollbackNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterRequestClusterStackRollbackNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateFailedNotice;
import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateRolledBackNotice;
import io.imply.cloud.manager.notice.cluster.RollbackClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterCreationFailedNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterRolledBackOrRevertRollingUpdateNotice;
import io.imply.cloud.manager.notice.cluster.SetClusterStartFailedNotice;
import io.imply.cloud.manager.notice.cluster.UpdateClusterStackNotice;
import io.imply.cloud.model.State;

import java.util.Map;

/**
 * The state machine of accounts and clusters: for an entity's state and desired state, the base
 * notice class that moves it on. Platform modules bind their own notice to each base class, and a
 * notice only runs while its class is still the table's choice. Final states, and pairs with
 * nothing to do, give null: the entity is then left as it is.
 */
public class StateActionTable
{
  /**
   * Account states whose notice does not depend on the desired state.
   */
  private static final Map<State, Class<? extends Notice>> ACCOUNT_NOTICES =
      ImmutableMap.<State, Class<? extends Notice>>builder()
                  // creation: network stack, VPC peering
                  .put(State.ACCOUNT_INFO_RECEIVED, CreateAccountNotice.class)
                  .put(State.CREATING_NETWORK_STACK, GetNetworkStackCreationStatusNotice.class)
                  .put(State.NETWORK_STACK_CREATED, ConfigureVpcPeeringNotice.class)
                  .put(State.ACCOUNT_CONFIGURED, SetAccountCreatedNotice.class)
                  // tear-down, after a failed peering or on a delete request
                  .put(State.VPC_PEERING_FAILED, DeleteVpcPeeringConnectionNotice.class)
                  .put(State.ACCOUNT_DELETE_REQUEST_RECEIVED, DeleteVpcPeeringConnectionNotice.class)
                  .put(State.VPC_PEERING_CONNECTION_DELETED, DeleteNetworkStackNotice.class)
                  .put(State.DELETING_NETWORK_STACK, GetNetworkStackDeletionStatusNotice.class)
                  // update
                  .put(State.ACCOUNT_UPDATE_REQUEST_RECEIVED, UpdateAccountNotice.class)
                  .put(State.ACCOUNT_UPDATE_IN_PROGRESS, GetAccountUpdateStatusNotice.class)
                  .build();

  /**
   * Account states that lead on by desired state.
   */
  private static final Table<State, State, Class<? extends Notice>> ACCOUNT_NOTICES_BY_DESIRED_STATE =
      ImmutableTable.<State, State, Class<? extends Notice>>builder()
                    .put(State.NETWORK_STACK_DELETED, State.ACCOUNT_CREATED, SetAccountCreationFailedNotice.class)
                    .put(State.NETWORK_STACK_DELETED, State.ACCOUNT_DELETED, DeleteAccountRecordNotice.class)
                    .put(
                        State.NETWORK_STACK_DELETED,
                        State.ACCOUNT_WITH_NETWORK_STACK_DELETED,
                        SetAccountWithNetworkStackDeletedNotice.class
                    )
                    .build();

  /**
   * Cluster states whose notice does not depend on the desired state.
   */
  private static final Map<State, Class<? extends Notice>> CLUSTER_NOTICES =
      ImmutableMap.<State, Class<? extends Notice>>builder()
                  // create and start
                  .put(State.CLUSTER_INFO_RECEIVED, PreCreateNotice.class)
                  .put(State.CLUSTER_START_REQUEST_RECEIVED, PreStartNotice.class)
                  .put(State.CREATE_CLUSTER_STACK, CreateClusterStackNotice.class)
                  .put(State.CREATING_CLUSTER_STACK, GetClusterStackCreationStatusNotice.class)
                  .put(State.PLAN_CLUSTER_CREATION, PlanClusterCreationNotice.class)
                  .put(State.CLUSTER_STAGED_CREATION_IN_PROGRESS, ExecuteStagedOperationNotice.class)
                  .put(State.CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION, DeleteClusterStackAndSetFailureNotice.class)
                  // stop, pause and delete
                  .put(State.CLUSTER_STOP_REQUEST_RECEIVED, PreStopNotice.class)
                  .put(State.CLUSTER_DELETE_REQUEST_RECEIVED, PreDeleteNotice.class)
                  .put(State.CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED, CreateRdsSnapshotNotice.class)
                  .put(State.CREATING_RDS_SNAPSHOT, GetRdsSnapshotCreationStatusNotice.class)
                  .put(State.CLUSTER_DELETE_REQUEST_INTERNAL, DeleteClusterStackNotice.class)
                  .put(State.DELETING_CLUSTER_STACK, GetClusterStackDeletionStatusNotice.class)
                  // update and restart
                  .put(State.CLUSTER_UPDATE_REQUEST_RECEIVED, PreUpdateNotice.class)
                  .put(State.CLUSTER_RESTART_REQUEST_RECEIVED, PreUpdateNotice.class)
                  .put(State.CLUSTER_UPDATE_REQUEST_INTERNAL, UpdateClusterStackNotice.class)
                  .put(State.UPDATING_CLUSTER_STACK, GetClusterStackCreationStatusNotice.class)
                  .put(State.PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE, PlanKubernetesStatefulSetRollingUpdate.class)
                  .put(State.KUBERNETES_STATEFULSET_ROLLING_UPDATE, ExecuteStagedOperationNotice.class)
                  .put(State.PLAN_CLUSTER_UPDATE, PlanRollingUpdateNotice.class)
                  .put(State.CLUSTER_STACK_UPDATED, PlanRollingUpdateNotice.class)
                  .put(State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS, ExecuteStagedOperationNotice.class)
                  .put(State.CLUSTER_ROLLING_UPDATE_COMPLETE, PostUpdateNotice.class)
                  // retry, roll back and cancel an update
                  .put(State.CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED, HandleRetryUpdateRequestNotice.class)
                  .put(State.CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED, HandleRollbackUpdateRequestNotice.class)
                  .put(
                      State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED,
                      HandleRollbackUpdateRequestNotice.class
                  )
                  .put(
                      State.CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK,
                      RevertClusterSetUpdateRolledBackNotice.class
                  )
                  .put(
                      State.CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK,
                      RevertClusterRequestClusterStackRollbackNotice.class
                  )
                  .put(State.CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED, RevertClusterSetUpdateFailedNotice.class)
                  .put(State.CLUSTER_UPDATE_ROLLBACK_STACK, RollbackClusterStackNotice.class)
                  .put(State.CLUSTER_UPDATE_ROLLING_BACK_STACK, GetClusterStackRollbackStatusNotice.class)
                  .put(
                      State.CLUSTER_UPDATE_ROLLED_BACK_STACK,
                      SetClusterRolledBackOrRevertRollingUpdateNotice.class
                  )
                  // agent replacement
                  .put(State.PLAN_CLUSTER_AGENT_UPDATE, PlanAgentUpdateNotice.class)
                  .put(State.CLUSTER_AGENT_UPDATE_IN_PROGRESS, ExecuteStagedOperationNotice.class)
                  .put(State.CLUSTER_AGENT_CANCEL_UPDATE, CancelClusterAgentsUpdateNotice.class)
                  // monitoring stack
                  .put(State.CRUD_CLUSTER_MONITORING_STACK, CrudClusterMonitoringStackNotice.class)
                  .put(State.CRUDING_CLUSTER_MONITORING_STACK, GetClusterMonitoringStackCrudStatusNotice.class)
                  .put(
                      State.CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION,
                      DeleteClusterMonitoringStackBestEffortNotice.class
                  )
                  // RDS update
                  .put(State.PLAN_RDS_UPDATE, PlanRdsUpdateNotice.class)
                  .put(State.RDS_UPDATE_IN_PROGRESS, ExecuteStagedOperationNotice.class)
                  .put(State.RDS_UPDATE_ROLLBACK, RdsUpdateRollbackNotice.class)
                  .build();

  /**
   * Cluster states that lead on by desired state; other desired states have nothing to do there.
   */
  private static final Table<State, State, Class<? extends Notice>> CLUSTER_NOTICES_BY_DESIRED_STATE =
      ImmutableTable.<State, State, Class<? extends Notice>>builder()
                    .put(State.CLUSTER_STACK_CREATED, State.CLUSTER_CREATED, PostCreateNotice.class)
                    .put(State.CLUSTER_STACK_CREATED, State.CLUSTER_STARTED, PostStartNotice.class)
                    .put(State.CLUSTER_STAGED_CREATION_COMPLETE, State.CLUSTER_CREATED, PostCreateNotice.class)
                    .put(State.CLUSTER_STAGED_CREATION_COMPLETE, State.CLUSTER_STARTED, PostStartNotice.class)
                    .put(State.CLUSTER_STAGED_CREATION_FAILED, State.CLUSTER_CREATED, SetClusterCreationFailedNotice.class)
                    .put(State.CLUSTER_STAGED_CREATION_FAILED, State.CLUSTER_STARTED, SetClusterStartFailedNotice.class)
                    .put(State.RDS_SNAPSHOT_CREATED, State.CLUSTER_DELETED, DeleteClusterStackNotice.class)
                    .put(State.RDS_SNAPSHOT_CREATED, State.CLUSTER_STOPPED, DeleteClusterStackNotice.class)
                    .put(State.RDS_SNAPSHOT_CREATED, State.CLUSTER_UPDATED, UpdateClusterStackNotice.class)
                    .put(State.CLUSTER_STACK_DELETED, State.CLUSTER_DELETED, PostDeleteNotice.class)
                    .put(State.CLUSTER_STACK_DELETED, State.CLUSTER_STOPPED, PostStopNotice.class)
                    .put(State.CLUSTER_STACK_DELETED, State.CLUSTER_PAUSED, PostPauseNotice.class)
                    .put(State.CLUSTER_STACK_DELETED, State.CLUSTER_CREATED, SetClusterCreationFailedNotice.class)
                    .put(State.CLUSTER_STACK_DELETED, State.CLUSTER_STARTED, SetClusterStartFailedNotice.class)
                    .build();

  /**
   * Example: NETWORK_STACK_DELETED is absent from the account map, so desired ACCOUNT_DELETED
   * gives DeleteAccountRecordNotice and desired ACCOUNT_CREATED gives
   * SetAccountCreationFailedNotice, while ACCOUNT_UPDATE_IN_PROGRESS gives
   * GetAccountUpdateStatusNotice whatever the desired state, null included.
   */
  public static Class<? extends Notice> getAccountNoticeClass(State state, State desiredState)
  {
    // Account and cluster states share the State enum but their lookups are separate, so a cluster
    // state passed here matches no account entry and yields null.
    return getNoticeClass(ACCOUNT_NOTICES, ACCOUNT_NOTICES_BY_DESIRED_STATE, state, desiredState);
  }

  /**
   * Example: CLUSTER_STACK_DELETED with desired CLUSTER_STOPPED gives PostStopNotice, and with
   * desired CLUSTER_UPDATED gives null because the table has no such cell. One class may serve
   * several states, e.g. ExecuteStagedOperationNotice is returned for staged creation, rolling
   * update, agent update, StatefulSet rolling update and RDS update, so the state cannot be
   * recovered from the returned class.
   */
  public static Class<? extends Notice> getClusterNoticeClass(State state, State desiredState)
  {
    return getNoticeClass(CLUSTER_NOTICES, CLUSTER_NOTICES_BY_DESIRED_STATE, state, desiredState);
  }

  /**
   * The map takes precedence: a state listed in both structures would always return its map entry
   * and its table cells could never be reached. In both current pairs no state appears in both, so
   * adding a state to the map removes any desired-state branching it had in the table.
   */
  private static Class<? extends Notice> getNoticeClass(
      Map<State, Class<? extends Notice>> noticesByState,
      Table<State, State, Class<? extends Notice>> noticesByStateAndDesiredState,
      State state,
      State desiredState
  )
  {
    // An entity with no state gets no notice whatever its desired state, and neither structure is
    // consulted.
    if (state == null) {
      return null;
    }
    // A hit here ignores desiredState entirely, e.g. CLUSTER_RESTART_REQUEST_RECEIVED gives
    // PreUpdateNotice for any desired state.
    final Class<? extends Notice> noticeClass = noticesByState.get(state);
    // Returns the map hit, or null when the map misses and no desired state is set; a state known
    // only to the table, such as RDS_SNAPSHOT_CREATED, therefore yields null until a desired state
    // is recorded.
    if (noticeClass != null || desiredState == null) {
      return noticeClass;
    }
    // A pair without a cell gives null: RDS_SNAPSHOT_CREATED leads on only toward CLUSTER_DELETED
    // or CLUSTER_STOPPED (both DeleteClusterStackNotice) or CLUSTER_UPDATED
    // (UpdateClusterStackNotice).
    return noticesByStateAndDesiredState.get(state, desiredState);
  }
}
