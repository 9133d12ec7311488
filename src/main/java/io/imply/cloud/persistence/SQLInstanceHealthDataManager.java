/*
 * Stores one InstanceHealth record per clusterId/instanceId/nodeType key, with the cluster id,
 * instance id and failure count copied into columns beside the JSON payload. insert runs in a
 * transaction. It reads the stored record, picks the created time to keep, builds the record to
 * write, then inserts or updates the row. The copied columns let getAllFailedInstances and
 * getAllForCluster filter in SQL without reading the payloads. getOrNull builds the key from its
 * three parts and looks it up with the inherited read.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceHealth;

import java.sql.Timestamp;
import java.util.List;

import org.joda.time.DateTime;

/**
 * One row per instance and node type, keyed by {@link InstanceHealth#getKey()}
 * (clusterId/instanceId/nodeType). An insert replaces the stored record, except that the time the
 * record was first stored is kept in its created field (set to now on the first insert). The
 * inherited delete takes that key.
 */
@ManageLifecycle
public class SQLInstanceHealthDataManager extends SQLUpdatingDataManager<InstanceHealth>
    implements InstanceHealthDataManager
{
  /**
   * Read once from the tables config at construction; every statement builds its SQL from this
   * name.
   */
  private final String tableName;
  /**
   * Built once so that readPayload can turn each payload back into an InstanceHealth.
   */
  private final JavaType javaType;

  @Inject
  public SQLInstanceHealthDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    this.tableName = dbTables.get().getInstanceHealthTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(InstanceHealth.class);
  }

  @Override
  public InstanceHealth insert(InstanceHealth instanceHealth)
  {
    // The read of the stored record and the write run in one transaction, so the choice between
    // INSERT and UPDATE and the created time both come from the same view of the row.
    return dbi.inTransaction((handle, transactionStatus) -> {
      final InstanceHealth previous = getOrNullWithHandle(handle, instanceHealth.getKey(), DeletedVisibility.HIDE);
      // The stored created time comes first, then the given record's, then now. For example, if
      // the stored record has created T1 and the new one has T2, T1 is kept; if nothing is stored
      // and the new record has none, the current time is used.
      final DateTime created = previous != null && previous.getCreated() != null
                               ? previous.getCreated()
                               : instanceHealth.getCreated() != null ? instanceHealth.getCreated() : DateTime.now();
      // Copies the given record and replaces only its created field, so every other field comes
      // from the caller's record.
      final InstanceHealth toInsert = InstanceHealth.builder()
                                                    .withInstanceHealth(instanceHealth)
                                                    .withCreated(created)
                                                    .build();

      // A null previous means no row exists for the key, so a new row is inserted; otherwise the
      // existing row is overwritten.
      final String statement = previous == null
                               ? "INSERT INTO %1$s (%2$s, cluster_id, instance_id, failure_count, last_modified, payload) "
                                 + "VALUES (:key, :clusterId, :instanceId, :failureCount, :lastModified, :payload)"
                               : "UPDATE %1$s SET cluster_id=:clusterId, instance_id=:instanceId, "
                                 + "failure_count=:failureCount, last_modified=:lastModified, payload=:payload "
                                 + "WHERE %2$s=:key";
      // The columns and the payload are written from the same toInsert, which keeps failure_count
      // and cluster_id in step with the payload for the filtering queries.
      handle.createStatement(String.format(statement, getTableName(), getMainKeyColumnName()))
            .bind("key", toInsert.getKey())
            .bind("clusterId", toInsert.getClusterId())
            .bind("instanceId", toInsert.getInstanceId())
            .bind("failureCount", toInsert.getFailureCount())
            .bind("lastModified", new Timestamp(System.currentTimeMillis()))
            .bind("payload", jsonMapper.writeValueAsBytes(toInsert))
            .execute();
      // Returns the record as written, with the chosen created time, rather than the argument.
      return toInsert;
    });
  }

  @Override
  public InstanceHealth getOrNull(String clusterId, String instanceId, ImplyNodeType nodeType)
  {
    // Looks the record up by the key that InstanceHealth.createKey builds from the three parts,
    // through the inherited getOrNull with HIDE visibility.
    return getOrNull(InstanceHealth.createKey(clusterId, instanceId, nodeType));
  }

  /**
   * The records whose failureCount is above 0.
   */
  @Override
  public List<InstanceHealth> getAllFailedInstances()
  {
    // Filters on the failure_count column rather than the payload. Rows where that column is NULL
    // do not match, and no index is created on it here.
    return dbi.withHandle(
        handle -> handle.createQuery(
            String.format("SELECT payload FROM %1$s WHERE failure_count > 0", getTableName())
        )
                        .map(this::readPayload)
                        .list()
    );
  }

  @Override
  public List<InstanceHealth> getAllForCluster(String clusterId)
  {
    // The cluster_id index from createTable serves this filter, and an empty list comes back when
    // the cluster has no rows.
    return dbi.withHandle(
        handle -> handle.createQuery(
            String.format("SELECT payload FROM %1$s WHERE cluster_id=:clusterId", getTableName())
        )
                        .bind("clusterId", clusterId)
                        .map(this::readPayload)
                        .list()
    );
  }

  @Override
  protected String getTableName()
  {
    return tableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
    // The key column is VARCHAR(512), long enough for the combined clusterId/instanceId/nodeType
    // key.
    return "instance_health_key";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // The combined key is the primary key, and the second statement indexes cluster_id for
    // getAllForCluster.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(512) NOT NULL,%n"
                + "  cluster_id VARCHAR(100) NOT NULL,%n"
                + "  instance_id VARCHAR(255) NOT NULL,%n"
                + "  failure_count INT,%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"
                + "  PRIMARY KEY (%2$s)%n"
                + ");",
                getTableName(),
                getMainKeyColumnName(),
                connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_cluster_id ON %1$s(cluster_id)", getTableName())
        )
    );
  }
}
