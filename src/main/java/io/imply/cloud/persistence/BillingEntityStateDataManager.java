/*
 * Wraps another EntityStateDataManager and adds billing. Reads and deletes pass straight to the
 * wrapped instance. Both insert paths also call maybeAddBillingEntry, which writes a BillingEntry
 * when a cluster moves into a final or user-initiated state that differs from its stored one. The
 * user id and request id come from ThreadLocalContext, and nothing is billed when the config says
 * on-prem. A billing failure is logged and never stops the state insert.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.BillingEntry;
import io.imply.cloud.model.BillingState;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.List;
import java.util.function.Consumer;

import org.apache.commons.lang3.ObjectUtils;
import org.skife.jdbi.v2.Handle;

public class BillingEntityStateDataManager implements EntityStateDataManager
{
  private static final Logger log = new Logger(BillingEntityStateDataManager.class);

  /**
   * Wrapped manager that does the real state storage and also supplies the previous state for
   * duplicate checks.
   */
  private final EntityStateDataManager entityStateDataManager;
  private final BillingDataManager billingDataManager;
  private final ClusterDataManager clusterDataManager;

  /**
   * Read only for isOnPrem, which turns billing off entirely.
   */
  private final ApplicationConfig applicationConfig;

  public BillingEntityStateDataManager(
      EntityStateDataManager entityStateDataManager,
      BillingDataManager billingDataManager,
      ClusterDataManager clusterDataManager,
      ApplicationConfig applicationConfig
  )
  {
    this.entityStateDataManager = entityStateDataManager;
    this.billingDataManager = billingDataManager;
    this.clusterDataManager = clusterDataManager;
    this.applicationConfig = applicationConfig;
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
    // A null callback becomes a no-op so andThen can chain; the caller's callback runs first, then
    // the billing step, on the handle the wrapped insert passes in.
    inTxn = ObjectUtils.defaultIfNull(inTxn, (Consumer<Handle>) handle -> {});
    return entityStateDataManager.insert(
        entityKey,
        entityId,
        entityType,
        entityState,
        inTxn.andThen(
            (handle) -> maybeAddBillingEntry(
                entityId,
                entityType,
                entityState,
                handle,
                getDetailedUserId(),
                getRequestId()
            )
        )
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
    // Billing runs before the wrapped insert, so the getOrNull inside maybeAddBillingEntry still
    // sees the state being replaced.
    maybeAddBillingEntry(entityId, entityType, entityState, handle, getDetailedUserId(), getRequestId());

    return entityStateDataManager.insertWithHandle(handle, entityKey, entityId, entityType, entityState);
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

  private String getDetailedUserId()
  {
    // Without a principal on the thread, the billing entry gets a null user id.
    return ThreadLocalContext.getPrincipal() == null ? null : ThreadLocalContext.getPrincipal().getDetailedUserId();
  }

  private String getRequestId()
  {
    return ThreadLocalContext.getRequestId();
  }

  private void maybeAddBillingEntry(
      String entityId,
      EntityType entityType,
      Info entityState,
      Handle handle,
      String userId,
      String requestId
  )
  {
    // only bill for cluster states that are final states or user initiated
    if (applicationConfig.isOnPrem()) {
      return;
    }

    // Only cluster entities with a non-null state that is final or user-initiated can be billed;
    // all other inserts return without a billing write.
    if (EntityType.CLUSTER.equals(entityType) && entityState != null && entityState.getState() != null
        && (entityState.getState().isFinalState() || entityState.getState().isUserInitiated())) {
      // check if the previous state is the same as the new state, so no duplicate billing entries are written
      final Info previousInfo = entityStateDataManager.getOrNull(entityId);
      // Duplicate suppression: if the stored state is CLUSTER_STOPPED and the new one is
      // CLUSTER_STOPPED too, no second entry is written.
      if (previousInfo != null && entityState.getState().equals(previousInfo.getState())) {
        return;
      }

      final State state = entityState.getState();
      final BillingState billingState;
      // Several cluster states collapse into one billing state, e.g. CLUSTER_DELETED,
      // CLUSTER_STOPPED and CLUSTER_PAUSED all bill as CLUSTER_STOPPED.
      switch (state) {
        case CLUSTER_CREATED:
        case CLUSTER_STARTED:
          billingState = BillingState.CLUSTER_STARTED;
          break;
        case CLUSTER_DELETED:
        case CLUSTER_STOPPED:
        case CLUSTER_PAUSED:
          billingState = BillingState.CLUSTER_STOPPED;
          break;
        case CLUSTER_UPDATED:
          billingState = BillingState.CLUSTER_UPDATED;
          break;
        case CLUSTER_DELETE_ROLLED_BACK:
        case CLUSTER_STOP_ROLLED_BACK:
        case CLUSTER_UPDATE_ROLLED_BACK:
          billingState = BillingState.OPERATION_ROLLED_BACK;
          break;
        case CLUSTER_UPDATE_FAILED:
        case CLUSTER_CREATION_FAILED:
        case CLUSTER_DELETE_FAILED:
        case CLUSTER_STOP_FAILED:
        case CLUSTER_START_FAILED:
          billingState = BillingState.OPERATION_FAILED;
          break;
        case CLUSTER_INFO_RECEIVED:
        case CLUSTER_START_REQUEST_RECEIVED:
          billingState = BillingState.CLUSTER_START_REQUESTED;
          break;
        case CLUSTER_DELETE_REQUEST_RECEIVED:
        case CLUSTER_STOP_REQUEST_RECEIVED:
          billingState = BillingState.CLUSTER_STOP_REQUESTED;
          break;
        case CLUSTER_UPDATE_REQUEST_RECEIVED:
          billingState = BillingState.CLUSTER_UPDATE_REQUESTED;
          break;
        case CLUSTER_UPDATE_FAILED_PROMPT_USER:
        case CLUSTER_RETRY_UPDATE_REQUEST_RECEIVED:
        case CLUSTER_ROLLBACK_UPDATE_REQUEST_RECEIVED:
        case CLUSTER_CANCEL_UPDATE_WITH_ROLLBACK_REQUEST_RECEIVED:
        case CLUSTER_RESTART_REQUEST_RECEIVED:
        case PLAN_RDS_UPDATE:
        case RDS_UPDATED:
          // these states produce no billing entry
          billingState = null;
          break;
        // Any state not listed is logged and not billed.
        default:
          billingState = null;
          log.warn("Unhandled final-type state [%s] for cluster [%s]", state, entityId);
          break;
      }

      if (billingState != null) {
        // Read through the same handle so the lookup runs on that connection inside the caller's
        // transaction; deleted clusters are hidden.
        final Cluster cluster = clusterDataManager.getOrNullWithHandle(
            handle,
            entityId,
            DeletedVisibility.HIDE
        );
        // Without a cluster there is no account id to bill, so the entry is skipped.
        if (cluster == null) {
          log.error(
              "null cluster while generating billing entry for cluster [%s]",
              entityId
          );
          return;
        }
        final BillingEntry billingEntry = BillingEntry.of(
            userId,
            cluster.getAccountId(),
            requestId,
            billingState,
            cluster
        );

        // validate() runs before either insert; an exception from validation or insertion is
        // logged and swallowed, so the state insert goes ahead.
        try {
          // With a handle the entry joins that transaction; a null handle writes it standalone.
          if (handle != null) {
            billingDataManager.insertWithHandle(handle, billingEntry.validate());
          } else {
            billingDataManager.insert(billingEntry.validate());
          }
        }
        catch (Exception e) {
          log.error(e, "BillingEntry validation or insertion failed for %s", billingEntry);
        }
      }
    }
  }
}
