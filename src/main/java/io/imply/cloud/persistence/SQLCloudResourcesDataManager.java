/*
 * Stores one CloudResources record per cluster id as a JSON payload. insert works inside a
 * transaction: it reads the stored record, merges the given one over it and cleans the result. It
 * then either inserts a new row or updates the existing one, and returns what was written. The
 * table is created at lifecycle start.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.CloudResources;

import java.sql.Timestamp;

/**
 * One row per cluster id. An insert merges the given (possibly partial) record over the stored one
 * and then turns cleared-field markers into nulls, see {@link CloudResources#merge} and
 * {@link CloudResources#removeClearedFields}. Reads and deletes are the inherited ones, by cluster
 * id.
 */
@ManageLifecycle
public class SQLCloudResourcesDataManager extends SQLUpdatingDataManager<CloudResources>
    implements CloudResourcesDataManager
{
  private final String tableName;
  private final JavaType javaType;

  @Inject
  public SQLCloudResourcesDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    this.tableName = dbTables.get().getCloudResourcesTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(CloudResources.class);
  }

  @Override
  public CloudResources insert(String clusterId, CloudResources cloudResources)
  {
    // The read of the stored record and the write that follows run in one transaction, so the
    // INSERT or UPDATE choice is made from what this transaction saw.
    return dbi.inTransaction((handle, transactionStatus) -> {
      final CloudResources previous = getOrNullWithHandle(handle, clusterId, DeletedVisibility.HIDE);
      // When nothing is stored the given record is used as is, but it still goes through
      // removeClearedFields, so a first insert is cleaned the same way as a merge.
      final CloudResources toInsert = (previous == null ? cloudResources : previous.merge(cloudResources))
          .removeClearedFields();

      // A null previous means no row exists yet and a new one is inserted; otherwise the single
      // row for the cluster is overwritten.
      final String statement = previous == null
                               ? "INSERT INTO %1$s (%2$s, last_modified, payload) VALUES (:key, :lastModified, :payload)"
                               : "UPDATE %1$s SET last_modified=:lastModified, payload=:payload WHERE %2$s=:key";
      // The key comes from the clusterId argument, not from the record, and last_modified is set
      // to now on both paths.
      handle.createStatement(String.format(statement, getTableName(), getMainKeyColumnName()))
            .bind("key", clusterId)
            .bind("lastModified", new Timestamp(System.currentTimeMillis()))
            .bind("payload", jsonMapper.writeValueAsBytes(toInsert))
            .execute();
      // Returns the merged and cleaned record, which can differ from the argument when a stored
      // record existed.
      return toInsert;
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
    return "cluster_id";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // The cluster id is the primary key, so the table can hold only one row per cluster, and no
    // other index is created.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(100) NOT NULL,%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"
                + "  PRIMARY KEY (%2$s)%n"
                + ");",
                getTableName(),
                getMainKeyColumnName(),
                connector.getPayloadType()
            )
        )
    );
  }
}
