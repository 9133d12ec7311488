/*
 * Defines the lifecycle states of accounts and clusters as one enum, and tags each constant with a
 * private Type: EXTERNAL, USER_INITIATED, TRANSITION, FINAL or OTHER. Internal constants override
 * getValidPreviousStates to list the states they may be entered from. They also override
 * getExternalState, which maps them onto one of the fifteen EXTERNAL constants for a given desired
 * end state. isRunning, isStoppedTerminatedOrFailed, isTerminated and isFailed call
 * getExternalState with a null desired state, while isCreatingStartingOrUpdating tries three
 * desired cluster states. Three monitoring stack states override getNextState, which looks back
 * through a caller-supplied chain of states and passes the state found to the static
 * getNextStateAfterClusterMonitoringStates.
 */
package io.imply.cloud.model;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import io.imply.cloud.Constants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Set;

import org.joda.time.Period;

public enum State {
    /**
     * These fifteen EXTERNAL constants override nothing, so getExternalState returns the constant
     * itself and getValidPreviousStates returns the empty base set. Every getExternalState
     * override in the enum returns one of them, so they are the values the status predicates
     * compare against.
     */
    PENDING(Type.EXTERNAL),
    CREATING(Type.EXTERNAL),
    CREATED(Type.EXTERNAL),
    RUNNING(Type.EXTERNAL),
    STOPPING(Type.EXTERNAL),
    STOPPED(Type.EXTERNAL),
    PAUSING(Type.EXTERNAL),
    PAUSED(Type.EXTERNAL),
    TERMINATING(Type.EXTERNAL),
    TERMINATED(Type.EXTERNAL),
    UPDATING(Type.EXTERNAL),
    FAILED(Type.EXTERNAL),
    UNKNOWN(Type.EXTERNAL),
    STARTING(Type.EXTERNAL),
    READY(Type.EXTERNAL),

    // Imply Cloud Account states
    ACCOUNT_INFO_RECEIVED(Type.USER_INITIATED) {
        // Each predecessor set is built inside a method, so it is only evaluated when called,
        // after all constants exist; that is what lets it name constants declared further down,
        // which a constructor argument could not do. A new immutable set is built on every call.
        // Here an account re-enters ACCOUNT_INFO_RECEIVED only after a creation failure, a
        // deletion failure or a network stack deletion.
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_CREATION_FAILED,
                    ACCOUNT_WITH_NETWORK_STACK_DELETED,
                    ACCOUNT_WITH_NETWORK_STACK_DELETED_FAILED,
                    ACCOUNT_DELETION_FAILED
            );
        }

        // The external state is PENDING whatever the desired state, null included.
        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * Listed here is every FINAL account state except ACCOUNT_DELETED, so a delete request is a
     * valid successor of each settled account state but not of a deleted account or of any
     * in-flight transition.
     */
    ACCOUNT_DELETE_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_CREATED,
                    ACCOUNT_CREATION_FAILED,
                    ACCOUNT_DELETION_FAILED,
                    ACCOUNT_WITH_NETWORK_STACK_DELETED,
                    ACCOUNT_WITH_NETWORK_STACK_DELETED_FAILED,
                    ACCOUNT_UPDATED,
                    ACCOUNT_UPDATE_FAILED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * The only way into the network stack states is from ACCOUNT_INFO_RECEIVED. From here the
     * predecessor sets of other constants allow NETWORK_STACK_CREATED, ACCOUNT_CONFIGURED,
     * DELETING_NETWORK_STACK, NETWORK_STACK_DELETED and ACCOUNT_CREATION_FAILED.
     */
    CREATING_NETWORK_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_INFO_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return CREATING;
        }
    },

    /**
     * From NETWORK_STACK_CREATED the graph allows only ACCOUNT_CONFIGURED on success or
     * VPC_PEERING_FAILED.
     */
    NETWORK_STACK_CREATED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_NETWORK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return CREATING;
        }
    },

    /**
     * ACCOUNT_CONFIGURED may also follow CREATING_NETWORK_STACK directly, skipping
     * NETWORK_STACK_CREATED. It is the sole predecessor of ACCOUNT_CREATED, so every successful
     * account creation passes through it.
     */
    ACCOUNT_CONFIGURED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    NETWORK_STACK_CREATED,
                    CREATING_NETWORK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return CREATING;
        }
    },

    /**
     * VPC_PEERING_FAILED does not lead to a FINAL state directly. Its only successor is
     * VPC_PEERING_CONNECTION_DELETED, so the peering connection step always comes between a
     * peering failure and any failure state.
     */
    VPC_PEERING_FAILED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    NETWORK_STACK_CREATED
            );
        }

        // The external state depends on whether creation was the goal. With desired
        // ACCOUNT_CREATED it is FAILED; any other desired state gives TERMINATING, including
        // ACCOUNT_DELETED and null. The same rule is repeated by the next three teardown states.
        @Override
        public State getExternalState(State desiredState) {
            return (ACCOUNT_CREATED.equals(desiredState)) ? FAILED : TERMINATING;
        }
    },

    /**
     * Two paths merge here: the creation failure path from VPC_PEERING_FAILED and the user delete
     * path from ACCOUNT_DELETE_REQUEST_RECEIVED. Successors include DELETING_NETWORK_STACK,
     * NETWORK_STACK_DELETED and three failure states.
     */
    VPC_PEERING_CONNECTION_DELETED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    VPC_PEERING_FAILED,
                    ACCOUNT_DELETE_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (ACCOUNT_CREATED.equals(desiredState)) ? FAILED : TERMINATING;
        }
    },

    /**
     * DELETING_NETWORK_STACK can be entered straight from CREATING_NETWORK_STACK, so a stack that
     * is still being created can move directly into deletion.
     */
    DELETING_NETWORK_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_NETWORK_STACK,
                    VPC_PEERING_CONNECTION_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (ACCOUNT_CREATED.equals(desiredState)) ? FAILED : TERMINATING;
        }
    },

    /**
     * NETWORK_STACK_DELETED may skip DELETING_NETWORK_STACK and follow CREATING_NETWORK_STACK or
     * VPC_PEERING_CONNECTION_DELETED directly. It is the sole predecessor of both ACCOUNT_DELETED
     * and ACCOUNT_WITH_NETWORK_STACK_DELETED.
     */
    NETWORK_STACK_DELETED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    DELETING_NETWORK_STACK,
                    CREATING_NETWORK_STACK,
                    VPC_PEERING_CONNECTION_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (ACCOUNT_CREATED.equals(desiredState)) ? FAILED : TERMINATING;
        }
    },

    /**
     * Besides being a FINAL state, ACCOUNT_CREATED is the desired-state value that the teardown
     * states test to choose between FAILED and TERMINATING or TERMINATED.
     */
    ACCOUNT_CREATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_CONFIGURED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return CREATED;
        }
    },

    /**
     * The failure can be entered from the stack creation step or from three teardown steps, but
     * not from VPC_PEERING_FAILED itself. An account that fails peering therefore passes through
     * VPC_PEERING_CONNECTION_DELETED first.
     */
    ACCOUNT_CREATION_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_NETWORK_STACK,
                    DELETING_NETWORK_STACK,
                    NETWORK_STACK_DELETED,
                    VPC_PEERING_CONNECTION_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    /**
     * ACCOUNT_UPDATE_REQUEST_RECEIVED is typed TRANSITION rather than USER_INITIATED, so
     * isUserInitiated is false and isTransitionState is true for it. It accepts the created,
     * updated and network-stack-deleted states plus the creation and update failures, but neither
     * deletion failure state.
     */
    ACCOUNT_UPDATE_REQUEST_RECEIVED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_CREATED,
                    ACCOUNT_UPDATED,
                    ACCOUNT_CREATION_FAILED,
                    ACCOUNT_UPDATE_FAILED,
                    ACCOUNT_WITH_NETWORK_STACK_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * ACCOUNT_UPDATE_IN_PROGRESS is reported as UPDATING, while the request before it is still
     * reported as PENDING.
     */
    ACCOUNT_UPDATE_IN_PROGRESS(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_UPDATE_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * ACCOUNT_UPDATED may follow the request directly, skipping ACCOUNT_UPDATE_IN_PROGRESS. It is
     * reported as CREATED, the same as ACCOUNT_CREATED, so callers see no external difference
     * between a created and an updated account.
     */
    ACCOUNT_UPDATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_UPDATE_REQUEST_RECEIVED,
                    ACCOUNT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return CREATED;
        }
    },

    /**
     * ACCOUNT_UPDATE_FAILED, like ACCOUNT_UPDATED, can be reached from either update step. It is
     * itself an accepted predecessor of a new update request.
     */
    ACCOUNT_UPDATE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    ACCOUNT_UPDATE_REQUEST_RECEIVED,
                    ACCOUNT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    ACCOUNT_DELETED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    NETWORK_STACK_DELETED
            );
        }

        // With a null desired state this returns TERMINATED, which makes isTerminated and
        // isStoppedTerminatedOrFailed true. With desired ACCOUNT_CREATED it returns FAILED
        // instead. No state lists ACCOUNT_DELETED as a predecessor, so nothing follows it.
        @Override
        public State getExternalState(State desiredState) {
            return (ACCOUNT_CREATED.equals(desiredState)) ? FAILED : TERMINATED;
        }
    },

    /**
     * ACCOUNT_WITH_NETWORK_STACK_DELETED is reported as STOPPED, not TERMINATED. It stays a valid
     * predecessor of ACCOUNT_INFO_RECEIVED, update requests and delete requests, so the account
     * can be brought back or removed.
     */
    ACCOUNT_WITH_NETWORK_STACK_DELETED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    NETWORK_STACK_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return STOPPED;
        }
    },

    /**
     * This state and ACCOUNT_DELETION_FAILED have identical predecessor sets and both map to
     * FAILED. ACCOUNT_INFO_RECEIVED and delete requests accept both, and update requests accept
     * neither, so within this enum they behave the same.
     */
    ACCOUNT_WITH_NETWORK_STACK_DELETED_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    VPC_PEERING_CONNECTION_DELETED,
                    DELETING_NETWORK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    ACCOUNT_DELETION_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    VPC_PEERING_CONNECTION_DELETED,
                    DELETING_NETWORK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    // Imply Cloud Cluster states
    CLUSTER_INFO_RECEIVED(Type.USER_INITIATED) {
        // CLUSTER_INFO_RECEIVED does not override getValidPreviousStates, so it gets the empty
        // base set. It is reported as CREATING, not PENDING, for any desired state, null included.
        @Override
        public State getExternalState(State desiredState) {
            return CREATING;
        }
    },

    CLUSTER_DELETE_REQUEST_RECEIVED(Type.USER_INITIATED) {
        // A delete request accepts most cluster states, including many in-flight transitions.
        // CLUSTER_STAGED_CREATION_IN_PROGRESS is added twice, but the built set holds it once.
        // States not listed, such as CLUSTER_DELETED, DELETING_CLUSTER_STACK,
        // CLUSTER_STACK_DELETED, the other request states and the RDS update transitions, have no
        // delete request as a valid successor.
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.<State>builder()
                    .add(CLUSTER_CREATED)
                    .add(CLUSTER_STARTED)
                    .add(CLUSTER_STOP_ROLLED_BACK)
                    .add(CLUSTER_UPDATED)
                    .add(CLUSTER_AGENT_UPDATED)
                    .add(CLUSTER_UPDATE_ROLLED_BACK)
                    .add(CLUSTER_DELETE_ROLLED_BACK)
                    .add(CLUSTER_UPDATE_FAILED)
                    .add(CLUSTER_AGENT_UPDATE_FAILED)
                    .add(CLUSTER_UPDATE_FAILED_PROMPT_USER)
                    .add(CLUSTER_START_REQUEST_RECEIVED)
                    .add(CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED)
                    .add(CREATING_RDS_SNAPSHOT)
                    .add(RDS_SNAPSHOT_CREATED)
                    .add(CREATING_CLUSTER_STACK)
                    .add(CLUSTER_STACK_CREATED)
                    .add(CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION)
                    .add(CLUSTER_STAGED_CREATION_IN_PROGRESS)
                    .add(CLUSTER_UPDATE_REQUEST_INTERNAL)
                    .add(UPDATING_CLUSTER_STACK)
                    .add(CLUSTER_STACK_UPDATED)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED)
                    .add(CLUSTER_UPDATE_ROLLBACK_STACK)
                    .add(CLUSTER_UPDATE_ROLLING_BACK_STACK)
                    .add(CLUSTER_UPDATE_ROLLED_BACK_STACK)
                    .add(CLUSTER_ROLLING_UPDATE_IN_PROGRESS)
                    .add(PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                    .add(KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                    .add(CLUSTER_AGENT_UPDATE_IN_PROGRESS)
                    .add(CLUSTER_ROLLING_UPDATE_COMPLETE)
                    .add(PLAN_CLUSTER_CREATION)
                    .add(PLAN_CLUSTER_UPDATE)
                    .add(CLUSTER_STAGED_CREATION_IN_PROGRESS)
                    .add(CLUSTER_STAGED_CREATION_COMPLETE)
                    .add(CLUSTER_STAGED_CREATION_FAILED)
                    .add(CLUSTER_INFO_RECEIVED)
                    .add(CLUSTER_CREATION_FAILED)
                    .add(CLUSTER_DELETE_FAILED)
                    .add(CLUSTER_STOPPED)
                    .add(CLUSTER_PAUSED)
                    .add(CLUSTER_STOP_FAILED)
                    .add(CLUSTER_PAUSE_FAILED)
                    .add(CLUSTER_START_FAILED)
                    .add(CRUD_CLUSTER_MONITORING_STACK)
                    .add(CRUDING_CLUSTER_MONITORING_STACK)
                    .add(RDS_UPDATE_FAILED)
                    .add(RDS_UPDATED)
                    .build();
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * CLUSTER_DELETE_REQUEST_INTERNAL is the internal step taken after a stop, update, delete or
     * restart request. It shares that predecessor set with CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED.
     */
    CLUSTER_DELETE_REQUEST_INTERNAL(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STOP_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        // A null desired state gives UNKNOWN, which keeps every status predicate false. Otherwise
        // update gives UPDATING and pause gives PAUSING, and anything else gives STOPPING. For
        // example, desired CLUSTER_DELETED reports STOPPING here, not TERMINATING.
        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_PAUSED: return PAUSING;
                default: return STOPPING;
            }
        }
    },

    /**
     * This list matches the delete request's, with two differences. CLUSTER_PAUSED is accepted, so
     * a paused cluster can be stopped. CLUSTER_INFO_RECEIVED and the stopped and failed finals
     * (creation, delete, stop, pause and start failures, and CLUSTER_STOPPED) are left out.
     */
    CLUSTER_STOP_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.<State>builder()
                    .add(CLUSTER_CREATED)
                    .add(CLUSTER_STARTED)
                    .add(CLUSTER_STOP_ROLLED_BACK)
                    .add(CLUSTER_UPDATED)
                    .add(CLUSTER_PAUSED)
                    .add(CLUSTER_AGENT_UPDATED)
                    .add(CLUSTER_UPDATE_ROLLED_BACK)
                    .add(CLUSTER_DELETE_ROLLED_BACK)
                    .add(CLUSTER_UPDATE_FAILED)
                    .add(CLUSTER_AGENT_UPDATE_FAILED)
                    .add(CLUSTER_UPDATE_FAILED_PROMPT_USER)
                    .add(CLUSTER_START_REQUEST_RECEIVED)
                    .add(CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED)
                    .add(CREATING_RDS_SNAPSHOT)
                    .add(RDS_SNAPSHOT_CREATED)
                    .add(CREATING_CLUSTER_STACK)
                    .add(CLUSTER_STACK_CREATED)
                    .add(CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION)
                    .add(CLUSTER_STAGED_CREATION_IN_PROGRESS)
                    .add(CLUSTER_UPDATE_REQUEST_INTERNAL)
                    .add(UPDATING_CLUSTER_STACK)
                    .add(CLUSTER_STACK_UPDATED)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK)
                    .add(CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED)
                    .add(CLUSTER_UPDATE_ROLLBACK_STACK)
                    .add(CLUSTER_UPDATE_ROLLING_BACK_STACK)
                    .add(CLUSTER_UPDATE_ROLLED_BACK_STACK)
                    .add(CLUSTER_ROLLING_UPDATE_IN_PROGRESS)
                    .add(PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                    .add(KUBERNETES_STATEFULSET_ROLLING_UPDATE)
                    .add(CLUSTER_AGENT_UPDATE_IN_PROGRESS)
                    .add(CLUSTER_ROLLING_UPDATE_COMPLETE)
                    .add(PLAN_CLUSTER_CREATION)
                    .add(PLAN_CLUSTER_UPDATE)
                    .add(CLUSTER_STAGED_CREATION_IN_PROGRESS)
                    .add(CLUSTER_STAGED_CREATION_COMPLETE)
                    .add(CLUSTER_STAGED_CREATION_FAILED)
                    .add(CRUD_CLUSTER_MONITORING_STACK)
                    .add(CRUDING_CLUSTER_MONITORING_STACK)
                    .add(RDS_UPDATE_FAILED)
                    .add(RDS_UPDATED)
                    .build();
        }

        // The equality test needs no null guard: a null desired state simply falls through to
        // STOPPING.
        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == CLUSTER_PAUSED) {
                return PAUSING;
            }
            return STOPPING;
        }
    },

    /**
     * A start is accepted only from stopped, paused or failed final states. CLUSTER_UPDATE_FAILED
     * is among them, even though its external state is RUNNING.
     */
    CLUSTER_START_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_CREATION_FAILED,
                    CLUSTER_DELETE_FAILED,
                    CLUSTER_STOPPED,
                    CLUSTER_PAUSED,
                    CLUSTER_STOP_FAILED,
                    CLUSTER_PAUSE_FAILED,
                    CLUSTER_START_FAILED,
                    CLUSTER_UPDATE_FAILED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return STARTING;
        }
    },

    /**
     * CREATE_CLUSTER_STACK is shared by first creation (after CLUSTER_INFO_RECEIVED) and restart
     * (after CLUSTER_START_REQUEST_RECEIVED). Its external state is STARTING only when the desired
     * state is CLUSTER_STARTED; null or any other value gives CREATING.
     */
    CREATE_CLUSTER_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_START_REQUEST_RECEIVED,
                    CLUSTER_INFO_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }
    },

    /**
     * CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED has the same predecessors as
     * CLUSTER_DELETE_REQUEST_INTERNAL. The snapshot steps can lead on to
     * CLUSTER_DELETE_ROLLED_BACK, CLUSTER_STOP_ROLLED_BACK or an update revert.
     */
    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STOP_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        // Unlike CLUSTER_DELETE_REQUEST_INTERNAL, this mapping has no pause case, so desired
        // CLUSTER_PAUSED reports STOPPING here. The two snapshot states that follow use the same
        // two-way mapping.
        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                default: return STOPPING;
            }
        }
    },

    CREATING_RDS_SNAPSHOT(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                default: return STOPPING;
            }
        }
    },

    /**
     * RDS_SNAPSHOT_CREATED can follow the request directly, skipping CREATING_RDS_SNAPSHOT, and
     * can also follow CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED. Successors include stack deletion,
     * stack update, the monitoring stack step and several update failure states.
     */
    RDS_SNAPSHOT_CREATED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED,
                    CREATING_RDS_SNAPSHOT,
                    CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                default: return STOPPING;
            }
        }
    },

    /**
     * Listing CLUSTER_STACK_DELETED as a predecessor lets a deleted stack be created again without
     * going back through a request state.
     */
    CREATING_CLUSTER_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_INFO_RECEIVED,
                    CREATE_CLUSTER_STACK,
                    CLUSTER_STACK_DELETED
            );
        }

        // Three-way mapping with a null guard: update gives UPDATING, start gives STARTING, and
        // anything else gives CREATING. Desired CLUSTER_DELETED therefore reports CREATING.
        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_STARTED: return STARTING;
                default: return CREATING;
            }
        }
    },

    /**
     * The three monitoring stack states are predecessors here because
     * getNextStateAfterClusterMonitoringStates maps a previous CREATING_CLUSTER_STACK to
     * CLUSTER_STACK_CREATED. Any change to that mapping must keep this set in step.
     */
    CLUSTER_STACK_CREATED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_STARTED: return STARTING;
                default: return CREATING;
            }
        }
    },

    DELETING_CLUSTER_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    RDS_SNAPSHOT_CREATED,
                    CLUSTER_DELETE_REQUEST_INTERNAL
            );
        }

        // Five desired cluster states map to their matching in-progress external state; anything
        // else, CLUSTER_DELETED included, reports TERMINATING. For example, desired
        // CLUSTER_STOPPED gives STOPPING. CLUSTER_STACK_DELETED,
        // CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION and the last monitoring state repeat this
        // mapping.
        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_PAUSED: return PAUSING;
                case CLUSTER_STARTED: return STARTING;
                case CLUSTER_CREATED: return CREATING;
                case CLUSTER_STOPPED: return STOPPING;
                default: return TERMINATING;
            }
        }
    },

    /**
     * CLUSTER_STACK_DELETED is where the stop, pause, delete and failed-update paths meet.
     * Successors include CLUSTER_DELETED, CLUSTER_STOPPED, CLUSTER_PAUSED, CREATING_CLUSTER_STACK
     * and several failure states, and the desired state decides which one is taken.
     */
    CLUSTER_STACK_DELETED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    DELETING_CLUSTER_STACK,
                    CLUSTER_DELETE_REQUEST_INTERNAL,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    RDS_SNAPSHOT_CREATED,
                    UPDATING_CLUSTER_STACK,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_PAUSED: return PAUSING;
                case CLUSTER_STARTED: return STARTING;
                case CLUSTER_CREATED: return CREATING;
                case CLUSTER_STOPPED: return STOPPING;
                default: return TERMINATING;
            }
        }
    },

    /**
     * CLUSTER_CREATED and CLUSTER_STARTED share the same two predecessors and both report RUNNING,
     * so only the desired state tells a fresh creation apart from a start.
     */
    CLUSTER_CREATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_CREATED,
                    CLUSTER_STAGED_CREATION_COMPLETE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * A failed stack can be reached from creation, deletion, update, the snapshot step or a delete
     * request. It leads to one of the failure or revert states chosen by getExceptionState, or to
     * the monitoring stack step.
     */
    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    DELETING_CLUSTER_STACK,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    RDS_SNAPSHOT_CREATED,
                    UPDATING_CLUSTER_STACK
            );
        }

        // The only override of getExceptionState in the enum; every other constant throws
        // UnsupportedOperationException. There is no null guard, so a null desired state throws
        // NullPointerException. Example: desired CLUSTER_STARTED gives
        // CLUSTER_STAGED_CREATION_FAILED, and CLUSTER_AGENT_UPDATED falls to the external FAILED.
        @Override
        public State getExceptionState(State desiredState) {
            switch (desiredState) {
                case CLUSTER_UPDATED: case CLUSTER_UPDATE_ROLLED_BACK:
                    return CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED;
                case CLUSTER_PAUSED: return CLUSTER_PAUSE_FAILED;
                case CLUSTER_STARTED: return CLUSTER_STAGED_CREATION_FAILED;
                case CLUSTER_CREATED: return CLUSTER_STAGED_CREATION_FAILED;
                case CLUSTER_STOPPED: return CLUSTER_STOP_FAILED;
                case CLUSTER_DELETED: return CLUSTER_DELETE_FAILED;
                default: return FAILED;
            }
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_PAUSED: return PAUSING;
                case CLUSTER_STARTED: return STARTING;
                case CLUSTER_CREATED: return CREATING;
                case CLUSTER_STOPPED: return STOPPING;
                default: return TERMINATING;
            }
        }
    },

    /**
     * CLUSTER_CREATION_FAILED may be entered straight from CLUSTER_INFO_RECEIVED or
     * CREATE_CLUSTER_STACK, so creation can fail before any stack work starts.
     */
    CLUSTER_CREATION_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_INFO_RECEIVED,
                    CREATING_CLUSTER_STACK,
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
                    CLUSTER_STACK_DELETED,
                    CLUSTER_STAGED_CREATION_FAILED,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION,
                    CREATE_CLUSTER_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    /**
     * CLUSTER_DELETED is the only FINAL cluster state that no other state lists as a predecessor,
     * so nothing follows it. It always reports TERMINATED, which makes isTerminated true.
     */
    CLUSTER_DELETED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return TERMINATED;
        }
    },

    /**
     * A delete failure is reached from the failed-stack state or from any of the three monitoring
     * stack states.
     */
    CLUSTER_DELETE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    /**
     * Rolling back a delete is only possible before stack deletion begins, that is, from the
     * delete request or the snapshot steps. The cluster is then reported as RUNNING again.
     */
    CLUSTER_DELETE_ROLLED_BACK(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED,
                    CREATING_RDS_SNAPSHOT
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * CLUSTER_PAUSED and CLUSTER_STOPPED both have only CLUSTER_STACK_DELETED as a predecessor, so
     * which one is entered rests on the desired state carried through the transition.
     */
    CLUSTER_PAUSED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PAUSED;
        }
    },

    CLUSTER_STOPPED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_DELETED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return STOPPED;
        }
    },

    /**
     * A stop can be rolled back only from the snapshot request or snapshot creation steps, and the
     * cluster is then reported as RUNNING.
     */
    CLUSTER_STOP_ROLLED_BACK(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED,
                    CREATING_RDS_SNAPSHOT
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * Only the failed-stack state leads here, matching the CLUSTER_PAUSED case of its
     * getExceptionState.
     */
    CLUSTER_PAUSE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    CLUSTER_STOP_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    CLUSTER_STARTED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_CREATED,
                    CLUSTER_STAGED_CREATION_COMPLETE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * CLUSTER_START_FAILED accepts the start request itself and CREATE_CLUSTER_STACK, so a start
     * can fail before any stack is created.
     */
    CLUSTER_START_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    CLUSTER_START_REQUEST_RECEIVED,
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
                    CLUSTER_STACK_DELETED,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION,
                    CREATE_CLUSTER_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return FAILED;
        }
    },

    /**
     * A restart is accepted only from states reported as RUNNING, plus
     * CLUSTER_UPDATE_FAILED_PROMPT_USER. Stopped, paused and creation- or delete-failed clusters
     * must use a start request instead.
     */
    CLUSTER_RESTART_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_CREATED,
                    CLUSTER_DELETE_ROLLED_BACK,
                    CLUSTER_STOP_ROLLED_BACK,
                    CLUSTER_STARTED,
                    CLUSTER_UPDATED,
                    CLUSTER_AGENT_UPDATED,
                    CLUSTER_UPDATE_FAILED,
                    CLUSTER_AGENT_UPDATE_FAILED,
                    CLUSTER_UPDATE_ROLLED_BACK,
                    CLUSTER_UPDATE_FAILED_PROMPT_USER,
                    RDS_UPDATE_FAILED,
                    RDS_UPDATED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * Every FINAL cluster state except CLUSTER_DELETED is listed, along with the retry request, so
     * an update can be requested from a stopped or failed cluster as well as a running one.
     */
    CLUSTER_UPDATE_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_CREATED,
                    CLUSTER_CREATION_FAILED,
                    CLUSTER_DELETE_FAILED,
                    CLUSTER_DELETE_ROLLED_BACK,
                    CLUSTER_STOPPED,
                    CLUSTER_PAUSED,
                    CLUSTER_STOP_FAILED,
                    CLUSTER_PAUSE_FAILED,
                    CLUSTER_STOP_ROLLED_BACK,
                    CLUSTER_STARTED,
                    CLUSTER_START_FAILED,
                    CLUSTER_UPDATED,
                    CLUSTER_AGENT_UPDATED,
                    CLUSTER_UPDATE_FAILED,
                    CLUSTER_AGENT_UPDATE_FAILED,
                    CLUSTER_UPDATE_ROLLED_BACK,
                    CLUSTER_UPDATE_FAILED_PROMPT_USER,
                    CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED,
                    RDS_UPDATE_FAILED,
                    RDS_UPDATED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * CLUSTER_UPDATE_REQUEST_INTERNAL is the common internal entry for updates. It is reached from
     * a user update, a retry, a restart, or a stack rollback that resumes updating.
     */
    CLUSTER_UPDATE_REQUEST_INTERNAL(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_ROLLBACK_STACK,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * UPDATING_CLUSTER_STACK is reached directly from update requests or after the Kubernetes
     * statefulset rolling update step.
     */
    UPDATING_CLUSTER_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    RDS_SNAPSHOT_CREATED,
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_REQUEST_INTERNAL,
                    KUBERNETES_STATEFULSET_ROLLING_UPDATE,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        // super here calls State's base getTimeoutPeriod, so changing the shared default timeout
        // also changes this state's non-Kubernetes timeout.
        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            // One week in Kubernetes mode, the default timeout otherwise
            return applicationConfig.isKubernetesMode() ? new Period("P1W") : super.getTimeoutPeriod(applicationConfig);
        }
    },

    CLUSTER_STACK_UPDATED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    UPDATING_CLUSTER_STACK,
                    CLUSTER_UPDATE_ROLLED_BACK_STACK,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        // A fixed twenty minutes, read as an ISO-8601 period; the application config is ignored.
        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("PT20M");
        }
    },

    /**
     * CLUSTER_UPDATED is only reachable from CLUSTER_ROLLING_UPDATE_COMPLETE. One path the sets
     * allow: update request, internal request, Kubernetes plan, Kubernetes rolling update, stack
     * update, stack updated, rolling update in progress, rolling update complete, updated.
     */
    CLUSTER_UPDATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_ROLLING_UPDATE_COMPLETE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK leads only to CLUSTER_UPDATE_ROLLED_BACK. It
     * can be entered early in an update, before the stack has been updated.
     */
    CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    CREATE_RDS_SNAPSHOT_REQUEST_RECEIVED,
                    CREATING_RDS_SNAPSHOT,
                    RDS_SNAPSHOT_CREATED,
                    UPDATING_CLUSTER_STACK,
                    CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK is entered once the stack has changed,
     * and its only successor is CLUSTER_UPDATE_ROLLBACK_STACK.
     */
    CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_FAILED_PROMPT_USER,
                    CLUSTER_STACK_UPDATED,
                    CLUSTER_ROLLING_UPDATE_IN_PROGRESS,
                    CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED,
                    CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * The entry states here match getExceptionState and the failure mapping, which send desired
     * CLUSTER_UPDATED or CLUSTER_UPDATE_ROLLED_BACK to this state after a stack or monitoring
     * failure. Its only successor is CLUSTER_UPDATE_FAILED.
     */
    CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_DELETED,
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION,
                    CRUD_CLUSTER_MONITORING_STACK,
                    CRUDING_CLUSTER_MONITORING_STACK,
                    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    CLUSTER_UPDATE_ROLLED_BACK(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_ROLLED_BACK,
                    CLUSTER_UPDATE_ROLLED_BACK_STACK,
                    CLUSTER_ROLLING_UPDATE_COMPLETE,
                    CLUSTER_AGENT_CANCEL_UPDATE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * Although this is a failure, the external state is RUNNING, so isFailed is false and
     * isRunning is true for CLUSTER_UPDATE_FAILED.
     */
    CLUSTER_UPDATE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_FAILED_PROMPT_USER,
                    CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED,
                    CLUSTER_UPDATE_ROLLBACK_STACK,
                    CLUSTER_UPDATE_ROLLING_BACK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * CLUSTER_UPDATE_ROLLBACK_STACK is the first of three rollback steps, leading to
     * CLUSTER_UPDATE_ROLLING_BACK_STACK. It can also branch to CLUSTER_UPDATE_REQUEST_INTERNAL or
     * CLUSTER_UPDATE_FAILED.
     */
    CLUSTER_UPDATE_ROLLBACK_STACK(Type.TRANSITION
    ) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_REVERT_SPEC_THEN_REQUEST_CF_ROLLBACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    CLUSTER_UPDATE_ROLLING_BACK_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_ROLLBACK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * The final rollback step leads to CLUSTER_STACK_UPDATED or CLUSTER_UPDATE_ROLLED_BACK.
     */
    CLUSTER_UPDATE_ROLLED_BACK_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_ROLLING_BACK_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    CLUSTER_ROLLING_UPDATE_IN_PROGRESS(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_UPDATED,
                    CLUSTER_UPDATE_FAILED_PROMPT_USER,
                    CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED,
                    PLAN_CLUSTER_UPDATE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        // P1M in ISO-8601 is one month, not one minute; a minute would be PT1M.
        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("P1M");
        }
    },

    PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_REQUEST_INTERNAL
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        // P1W is one week. The Kubernetes rolling update state that follows uses the same fixed
        // value.
        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("P1W");
        }
    },

    KUBERNETES_STATEFULSET_ROLLING_UPDATE(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_KUBERNETES_STATEFULSET_ROLLING_UPDATE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("P1W");
        }
    },

    CLUSTER_ROLLING_UPDATE_COMPLETE(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_ROLLING_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * Typed FINAL yet reported as UPDATING, so isFinalState, isRunning and
     * isCreatingStartingOrUpdating are all true for CLUSTER_UPDATE_FAILED_PROMPT_USER. It can be
     * left through a retry or rollback request, or through the request states that list it.
     */
    CLUSTER_UPDATE_FAILED_PROMPT_USER(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_ROLLING_UPDATE_IN_PROGRESS,
                    KUBERNETES_STATEFULSET_ROLLING_UPDATE,
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    UPDATING_CLUSTER_STACK,
                    CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED,
                    RDS_SNAPSHOT_CREATED,
                    CLUSTER_RESTART_REQUEST_RECEIVED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * Both the retry and the rollback request can only follow CLUSTER_UPDATE_FAILED_PROMPT_USER,
     * and both report PENDING.
     */
    CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_FAILED_PROMPT_USER
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_FAILED_PROMPT_USER
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * A cancel with rollback is accepted while a cluster rolling update or an agent update is in
     * progress.
     */
    CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_ROLLING_UPDATE_IN_PROGRESS,
                    CLUSTER_AGENT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * PLAN_CLUSTER_CREATION leads to CLUSTER_STAGED_CREATION_IN_PROGRESS or, directly, to
     * CLUSTER_STAGED_CREATION_COMPLETE.
     */
    PLAN_CLUSTER_CREATION(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATE_CLUSTER_STACK,
                    CREATING_CLUSTER_STACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }
    },

    /**
     * PLAN_CLUSTER_UPDATE is the other way into CLUSTER_ROLLING_UPDATE_IN_PROGRESS besides
     * CLUSTER_STACK_UPDATED.
     */
    PLAN_CLUSTER_UPDATE(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_UPDATE_REQUEST_RECEIVED,
                    UPDATING_CLUSTER_STACK,
                    CLUSTER_RESTART_REQUEST_RECEIVED,
                    CLUSTER_UPDATE_REQUEST_INTERNAL
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    CLUSTER_STAGED_CREATION_IN_PROGRESS(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_CLUSTER_CREATION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }

        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("P1W");
        }
    },

    CLUSTER_STAGED_CREATION_COMPLETE(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    // Staged creation can also complete straight from PLAN_CLUSTER_CREATION,
                    // without passing through CLUSTER_STAGED_CREATION_IN_PROGRESS
                    CLUSTER_STAGED_CREATION_IN_PROGRESS,
                    PLAN_CLUSTER_CREATION
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }
    },

    /**
     * Although named as a failure, this TRANSITION state reports CREATING or STARTING, not FAILED.
     * It leads on to CLUSTER_CREATION_FAILED, which does report FAILED.
     */
    CLUSTER_STAGED_CREATION_FAILED(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        @Override
        public State getExternalState(State desiredState)   {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }
    },

    /**
     * An agent update can be planned only from states reported as RUNNING.
     * PLAN_CLUSTER_AGENT_UPDATE may go straight to CLUSTER_AGENT_UPDATED or
     * CLUSTER_AGENT_UPDATE_FAILED without CLUSTER_AGENT_UPDATE_IN_PROGRESS.
     */
    PLAN_CLUSTER_AGENT_UPDATE(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_CREATED,
                    CLUSTER_DELETE_ROLLED_BACK,
                    CLUSTER_STOP_ROLLED_BACK,
                    CLUSTER_STARTED,
                    CLUSTER_UPDATED,
                    CLUSTER_AGENT_UPDATED,
                    CLUSTER_AGENT_UPDATE_FAILED,
                    CLUSTER_UPDATE_ROLLED_BACK,
                    CLUSTER_UPDATE_FAILED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    CLUSTER_AGENT_UPDATE_IN_PROGRESS(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_CLUSTER_AGENT_UPDATE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * Cancelling an agent update leads to CLUSTER_UPDATE_ROLLED_BACK, which lists
     * CLUSTER_AGENT_CANCEL_UPDATE as a predecessor.
     */
    CLUSTER_AGENT_CANCEL_UPDATE(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_AGENT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return PENDING;
        }
    },

    /**
     * CLUSTER_AGENT_UPDATE_FAILED reports RUNNING, not FAILED, so isFailed is false for it.
     */
    CLUSTER_AGENT_UPDATE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_CLUSTER_AGENT_UPDATE,
                    CLUSTER_AGENT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    CLUSTER_AGENT_UPDATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_CLUSTER_AGENT_UPDATE,
                    CLUSTER_AGENT_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /**
     * These seven predecessors are exactly the named cases in
     * getNextStateAfterClusterMonitoringStates. A state added here without a matching case falls
     * to that switch's default and is mapped as a failure.
     */
    CRUD_CLUSTER_MONITORING_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CREATING_CLUSTER_STACK,
                    UPDATING_CLUSTER_STACK,
                    DELETING_CLUSTER_STACK,
                    RDS_SNAPSHOT_CREATED,
                    CLUSTER_DELETE_REQUEST_RECEIVED,
                    CLUSTER_DELETE_REQUEST_INTERNAL,
                    CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION
            );
        }

        // Looks one state back. If the chain ends with UPDATING_CLUSTER_STACK followed by
        // CRUD_CLUSTER_MONITORING_STACK, the previous state is UPDATING_CLUSTER_STACK and the
        // result is CLUSTER_STACK_UPDATED.
        @Override
        public State getNextState(List<State> transitionStateChain, State desiredState) {
            final State previousState = getPreviousState(transitionStateChain, 1);
            return getNextStateAfterClusterMonitoringStates(desiredState, previousState);
        }

        // Only desired CLUSTER_STARTED gives STARTING; every other value, CLUSTER_DELETED and null
        // included, gives CREATING. The next monitoring state maps CLUSTER_DELETED to TERMINATING.
        @Override
        public State getExternalState(State desiredState) {
            return (CLUSTER_STARTED.equals(desiredState)) ? STARTING : CREATING;
        }
    },

    CRUDING_CLUSTER_MONITORING_STACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CRUD_CLUSTER_MONITORING_STACK
            );
        }

        // Looks two states back, past CRUD_CLUSTER_MONITORING_STACK, its only predecessor. If the
        // chain ends with DELETING_CLUSTER_STACK, then CRUD_CLUSTER_MONITORING_STACK, then
        // CRUDING_CLUSTER_MONITORING_STACK, the result is CLUSTER_STACK_DELETED.
        @Override
        public State getNextState(List<State> transitionStateChain, State desiredState) {
            final State previousState = getPreviousState(transitionStateChain, 2);
            return getNextStateAfterClusterMonitoringStates(desiredState, previousState);
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_STARTED: return STARTING;
                case CLUSTER_DELETED: return TERMINATING;
                default: return CREATING;
            }
        }
    },

    CLUSTER_MONITORING_STACK_FAILED_AND_REQUIRES_DELETION(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CRUDING_CLUSTER_MONITORING_STACK
            );
        }

        // Looks three states back, past CRUDING and CRUD, to the stack state that started the
        // monitoring steps. A chain of only three entries is too short, so getPreviousState
        // returns FAILED and the failure mapping picks the result from the desired state.
        @Override
        public State getNextState(List<State> transitionStateChain, State desiredState) {
            final State previousState = getPreviousState(transitionStateChain, 3);
            return getNextStateAfterClusterMonitoringStates(desiredState, previousState);
        }

        @Override
        public State getExternalState(State desiredState) {
            if (desiredState == null) {
                return UNKNOWN;
            }
            switch (desiredState) {
                case CLUSTER_UPDATED: return UPDATING;
                case CLUSTER_PAUSED: return PAUSING;
                case CLUSTER_STARTED: return STARTING;
                case CLUSTER_CREATED: return CREATING;
                case CLUSTER_STOPPED: return STOPPING;
                default: return TERMINATING;
            }
        }
    },

    /**
     * PLAN_RDS_UPDATE is a user-initiated state that reports UPDATING rather than PENDING. It may
     * go straight to RDS_UPDATED or RDS_UPDATE_FAILED.
     */
    PLAN_RDS_UPDATE(Type.USER_INITIATED) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    CLUSTER_CREATED,
                    CLUSTER_DELETE_ROLLED_BACK,
                    CLUSTER_STOP_ROLLED_BACK,
                    CLUSTER_STARTED,
                    CLUSTER_UPDATED,
                    CLUSTER_UPDATE_ROLLED_BACK,
                    CLUSTER_UPDATE_FAILED,
                    RDS_UPDATE_FAILED,
                    RDS_UPDATED
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    RDS_UPDATE_IN_PROGRESS(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_RDS_UPDATE
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }

        // One day, as an ISO-8601 period.
        @Override
        public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
            return new Period("P1D");
        }
    },

    RDS_UPDATE_ROLLBACK(Type.TRANSITION) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    RDS_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return UPDATING;
        }
    },

    /**
     * RDS_UPDATE_FAILED is reached directly from planning or after RDS_UPDATE_ROLLBACK, and is
     * reported as RUNNING.
     */
    RDS_UPDATE_FAILED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_RDS_UPDATE,
                    RDS_UPDATE_ROLLBACK
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    RDS_UPDATED(Type.FINAL) {
        @Override
        public Set<State> getValidPreviousStates() {
            return ImmutableSet.of(
                    PLAN_RDS_UPDATE,
                    RDS_UPDATE_IN_PROGRESS
            );
        }

        @Override
        public State getExternalState(State desiredState) {
            return RUNNING;
        }
    },

    /*
    A pseudo-state that stands for clearing a field.
     */
    CLEAR_FIELD(Type.OTHER);

    /**
     * Shared logger used by getPreviousState and the monitoring next-state logic for chains that
     * are too short and for unexpected states.
     */
    private static final Logger log = Logger.from(State.class);

    /**
     * Fixed per constant at construction. It is read only through the is*State predicates and
     * isUserInitiated, which compare it by equality.
     */
    private final Type type;

    State(final Type type)
    {
        this.type = type;
    }

    public boolean isUserInitiated()
    {
        return Type.USER_INITIATED.equals(type);
    }

    public boolean isExternalState() { return Type.EXTERNAL.equals(type);}

    public boolean isFinalState()
    {
        return Type.FINAL.equals(type);
    }

    public boolean isTransitionState()
    {
        return Type.TRANSITION.equals(type);
    }

    /**
     * True when the null-desired external state is RUNNING or UPDATING. For example,
     * CLUSTER_UPDATE_FAILED gives RUNNING and is true, while CLUSTER_STACK_CREATED returns UNKNOWN
     * for null and is false.
     */
    public boolean isRunning()
    {
        return ImmutableList.of(RUNNING, UPDATING).contains(getExternalState(null));
    }

    /**
     * PAUSED counts here alongside STOPPED, TERMINATED and FAILED.
     * ACCOUNT_WITH_NETWORK_STACK_DELETED, for example, is true because it maps to STOPPED.
     */
    public boolean isStoppedTerminatedOrFailed()
    {
        return ImmutableList.of(STOPPED, TERMINATED, FAILED, PAUSED).contains(getExternalState(null));
    }

    // True when the external state is CREATING, STARTING or UPDATING for the matching desired cluster state
    public boolean isCreatingStartingOrUpdating()
    {
        // Each desired state is tried on its own. DELETING_CLUSTER_STACK is true because desired
        // CLUSTER_CREATED maps it to CREATING. CLUSTER_STOP_REQUEST_RECEIVED is false because all
        // three desired states give STOPPING. External CREATING, STARTING and UPDATING are true
        // because they map to themselves.
        return CREATING.equals(getExternalState(CLUSTER_CREATED))
               || STARTING.equals(getExternalState(CLUSTER_STARTED))
               || UPDATING.equals(getExternalState(CLUSTER_UPDATED));
    }

    /**
     * States whose mapping has a null guard return UNKNOWN here, so isTerminated and isFailed are
     * false for them whatever their other desired-state mappings would give.
     */
    public boolean isTerminated()
    {
        return TERMINATED.equals(getExternalState(null));
    }

    public boolean isFailed()
    {
        return FAILED.equals(getExternalState(null));
    }

    /**
     * Private, so callers only see the classification through the boolean predicates;
     * CLEAR_FIELD's OTHER makes every one of them false.
     */
    private enum Type {
        USER_INITIATED,
        TRANSITION,
        FINAL,
        EXTERNAL,
        OTHER
    }

    /**
     * The empty default applies to the external states, CLUSTER_INFO_RECEIVED and CLEAR_FIELD.
     */
    public Set<State> getValidPreviousStates()
    {
        return ImmutableSet.of();
    }

    /**
     * Only the three cluster monitoring stack states override this; calling it on any other
     * constant throws UnsupportedOperationException.
     */
    public State getNextState(List<State> transitionStateChain, State desiredState)
    {
        throw new UnsupportedOperationException("getNextState not defined");
    }

    protected State getPreviousState(List<State> transitionStateChain, int numStatesBack)
    {
        // Counts back from the end of the chain, with the last entry as zero back. For a chain of
        // size 5 and numStatesBack 2, the reverse index is 3 and the element at position 2 is
        // returned.
        final int previousStateReverseIndex = numStatesBack + 1;
        // A null chain or one with fewer than numStatesBack + 1 entries is logged and answered
        // with FAILED. The caller then treats FAILED as its failure signal instead of indexing out
        // of bounds.
        if((transitionStateChain == null) || (transitionStateChain.size() < previousStateReverseIndex)){
            log.error("State transition chain '%s' smaller than minimum size of %d", transitionStateChain,
                    previousStateReverseIndex);
            return FAILED;
        }
        return transitionStateChain.get(transitionStateChain.size() - previousStateReverseIndex);
    }

    public State getExceptionState(State desiredState)
    {
        throw new UnsupportedOperationException("getExceptionState not defined");
    }

    /**
     * The identity default is what makes external constants and CLEAR_FIELD map to themselves;
     * every internal state in the enum overrides it.
     */
    public State getExternalState(State desiredState)
    {
        return this;
    }

    // Picks the state that follows the cluster monitoring states, based on the state reached before them
    public static State getNextStateAfterClusterMonitoringStates(State desiredState, State previousState)
    {
        State nextState;
        // A FAILED previous state, as returned for a too-short chain, skips the switch and goes
        // straight to the failure mapping below. A null previousState instead reaches the switch
        // and throws NullPointerException.
        if (FAILED.equals(previousState)) {
            nextState = FAILED;
        } else {
            switch (previousState) {
                // Creating and updating map to their matching stack-finished state, whatever the
                // desired state is.
                case CREATING_CLUSTER_STACK:
                    nextState = CLUSTER_STACK_CREATED;
                    break;
                case UPDATING_CLUSTER_STACK:
                    nextState = CLUSTER_STACK_UPDATED;
                    break;
                // Deletion and both delete requests all finish at CLUSTER_STACK_DELETED, whatever
                // the desired state is.
                case DELETING_CLUSTER_STACK:
                case CLUSTER_DELETE_REQUEST_RECEIVED:
                case CLUSTER_DELETE_REQUEST_INTERNAL:
                    nextState = CLUSTER_STACK_DELETED;
                    break;
                case RDS_SNAPSHOT_CREATED:
                    // Only a delete or a stop reaches CLUSTER_STACK_DELETED from here. Any other
                    // desired state is logged and sent to the failure mapping. That includes null,
                    // which then makes the failure mapping's switch throw. Example: desired
                    // CLUSTER_UPDATED ends in CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED.
                    if (!ImmutableList.of(CLUSTER_DELETED, CLUSTER_STOPPED).contains(desiredState)) {
                        log.error("unexpected desired state '%s' for previous state RDS_SNAPSHOT_CREATED", desiredState);
                        nextState = FAILED;
                    } else {
                        nextState = CLUSTER_STACK_DELETED;
                    }
                    break;
                case CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION:
                    // Unlike the generic failure mapping, a create or start here goes to
                    // CLUSTER_STAGED_CREATION_FAILED rather than the creation or start
                    // failure state. Only an unmatched desired state yields FAILED here,
                    // and that is logged before the failure mapping below.
                    nextState = CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION.getExceptionState(desiredState);
                    if (FAILED.equals(nextState)) {
                        log.error("unexpected desired state '%s' for previous state CLUSTER_STACK_FAILED_AND_REQUIRES_DELETION", desiredState);
                    }
                    break;
                // Any previous state outside the seven cases, such as CLUSTER_CREATED, is logged
                // and treated as FAILED.
                default:
                    log.error("unexpected previous state '%s'", previousState);
                    nextState = FAILED;
                    break;
            }
        }
        // FAILED is never returned as is; it is always replaced by the failure mapping for the
        // desired state. For example, an unexpected previous state with desired CLUSTER_STARTED
        // ends in CLUSTER_START_FAILED.
        if (FAILED.equals(nextState)) {
            return getNextStateForFailedStateForClusterMonitoringStates(desiredState);
        }
        return nextState;
    }

    /**
     * Used by the monitoring next-state logic whenever it arrives at FAILED. It also maps pause,
     * stop and delete desired states to their own failure states, which the monitoring states list
     * as predecessors for stop and delete.
     */
    public static State getNextStateForFailedStateForClusterMonitoringStates(State desiredState) {
        // Switching on a null desired state throws NullPointerException. Update and rolled-back
        // update both map to CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED, start maps to
        // CLUSTER_START_FAILED and create to CLUSTER_CREATION_FAILED. Any other desired state
        // returns the external FAILED.
        switch (desiredState) {
            case CLUSTER_UPDATED: case CLUSTER_UPDATE_ROLLED_BACK:
                return CLUSTER_UPDATE_REVERT_SPEC_THEN_SET_FAILED;
            case CLUSTER_PAUSED:
                return CLUSTER_PAUSE_FAILED;
            case CLUSTER_STARTED:
                return CLUSTER_START_FAILED;
            case CLUSTER_CREATED:
                return CLUSTER_CREATION_FAILED;
            case CLUSTER_STOPPED:
                return CLUSTER_STOP_FAILED;
            case CLUSTER_DELETED:
                return CLUSTER_DELETE_FAILED;
            default:
                return FAILED;
        }
    }

    /**
     * The base timeout for any state without an override; the applicationConfig argument is
     * ignored here and read only by UPDATING_CLUSTER_STACK.
     */
    public Period getTimeoutPeriod(ApplicationConfig applicationConfig) {
        return Constants.DEFAULT_TRANSITION_STATE_TIMEOUT;
    }
}
