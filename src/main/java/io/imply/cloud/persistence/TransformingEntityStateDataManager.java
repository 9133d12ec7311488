/*
 * Wraps another EntityStateDataManager and, on both insert paths, rewrites the incoming Info's
 * UpdateState before passing it on; reads and deletes go straight through. setUpdateStateFlags
 * first loads the stored record through the wrapped manager's getOrNull and merges the incoming
 * Info over it. It then derives the retry, cancel, rollback and hard-switch flags from that merged
 * view, and the update phase from the incoming state alone. Inserts for ACCOUNT entities, or with
 * a null Info or null state, reach the delegate unchanged.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;

import java.util.List;
import java.util.function.Consumer;

import org.skife.jdbi.v2.Handle;

public class TransformingEntityStateDataManager implements EntityStateDataManager
{
  /**
   * Backing manager: it both receives the rewritten inserts and supplies the stored record used
   * for merging.
   */
  private final EntityStateDataManager entityStateDataManager;

  public TransformingEntityStateDataManager(
      EntityStateDataManager entityStateDataManager
  )
  {
    this.entityStateDataManager = entityStateDataManager;
  }

  @Override
  public Info insert(
      String entityKey,
      String entityId,
      EntityType entityType,
      Info entityState,
      Consumer<Handle> inTxn
  )
  {
    return entityStateDataManager.insert(
        entityKey,
        entityId,
        entityType,
        setUpdateStateFlags(entityId, entityType, entityState),
        inTxn
    );
  }

  @Override
  public Info insertWithHandle(
      Handle handle,
      String entityKey,
      String entityId,
      EntityType entityType,
      Info entityState
  )
  {
    return entityStateDataManager.insertWithHandle(
        handle,
        entityKey,
        entityId,
        entityType,
        setUpdateStateFlags(entityId, entityType, entityState));
  }

  @Override
  public Info get(String entityId)
  {
    return entityStateDataManager.get(entityId);
  }

  @Override
  public Info getOrNull(String entityId)
  {
    return entityStateDataManager.getOrNull(entityId);
  }

  @Override
  public String delete(String entityId)
  {
    return entityStateDataManager.delete(entityId);
  }

  @Override
  public List<Info> getAllWithType(EntityType entityType)
  {
    return entityStateDataManager.getAllWithType(entityType);
  }

  @Override
  public List<Info> getAllInTransitionStates()
  {
    return entityStateDataManager.getAllInTransitionStates();
  }

  /**
   * Returns a copy of entityState with a rebuilt UpdateState, or entityState itself when it is
   * skipped.
   */
  private Info setUpdateStateFlags(String entityId, EntityType entityType, Info entityState)
  {
    if (entityState != null && entityState.getState() != null && !EntityType.ACCOUNT.equals(entityType)) {
      // merge with the existing info so the flags are computed from the full state
      Info existingInfo = entityStateDataManager.getOrNull(entityId);
      // With no stored record, the incoming Info alone is used; otherwise the incoming fields are
      // layered over the stored copy by withInfo(entityState, true).
      Info mergedInfo =
          existingInfo != null ? existingInfo.cloner().withInfo(entityState, true).build() : entityState;

      // The builder is seeded from the merged UpdateState, so fields not set below, such as phase
      // for unlisted states, keep their stored values.
      UpdateState.Builder updateStateBuilder = UpdateState
          .builder(mergedInfo.getUpdateState())
          .waitingForRetryOrRollback(State.CLUSTER_UPDATE_FAILED_PROMPT_USER.equals(mergedInfo.getState()))
          .cancelAllowed(
              State.CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED.getValidPreviousStates()
                                                                        .contains(mergedInfo.getState())
              && !State.CLUSTER_UPDATE_ROLLED_BACK.equals(mergedInfo.getDesiredState())
          )
          .performingRollback(
              State.CLUSTER_UPDATE_ROLLED_BACK.equals(mergedInfo.getDesiredState())
              && !State.CLUSTER_UPDATE_ROLLED_BACK.equals(mergedInfo.getState())
          )
          .switchToHardUpdateAllowed(
              State.CLUSTER_ROLLING_UPDATE_IN_PROGRESS.equals(mergedInfo.getState())
              && UpdateType.ROLLING.equals(mergedInfo.getUpdateType())
              && mergedInfo.getUpdateState() != null
              && mergedInfo.getUpdateState().getSupportedTypes() != null
              && mergedInfo.getUpdateState().getSupportedTypes().contains(UpdateType.HARD)
          );

      // The phase follows the incoming state rather than the merged one; for example an incoming
      // UPDATING_CLUSTER_STACK sets UPDATING_CF_STACK, and states not listed leave the phase as
      // seeded.
      switch (entityState.getState()) {
        case CLUSTER_UPDATE_REQUEST_RECEIVED:
        case CLUSTER_RESTART_REQUEST_RECEIVED:
          updateStateBuilder.phase(UpdateState.UpdatePhase.PENDING);
          break;
        case CREATING_RDS_SNAPSHOT:
          updateStateBuilder.phase(UpdateState.UpdatePhase.CREATING_SNAPSHOT);
          break;
        case UPDATING_CLUSTER_STACK:
          updateStateBuilder.phase(UpdateState.UpdatePhase.UPDATING_CF_STACK);
          break;
        case CLUSTER_ROLLING_UPDATE_IN_PROGRESS:
          updateStateBuilder.phase(UpdateState.UpdatePhase.UPDATING_CLUSTER);
          break;
        case CLUSTER_ROLLING_UPDATE_COMPLETE:
          updateStateBuilder.phase(UpdateState.UpdatePhase.NOT_SET);
          break;
      }
      // Only the UpdateState is taken from the merged view; every other field comes from the
      // incoming Info.
      return entityState.cloner().withUpdateState(updateStateBuilder.build()).build();
    }
    return entityState;
  }

}
