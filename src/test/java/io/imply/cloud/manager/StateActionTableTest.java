/*
 * Checks that StateActionTable maps a current state and a desired state to the notice class that
 * moves a cluster on. assertFlow walks alternating state and notice pairs for one desired state,
 * then checks that the desired state itself maps to no notice. testFinalStates checks every final
 * state against every desired state and null, for both the cluster and the account lookup.
 */
package io.imply.cloud.manager;

import io.imply.cloud.manager.notice.cluster.CreateClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackNotice;
import io.imply.cloud.manager.notice.cluster.ExecuteStagedOperationNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackCreationStatusNotice;
import io.imply.cloud.manager.notice.cluster.GetClusterStackDeletionStatusNotice;
import io.imply.cloud.manager.notice.cluster.PlanClusterCreationNotice;
import io.imply.cloud.manager.notice.cluster.PlanRollingUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PostCreateNotice;
import io.imply.cloud.manager.notice.cluster.PostDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PostStopNotice;
import io.imply.cloud.manager.notice.cluster.PostUpdateNotice;
import io.imply.cloud.manager.notice.cluster.PreCreateNotice;
import io.imply.cloud.manager.notice.cluster.PreDeleteNotice;
import io.imply.cloud.manager.notice.cluster.PreStopNotice;
import io.imply.cloud.manager.notice.cluster.PreUpdateNotice;
import io.imply.cloud.model.State;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * Each flow walks the states its on-prem notices set in turn (the Kubernetes flavour where it adds
 * a status step), from the request to the final state.
 */
public class StateActionTableTest
{
  /**
   * The arguments must alternate State and expected Class with an even count; an odd count makes
   * statesAndNotices[i + 1] go past the end.
   */
  private static void assertFlow(State desiredState, Object... statesAndNotices)
  {
    for (int i = 0; i < statesAndNotices.length; i += 2) {
      final State state = (State) statesAndNotices[i];
      // The state's name is the failure message, so a broken step names itself.
      assertEquals(statesAndNotices[i + 1], StateActionTable.getClusterNoticeClass(state, desiredState), state.name());
    }
    // Each flow ends in its desired state, which is final.
    assertNull(StateActionTable.getClusterNoticeClass(desiredState, desiredState));
  }

  @Test
  public void testCreate()
  {
    assertFlow(
        State.CLUSTER_CREATED,
        State.CLUSTER_INFO_RECEIVED, PreCreateNotice.class,
        State.CREATE_CLUSTER_STACK, CreateClusterStackNotice.class,
        State.CREATING_CLUSTER_STACK, GetClusterStackCreationStatusNotice.class,
        State.PLAN_CLUSTER_CREATION, PlanClusterCreationNotice.class,
        State.CLUSTER_STAGED_CREATION_IN_PROGRESS, ExecuteStagedOperationNotice.class,
        State.CLUSTER_STAGED_CREATION_COMPLETE, PostCreateNotice.class
    );
  }

  @Test
  public void testUpdate()
  {
    assertFlow(
        State.CLUSTER_UPDATED,
        State.CLUSTER_UPDATE_REQUEST_RECEIVED, PreUpdateNotice.class,
        State.PLAN_CLUSTER_UPDATE, PlanRollingUpdateNotice.class,
        State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS, ExecuteStagedOperationNotice.class,
        State.CLUSTER_ROLLING_UPDATE_COMPLETE, PostUpdateNotice.class
    );
  }

  @Test
  public void testStop()
  {
    // Stop has no status step between deleting the stack and CLUSTER_STACK_DELETED.
    assertFlow(
        State.CLUSTER_STOPPED,
        State.CLUSTER_STOP_REQUEST_RECEIVED, PreStopNotice.class,
        State.CLUSTER_DELETE_REQUEST_INTERNAL, DeleteClusterStackNotice.class,
        State.CLUSTER_STACK_DELETED, PostStopNotice.class
    );
  }

  @Test
  public void testDelete()
  {
    // CLUSTER_DELETE_REQUEST_INTERNAL gives DeleteClusterStackNotice here and in testStop.
    // CLUSTER_STACK_DELETED gives PostDeleteNotice here but PostStopNotice there, so the lookup
    // depends on the desired state too.
    assertFlow(
        State.CLUSTER_DELETED,
        State.CLUSTER_DELETE_REQUEST_RECEIVED, PreDeleteNotice.class,
        State.CLUSTER_DELETE_REQUEST_INTERNAL, DeleteClusterStackNotice.class,
        State.DELETING_CLUSTER_STACK, GetClusterStackDeletionStatusNotice.class,
        State.CLUSTER_STACK_DELETED, PostDeleteNotice.class
    );
  }

  @Test
  public void testFinalStates()
  {
    // States that are not final are skipped. A final state must yield null whether the desired
    // state is null or any State value.
    for (State state : State.values()) {
      if (state.isFinalState()) {
        assertNull(StateActionTable.getClusterNoticeClass(state, null), state.name());
        assertNull(StateActionTable.getAccountNoticeClass(state, null), state.name());
        for (State desiredState : State.values()) {
          assertNull(StateActionTable.getClusterNoticeClass(state, desiredState), state.name());
          assertNull(StateActionTable.getAccountNoticeClass(state, desiredState), state.name());
        }
      }
    }
  }
}
