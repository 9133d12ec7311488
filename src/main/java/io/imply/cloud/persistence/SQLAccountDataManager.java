/*
 * Stores accounts in an append-only SQL table: each create or update inserts a new row, keyed by a
 * SHA-1 of account id plus version, instead of changing an existing one. createWithInfo and update
 * each do all their work on one JDBI handle. createWithInfo does so inside a transaction that also
 * inserts the account's entity state through the injected EntityStateDataManager. Existence
 * checks, reads and id generation come from the SQLAppendingDataManager base; this class supplies
 * the table name, key column, JSON type and schema.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.exception.AlreadyExistsException;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.NRE;

import java.sql.Timestamp;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;

@ManageLifecycle
public class SQLAccountDataManager extends SQLAppendingDataManager<Account> implements AccountDataManager
{
  private final String accountTableName;
  private final JavaType javaType;
  /**
   * Injected without the Internal qualifier, so under PersistenceModule's bindings this is the
   * decorated manager, not the raw SQL one.
   */
  private final EntityStateDataManager entityStateDataManager;

  @Inject
  public SQLAccountDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables,
      EntityStateDataManager entityStateDataManager
  )
  {
    super(jsonMapper, connector);
    this.accountTableName = dbTables.get().getAccountsTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(Account.class);
    this.entityStateDataManager = entityStateDataManager;
  }

  @Override
  public AccountWithExtendedInfo createWithInfo(final Account account, final Info info, final String createdBy)
  {
    // Both inserts share one handle inside inTransaction, so if the state insert throws, the
    // account insert is rolled back with it.
    return (AccountWithExtendedInfo) dbi.inTransaction(
        (handle, transactionStatus) -> {
          Account createdAccount = createWithHandle(handle, account, createdBy);
          // Uses the created account's key and id, which include the generated id when the caller
          // passed none.
          Info insertedInfo = entityStateDataManager.insertWithHandle(
              handle,
              createdAccount.key(),
              createdAccount.getAccountId(),
              EntityType.ACCOUNT,
              info
          );
          return AccountWithExtendedInfo.build(createdAccount, ExtendedInfo.of(insertedInfo), false);
        }
    );
  }

  @Override
  public Account update(
      Account account,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious)
  {
    // Unlike createWithInfo, this runs on a handle without inTransaction, so the existence check,
    // the read and the insert are separate statements.
    return (Account) dbi.withHandle(
        handle -> updateWithHandle(
            handle,
            account,
            updatedBy,
            autoIncrementVersion,
            mergeWithPrevious
        )
    );
  }

  @Override
  protected String getTableName()
  {
    return accountTableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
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
    // Rows are keyed by account_id_version_sha1 rather than by account_id, which allows many
    // versions of one account; account_id gets its own index for lookups.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(100) NOT NULL,%n"
                + "  version INT NOT NULL,%n"
                + "  inserted_by VARCHAR(100),%n"
                + "  updated_by VARCHAR(100),%n"
                + "  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"
                + "  used BOOLEAN NOT NULL,%n"
                + "  account_id_version_sha1 VARCHAR(100) NOT NULL,%n"
                + "  PRIMARY KEY (account_id_version_sha1)%n"
                + ");",
                getTableName(),
                getMainKeyColumnName(),
                connector.getPayloadType()
            ),
            String.format(
                "CREATE INDEX idx_%1$s_%2$s ON %1$s(%2$s)",
                getTableName(),
                getMainKeyColumnName()
            )
        )
    );
    connector.createIndex(
        getTableName(),
        String.format("idx_%1$s_%2$s_used_version", getTableName(), getMainKeyColumnName()),
        ImmutableList.of(getMainKeyColumnName(), "used", "version")
    );
  }

  private Account createWithHandle(Handle handle, Account account, String createdBy)
      throws JsonProcessingException
  {
    String accountId = account.getAccountId();
    // Checks with SHOW_ALL, while update checks with HIDE. A null id passes through this check
    // before an id is generated.
    if (existsWithHandle(handle, accountId, DeletedVisibility.SHOW_ALL)) {
      throw new AlreadyExistsException(getJavaType().getRawClass(), accountId);
    }

    Account accountToInsert = accountId == null
                              ? account.cloner()
                                       .withAccountId(generateUUIDWithHandle(handle))
                                       .build()
                              : account;

    // New accounts start at version 0, with created and lastModified set to the same instant, so
    // the first update must carry version 1.
    DateTime now = DateTime.now();
    return insertWithHandle(
        handle,
        accountToInsert.cloner()
                       .withVersion(0)
                       .withCreated(now)
                       .withLastModified(now)
                       .build(),
        createdBy
    );
  }

  private Account updateWithHandle(
      Handle handle,
      Account account,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious) throws JsonProcessingException
  {
    String accountId = account.getAccountId();
    if (!existsWithHandle(handle, accountId, DeletedVisibility.HIDE)) {
      throw new NRE(getJavaType().getRawClass(), accountId);
    }

    final Account previousAccount = getWithHandle(handle, accountId, DeletedVisibility.HIDE);
    // With mergeWithPrevious, the given account is layered onto the stored one through
    // withAccount(account, true) before the version check; otherwise the given account is used as
    // it is.
    Account accountToUpdate = mergeWithPrevious
                              ? previousAccount.cloner().withAccount(account, true).build()
                              : account;

    // Optimistic version check: the stored version plus one is the only value accepted. For
    // example, a stored version of 3 makes 4 the expected version. With autoIncrementVersion the
    // version is forced to 4; without it, a caller sending 3 or 5 gets an IAE.
    int expectedVersion = previousAccount.getVersion() + 1;
    if (autoIncrementVersion) {
      accountToUpdate = accountToUpdate.cloner()
                                       .withVersion(expectedVersion)
                                       .build();
    }

    if (accountToUpdate.getVersion() != expectedVersion) {
      throw new IAE(
          "Update failed for account [%s]: received version [%d], expecting version [%d]",
          accountId,
          accountToUpdate.getVersion(),
          expectedVersion
      );
    }

    // Only lastModified is reset here. If no merge happened and the given account has no created
    // time, insertWithHandle falls back to the current time.
    return insertWithHandle(
        handle,
        accountToUpdate.cloner()
                       .withLastModified(DateTime.now())
                       .build(),
        updatedBy
    );
  }

  private Account insertWithHandle(Handle handle, Account account, String insertedBy)
      throws JsonProcessingException
  {
    // removeClearedFields runs before both the hash and the payload, so the stored JSON and the
    // returned account are the cleaned version.
    final Account accountToInsert = account.cloner().removeClearedFields().build();
    String accountId = accountToInsert.getAccountId();
    // Primary key value: the SHA-1 hex of the id string followed by the version, so id "abc" at
    // version 2 hashes "abc2". Inserting the same id and version again hits the primary key and
    // the insert fails.
    String accountIdVersionSha1 = DigestUtils.sha1Hex(
        accountId
        + accountToInsert.getVersion()
    );

    // Timestamps are converted through UTC milliseconds, and a null created or lastModified falls
    // back to the current system time. The payload column holds the whole cleaned account as JSON
    // bytes, and used is written as true.
    handle.createStatement(
        String.format(
            "INSERT INTO %1$s (%2$s, version, inserted_by, created, last_modified, payload, "
            + "used, account_id_version_sha1) VALUES (:accountId, :version, :insertedBy, "
            + ":created, :lastModified, :payload, :used, :accountIdVersionSha1)",
            getTableName(),
            getMainKeyColumnName()
        )
    )
          .bind("accountId", accountId)
          .bind("version", accountToInsert.getVersion())
          .bind("insertedBy", insertedBy)
          .bind(
              "created",
              accountToInsert.getCreated() != null
              ? new Timestamp(accountToInsert.getCreated().toDateTime(DateTimeZone.UTC).getMillis())
              : new Timestamp(System.currentTimeMillis())
          )
          .bind(
              "lastModified",
              accountToInsert.getLastModified() != null
              ? new Timestamp(accountToInsert.getLastModified().toDateTime(DateTimeZone.UTC).getMillis())
              : new Timestamp(System.currentTimeMillis())
          )
          .bind("payload", jsonMapper.writeValueAsBytes(accountToInsert))
          .bind("used", true)
          .bind("accountIdVersionSha1", accountIdVersionSha1)
          .execute();

    return accountToInsert;
  }
}
