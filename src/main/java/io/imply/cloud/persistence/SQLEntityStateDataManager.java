/*
 * Stores the current state of each entity as a single SQL row keyed by entity id and updated in
 * place. The full Info is serialised as JSON, and the desired state, actual state and a
 * final-state flag are copied into columns for querying. Writes enter through insert or
 * insertWithHandle: the previous row is read, a state change is checked against the new state's
 * allowed predecessors, the new Info is applied over the old one, the transition chain is
 * extended, and insertWithHandleInternal issues an INSERT or an UPDATE. Reads decode the payload
 * column back into Info, either by entity type or by non-final state.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.Query;

@ManageLifecycle
public class SQLEntityStateDataManager extends SQLUpdatingDataManager<Info> implements EntityStateDataManager
{
  private static final Logger log = new Logger(SQLEntityStateDataManager.class);

  private final String tableName;
  private final JavaType javaType;

  @Inject
  public SQLEntityStateDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    // The table name is read from the config supplier once, at construction.
    this.tableName = dbTables.get().getStateTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(Info.class);
  }

  @Override
  public Info insert(String entityKey, String entityId, EntityType entityType, Info entityState, Consumer<Handle> inTxn)
  {
    // The optional callback runs on the same handle inside the transaction before the state write,
    // so its statements commit or roll back together with it.
    return dbi.inTransaction(
        (handle, transactionStatus) -> {
          if (inTxn != null) {
            inTxn.accept(handle);
          }
          return insertWithHandle(handle, entityKey, entityId, entityType, entityState);
        }
    );
  }

  @Override
  public List<Info> getAllWithType(EntityType entityType)
  {
    return dbi.withHandle(handle -> getAllWithTypeWithHandle(handle, entityType));
  }

  public List<Info> getAllWithTypeWithHandle(Handle handle, EntityType entityType)
  {
    final Query<Map<String, Object>> query;
    // A null entity type means no filter, so every row in the table is returned.
    if (entityType != null) {
      query = handle.createQuery(
          String.format("SELECT payload FROM %1$s WHERE entity_type=:entityType", getTableName())
      ).bind("entityType", entityType);
    } else {
      query = handle.createQuery(
          String.format("SELECT payload FROM %1$s", getTableName())
      );
    }
    // Only the payload column is read; any row whose JSON cannot be parsed aborts the whole list
    // with a RuntimeException.
    return query.map((index, r, ctx) -> {
      try {
        final Info payload = jsonMapper.readValue(r.getBytes("payload"), getJavaType());
        return payload;
      }
      catch (IOException e) {
        throw new RuntimeException(e);
      }
    }).list();
  }

  @Override
  public List<Info> getAllInTransitionStates()
  {
    // Selects rows whose is_final_state column is false; the write path stores false when the
    // state is null, so entities without a state are included.
    return dbi.withHandle(handle -> {
      final String query = String.format(
          "SELECT payload FROM %1$s WHERE is_final_state=false",
          getTableName()
      );
      return handle.createQuery(query).map((index, r, ctx) -> {
        try {
          final Info payload = jsonMapper.readValue(r.getBytes("payload"), getJavaType());
          return payload;
        }
        catch (IOException e) {
          throw new RuntimeException(e);
        }
      }).list();
    });
  }

  @Override
  protected String getTableName()
  {
    return tableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
    return "entity_id";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // entity_id is the primary key, giving one row per entity; the extra index on is_final_state
    // fits the in-transition query.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format("CREATE TABLE %1$s (%n"
                          + "  %2$s VARCHAR(100) NOT NULL,%n"
                          + "  entity_type VARCHAR(50) NOT NULL,%n"
                          + "  desired_state VARCHAR(100),%n"
                          + "  actual_state VARCHAR(100),%n"
                          + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                          + "  payload %3$s NOT NULL,%n"
                          + "  is_final_state BOOLEAN,%n"
                          + "  PRIMARY KEY (%2$s)%n"
                          + ");",
                          getTableName(),
                          getMainKeyColumnName(),
                          connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_%2$s ON %1$s(%2$s)", getTableName(), "is_final_state")
        )
    );
  }

  @Override
  public Info insertWithHandle(Handle handle, String entityKey, String entityId, EntityType entityType, Info entityState)
  {
    Info previousInfo = null;
    Info myEntityState;
    // A previous row is consulted only when it is visible under HIDE; otherwise the incoming Info
    // is stored as is, with no merge or transition check.
    if (existsWithHandle(handle, entityId, DeletedVisibility.HIDE)) {
      previousInfo = getWithHandle(handle, entityId, DeletedVisibility.HIDE);
      // Transitions are checked only when both the old and new states are set and differ; a null
      // or unchanged state skips validation and leaves lastStateChange untouched.
      if (
          previousInfo.getState() != null &&
          entityState.getState() != null &&
          !previousInfo.getState().equals(entityState.getState())
      ) {
        // The new state's valid previous states define the allowed moves. A disallowed move is
        // rejected only when the new state is user-initiated; otherwise it is logged as a warning
        // and still stored.
        if (entityState.getState().getValidPreviousStates().contains(previousInfo.getState())) {
          log.info(
              "State change [%s] -> [%s] for entityId [%s]",
              previousInfo.getState(),
              entityState.getState(),
              entityId
          );
        } else if (entityState.getState().isUserInitiated()) {
          throw new IAE(
              "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
              entityId,
              previousInfo.getState(),
              entityState.getState(),
              entityState.getState().getValidPreviousStates()
          );
        } else {
          log.warn(
              "Unexpected state change: [%s] transitioned from [%s] -> [%s] (valid: %s)",
              entityId,
              previousInfo.getState(),
              entityState.getState(),
              entityState.getState().getValidPreviousStates()
          );
        }
        // Reached for every real state change, including the warned ones, so lastStateChange
        // records when the state last differed.
        entityState = entityState.cloner().withLastStateChange(DateTime.now()).build();
      }
      // The stored Info is the base, and the incoming Info is applied over it through withInfo.
      myEntityState = previousInfo.cloner().withInfo(entityState, true).build();
    } else {
      myEntityState = entityState;
    }

    // previousInfo stays null for an entity with no visible row, so the chain is built from the
    // current state alone.
    List<State> transitionStateChain = getTransitionStateChainFromPreviousAndCurrentEntityState(
        previousInfo, myEntityState
    );

    if (!transitionStateChain.isEmpty()) {
      log.debug("state transition chain for entityId [%s] is [%s]", entityId, transitionStateChain);
    }

    // Identity fields in the merged Info may be unset, but if present they must match the
    // arguments; a mismatch throws IllegalArgumentException before any write.
    Preconditions.checkArgument(
        myEntityState.getKey() == null || myEntityState.getKey().equals(entityKey),
        "key mismatch"
    );
    Preconditions.checkArgument(
        myEntityState.getEntityId() == null || myEntityState.getEntityId().equals(entityId),
        "entityId mismatch"
    );
    Preconditions.checkArgument(
        myEntityState.getEntityType() == null || myEntityState.getEntityType().equals(entityType),
        "entityType mismatch"
    );
    // The arguments then become the key, id and type that are stored, and the modification time
    // and transition chain are stamped in.
    Info entityStateToInsert = myEntityState.cloner()
                                            .withKey(entityKey)
                                            .withEntityId(entityId)
                                            .withEntityType(entityType)
                                            .withLastModified(DateTime.now())
                                            .withTransitionStateChain(transitionStateChain)
                                            .removeClearedFields()
                                            .build();
    // Inside a caller's transaction, as when called from insert or from the cluster-nodes manager,
    // the write joins it; otherwise a new transaction wraps the existence check and the write.
    if (handle.isInTransaction()) {
      insertWithHandleInternal(handle, entityStateToInsert);
    } else {
      handle.useTransaction((myHandle, transactionStatus) -> insertWithHandleInternal(myHandle, entityStateToInsert));
    }
    return entityStateToInsert;
  }

  /**
   * Builds the list of states an entity has passed through since it last settled, extending the
   * previous chain or starting a new one.
   */
  @VisibleForTesting
  List<State> getTransitionStateChainFromPreviousAndCurrentEntityState(
      Info previousEntityState,
      Info currentEntityState
  )
  {
    List<State> transitionStateChain = new ArrayList<>();
    if (currentEntityState == null) {
      return new ArrayList<>();
    }

    if (previousEntityState != null) {
      // An entity that stays in the same final state has nothing in transition: a previous final F
      // and a current F give an empty list.
      if (
          (currentEntityState.getState() == previousEntityState.getState())
          && previousEntityState.getState() != null
          && previousEntityState.getState().isFinalState()
      ) {
        return new ArrayList<>();
      }

      // The earlier chain is carried forward only while the previous state is unset or not final,
      // so a previous final F with chain [A, F] and a current B restarts the chain as [B].
      if (previousEntityState.getTransitionStateChain() != null &&
          !previousEntityState.getTransitionStateChain().isEmpty() &&
          (previousEntityState.getState() == null || !previousEntityState.getState().isFinalState())
      ) {
        transitionStateChain.addAll(previousEntityState.getTransitionStateChain());
      }
    }

    // The current state is appended unless it already ends the chain: a previous non-final A with
    // chain [X, A] stays [X, A] when the current state is A, and becomes [X, A, B] when it is B.
    if (transitionStateChain.isEmpty() || transitionStateChain.get(transitionStateChain.size() - 1) != currentEntityState.getState()) {
      transitionStateChain.add(currentEntityState.getState());
    }

    return transitionStateChain;
  }

  private void insertWithHandleInternal(Handle handle, Info entityState)
  {
    // Existence is checked again here, on the handle doing the write, to choose an INSERT for a
    // new entity id or an UPDATE of its single row.
    String statement =
        !existsWithHandle(handle, entityState.getEntityId(), DeletedVisibility.HIDE)
        ? "INSERT INTO %1$s (entity_id, entity_type, desired_state, actual_state, last_modified, payload, is_final_state) VALUES "
          + "(:entityId, :entityType, :desiredState, :actualState, :lastModified, :payload, :isFinalState)"
        : "UPDATE %1$s SET "
          + "entity_id=:entityId,"
          + "entity_type=:entityType,"
          + "desired_state=:desiredState,"
          + "actual_state=:actualState,"
          + "last_modified=:lastModified,"
          + "payload=:payload,"
          + "is_final_state=:isFinalState"
          + " WHERE %2$s=:entityId";

    statement = String.format(statement, getTableName(), getMainKeyColumnName());

    byte[] payload;
    try {
      // The payload holds the complete Info, while the columns bound below duplicate a few of its
      // fields for SQL filtering.
      payload = jsonMapper.writeValueAsBytes(entityState);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }
    // States are stored by enum name; is_final_state is false when the state is null, and
    // last_modified falls back to the current time only when no modification time is set.
    handle.createStatement(statement)
          .bind("entityId", entityState.getEntityId())
          .bind("entityType", entityState.getEntityType())
          .bind("desiredState", entityState.getDesiredState() == null ? null : entityState.getDesiredState().name())
          .bind("actualState", entityState.getState() == null ? null : entityState.getState().name())
          .bind(
              "lastModified",
              entityState.getLastModified() != null
              ? new Timestamp(entityState.getLastModified().toDateTime(DateTimeZone.UTC).getMillis())
              : new Timestamp(System.currentTimeMillis())
          )
          .bind("payload", payload)
          .bind("isFinalState", entityState.getState() != null && entityState.getState().isFinalState())
          .execute();
  }
}
