/*
 * Records BillingEntry objects in an append-only table, one row per entry under an auto-numbered
 * id. The account id, cluster id, request id and time are copied from each entry into columns
 * beside the JSON payload. insert opens its own handle and delegates to insertWithHandle, which
 * callers can also use inside a handle or transaction of their own. The main key column is
 * account_id, so the inherited key-based reads look rows up by account, and getAllWithAccountId
 * lists an account's entries by id.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.BillingEntry;

import java.sql.Timestamp;
import java.util.List;

import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;

/**
 * Append-only billing log: each entry is a new row with an auto-numbered id, filed under its
 * account id, cluster id and time (the created column).
 */
@ManageLifecycle
public class SQLBillingDataManager extends SQLUpdatingDataManager<BillingEntry> implements BillingDataManager
{
  /**
   * Read once from the tables config at construction; every statement builds its SQL from this
   * name.
   */
  private final String tableName;
  /**
   * Built once so that readPayload can turn each payload back into a BillingEntry.
   */
  private final JavaType javaType;

  @Inject
  public SQLBillingDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    this.tableName = dbTables.get().getBillingTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(BillingEntry.class);
  }

  @Override
  public BillingEntry insert(BillingEntry billingEntry)
  {
    // Uses a fresh handle, so the row is written on its own and not as part of any wider work.
    return dbi.withHandle(handle -> insertWithHandle(handle, billingEntry));
  }

  /**
   * Takes a handle from the caller so the insert can run in the same transaction as the caller's
   * other statements.
   */
  @Override
  public BillingEntry insertWithHandle(Handle handle, BillingEntry billingEntry) throws JsonProcessingException
  {
    // The cluster id is read through getCluster(), so an entry without a cluster fails with a
    // NullPointerException before the statement runs. account_id and cluster_id are NOT NULL in
    // the table, so an entry missing either is rejected by the database when execute runs. A
    // missing timestamp is stored as the current time.
    handle.createStatement(
        String.format(
            "INSERT INTO %1$s (%2$s, cluster_id, request_id, created, payload) "
            + "VALUES (:accountId, :clusterId, :requestId, :created, :payload)",
            getTableName(),
            getMainKeyColumnName()
        )
    )
          .bind("accountId", billingEntry.getAccountId())
          .bind("clusterId", billingEntry.getCluster().getClusterId())
          .bind("requestId", billingEntry.getRequestId())
          .bind(
              "created",
              billingEntry.getTimestamp() != null
              ? new Timestamp(billingEntry.getTimestamp().toDateTime(DateTimeZone.UTC).getMillis())
              : new Timestamp(System.currentTimeMillis())
          )
          .bind("payload", jsonMapper.writeValueAsBytes(billingEntry))
          .execute();
    // Returns the same object it was given; the generated id is not read back into it.
    return billingEntry;
  }

  /**
   * The account's entries in the order they were recorded; empty if there are none.
   */
  @Override
  public List<BillingEntry> getAllWithAccountId(String accountId)
  {
    // Ordering by the serial id gives the order in which rows were inserted, not the order of
    // their created times, and the account_id index serves the filter.
    return dbi.withHandle(
        handle -> handle.createQuery(
            String.format(
                "SELECT payload FROM %1$s WHERE %2$s=:accountId ORDER BY id ASC",
                getTableName(),
                getMainKeyColumnName()
            )
        )
                        .bind("accountId", accountId)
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
    // account_id is the lookup column, not a unique key; one account can have many rows.
    return "account_id";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // The serial id is the primary key, and the second statement indexes account_id for the
    // per-account reads.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  id %2$s NOT NULL,%n"
                + "  %3$s VARCHAR(100) NOT NULL,%n"
                + "  cluster_id VARCHAR(100) NOT NULL,%n"
                + "  request_id VARCHAR(100),%n"
                + "  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %4$s NOT NULL,%n"
                + "  PRIMARY KEY (id)%n"
                + ");",
                getTableName(),
                connector.getSerialType(),
                getMainKeyColumnName(),
                connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_%2$s ON %1$s(%2$s)", getTableName(), getMainKeyColumnName())
        )
    );
  }
}
