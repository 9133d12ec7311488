/*
 * Keeps an append-only log of AuditEntry records, one row per entry under an auto-numbered id.
 * insert writes the entry as a JSON payload and also copies its request id, principal id, account
 * id and time into their own columns. Reads by request id go through getWithHandle, which returns
 * the earliest row for that id and supports only DeletedVisibility.HIDE. The table is created when
 * the lifecycle starts, from the base class's start().
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.AuditEntry;
import io.imply.cloud.util.NRE;

import java.sql.Timestamp;

import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;

/**
 * Append-only audit log: each entry is a new row with an auto-numbered id. A request may leave
 * several entries (one per account it touches), so get by request id returns the first one
 * recorded.
 */
@ManageLifecycle
public class SQLAuditDataManager extends SQLUpdatingDataManager<AuditEntry> implements AuditDataManager
{
  /**
   * Read once from the tables config at construction; every statement builds its SQL from this
   * name.
   */
  private final String tableName;
  /**
   * Built once so that readPayload can turn each payload back into an AuditEntry.
   */
  private final JavaType javaType;

  @Inject
  public SQLAuditDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables
  )
  {
    super(jsonMapper, connector);
    this.tableName = dbTables.get().getAuditTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(AuditEntry.class);
  }

  /**
   * @return the request id of the entry
   */
  @Override
  public String insert(AuditEntry auditEntry)
  {
    // Runs on its own handle with no transaction around it, so each call writes exactly one row.
    return dbi.withHandle(handle -> {
      // The id column is left out, so the database numbers it with the serial type chosen in
      // createTable. An entry without a timestamp is stored with the current time as created.
      handle.createStatement(
          String.format(
              "INSERT INTO %1$s (%2$s, principal_id, account_id, created, payload) "
              + "VALUES (:requestId, :principalId, :accountId, :created, :payload)",
              getTableName(),
              getMainKeyColumnName()
          )
      )
            .bind("requestId", auditEntry.getRequestId())
            .bind("principalId", auditEntry.getPrincipalId())
            .bind("accountId", auditEntry.getAccountId())
            .bind(
                "created",
                auditEntry.getTimestamp() != null
                ? new Timestamp(auditEntry.getTimestamp().toDateTime(DateTimeZone.UTC).getMillis())
                : new Timestamp(System.currentTimeMillis())
            )
            .bind("payload", jsonMapper.writeValueAsBytes(auditEntry))
            .execute();
      // Returns the caller's request id rather than the generated row id, which is never read
      // back.
      return auditEntry.getRequestId();
    });
  }

  /**
   * The first entry recorded for the request.
   */
  @Override
  protected AuditEntry getWithHandle(Handle h, String requestId, DeletedVisibility deletedVisibility)
  {
    // The audit table has no used or version columns, so only HIDE can be served; any other
    // visibility is refused rather than quietly ignored.
    if (!DeletedVisibility.HIDE.equals(deletedVisibility)) {
      throw new IllegalStateException("Only DeletedVisibility.HIDE is supported by this implementation");
    }

    // Several rows can share a request id, and ordering by ascending id picks the lowest one. For
    // example, with rows 7 and 9 for request r1, row 7 is returned.
    final AuditEntry retVal = h.createQuery(
        String.format(
            "SELECT payload FROM %1$s WHERE %2$s=:key ORDER BY id ASC LIMIT 1",
            getTableName(),
            getMainKeyColumnName()
        )
    )
                               .bind("key", requestId)
                               .map(this::readPayload)
                               .first();
    // first() gives null when no row matches, which is reported as NRE for AuditEntry with the
    // request id.
    if (retVal == null) {
      throw new NRE(getJavaType().getRawClass(), requestId);
    }
    return retVal;
  }

  @Override
  protected String getTableName()
  {
    return tableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
    // request_id is not unique here; it is the lookup column, and createTable gives it its own
    // index.
    return "request_id";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // The primary key is the serial id. The second statement indexes request_id for the lookups in
    // getWithHandle. The connector supplies the serial and payload column types for its database.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  id %2$s NOT NULL,%n"
                + "  %3$s VARCHAR(100),%n"
                + "  principal_id VARCHAR(255),%n"
                + "  account_id VARCHAR(100),%n"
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
