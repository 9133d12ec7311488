/*
 * Stores User records as append-only versioned rows, with each create or update inserting a new
 * row through insertWithHandle. Both create and update run inside one dbi transaction: they check
 * existence, work out the next version number, stamp timestamps and then insert. Each row's
 * primary key is the SHA-1 of the user id joined with the version, so one user_id can hold many
 * rows. The table name is read from StorageTablesConfig at construction, and start creates the
 * table unless the application runs as SaaS or IOW.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.exception.AlreadyExistsException;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.NRE;

import java.sql.Timestamp;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.exceptions.NoResultsException;

/**
 * Stores one user version per row.
 **/
@ManageLifecycle
public class SQLUserDataManager extends SQLAppendingDataManager<User> implements UserDataManager
{
  /**
   * Resolved once from the tables config supplier, so the table name stays fixed for the life of
   * this instance.
   */
  private final String userTableName;
  /**
   * Built once for User and returned by getJavaType, which the superclass uses to decode payloads.
   */
  private final JavaType javaType;
  private final ApplicationConfig applicationConfig;

  @SuppressWarnings("ConstantConditions")
  @Inject
  public SQLUserDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables,
      ApplicationConfig applicationConfig
  )
  {
    super(jsonMapper, connector);
    this.userTableName = dbTables.get().getUsersTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(User.class);
    this.applicationConfig = applicationConfig;
  }

  @Override
  @LifecycleStart
  public void start()
  {
    // The table and its indexes are created only when neither isSaaS nor isIOW is true.
    if (!applicationConfig.isSaaS() && !applicationConfig.isIOW()) {
      createTable();
    }
  }

  @Override
  public User create(User user, String createdBy)
  {
    return dbi.inTransaction((h, transactionStatus) -> {
      String userId = user.getUserId();

      // A user id that already exists as a visible row is rejected.
      if (existsWithHandle(h, userId, DeletedVisibility.HIDE)) {
        throw new AlreadyExistsException(getJavaType().getRawClass(), userId);
      }

      // A null id is replaced by a freshly generated one, using the same handle so that it falls
      // inside the transaction.
      User userToInsert = (userId == null ? user.withUserId(generateUUIDWithHandle(h)) : user);

      try {
        // Looks the id up with SHOW_ALL so a hidden earlier row keeps the numbering going; for
        // example, a previous version 3 makes the new row version 4, and a NoResultsException
        // starts it at version 0.
        User possiblePreviousUser = getWithHandle(h, userToInsert.getUserId(), DeletedVisibility.SHOW_ALL);
        userToInsert = userToInsert.withVersion(possiblePreviousUser.getVersion() + 1);
      }
      catch (NoResultsException e) {
        userToInsert = userToInsert.withVersion(0);
      }

      // Both timestamps come from separate DateTime.now() calls, so they can differ by a few
      // milliseconds.
      return insertWithHandle(
          h,
          userToInsert.withCreated(DateTime.now())
                  .withLastModified(DateTime.now()),
          createdBy
      );
    });
  }

  /**
   * Optionally merges 'user' with the current version, then inserts it as the next version.
   *
   * @param user The new user, not null
   */
  @Override
  public User update(User user, String updatedBy, boolean autoIncrementVersion, boolean mergeWithPrevious)
  {
    return dbi.inTransaction((h, transactionStatus) -> {
      String userId = user.getUserId();

      if (!existsWithHandle(h, userId, DeletedVisibility.HIDE)) {
        throw new NRE(getJavaType().getRawClass(), userId);
      }

      // The current visible version is the base for merging and for the expected version number.
      User previousUser = getWithHandle(h, userId, DeletedVisibility.HIDE);

      User userToUpdate = (mergeWithPrevious) ? previousUser.merge(user) : user;

      // For example, a previous version of 5 makes 6 the only version that may be inserted.
      int expectedVersion = previousUser.getVersion() + 1;

      if (autoIncrementVersion) {
        userToUpdate = userToUpdate.withVersion(expectedVersion);
      }

      // if we're not auto-incrementing the version, we want to verify that we're updating the expected version
      if (userToUpdate.getVersion() != expectedVersion) {
        // With autoIncrementVersion the check always passes; without it, a caller that sends
        // version 5 while the stored version is 5 fails here, since 6 is expected.
        throw new IAE(
            "Update failed for user [%s]: received version [%d], expecting version [%d]",
            userId,
            userToUpdate.getVersion(),
            expectedVersion
        );
      }

      // Only lastModified is refreshed; created carries over from the merged or supplied user.
      return insertWithHandle(h, userToUpdate.withLastModified(DateTime.now()), updatedBy);
    });
  }

  /**
   * Gets all non-deleted users belonging to that accountId
   *
   * @param accountId the accountId for which to lookup users
   * @return a list of users
   */
  @Override
  public List<User> getAllWithAccountId(String accountId)
  {
    return getAllWithAccountId(accountId, DeletedVisibility.HIDE);
  }

  private List<User> getAllWithAccountId(String accountId, DeletedVisibility deletedVisibility)
  {
    // Loads every user for the given visibility and filters in memory, keeping those whose account
    // id list contains accountId.
    return getAll(deletedVisibility)
        .stream()
        .filter(x -> x.getAccountIds().contains(accountId))
        .collect(Collectors.toList());
  }

  @Override
  protected String getTableName()
  {
    return userTableName;
  }

  @Override
  protected String getMainKeyColumnName()
  {
    // The key column is used for lookups and as the first column of both indexes.
    return "user_id";
  }

  @Override
  protected JavaType getJavaType()
  {
    return javaType;
  }

  @Override
  protected void createTable()
  {
    // The primary key is the sha1 column rather than user_id, which is what lets one user_id hold
    // several version rows; a separate index on user_id serves lookups by id.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(100) NOT NULL,%n"          // userId
                + "  version INT NOT NULL,%n"                // version
                + "  inserted_by VARCHAR(100),%n"            // insertedBy
                + "  updated_by VARCHAR(100),%n"             // updatedBy
                + "  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"               // payload type
                + "  used BOOLEAN NOT NULL,%n"               // used
                + "  user_id_version_sha1 VARCHAR(100) NOT NULL,%n" // userIdVersionSha1
                + "  PRIMARY KEY (user_id_version_sha1)%n"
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

    // Composite index over user id, used and version, for queries that filter on those columns
    // together.
    connector.createIndex(
        getTableName(),
        String.format("idx_%1$s_%2$s_used_version", getTableName(), getMainKeyColumnName()),
        ImmutableList.of(
            getMainKeyColumnName(),
            "used",
            "version"
        )
    );
  }

  private User insertWithHandle(Handle h, User user, String insertedBy) throws JsonProcessingException
  {
    String userId = user.getUserId();
    // SHA-1 of the id concatenated with the version, for example "abc" and 2 hash "abc2";
    // inserting the same id and version twice violates the primary key.
    String userIdVersionSha1 = DigestUtils.sha1Hex(userId + user.getVersion());

    // updated_by is left unset on insert, and used is always bound to true.
    h.createStatement(
        String.format(
            "INSERT INTO %1$s "
            + "(%2$s, version, inserted_by, created, last_modified, payload, used, user_id_version_sha1) "
            + "VALUES "
            + "(:userId, :version, :insertedBy, :created, :lastModified, :payload, :used, :userIdVersionSha1)",
            getTableName(),
            getMainKeyColumnName()
        )
    )
     .bind("userId", userId)
     .bind("version", user.getVersion())
     .bind("insertedBy", insertedBy)
     .bind(
         "created",
         user.getCreated() != null ?
         new Timestamp(user.getCreated().toDateTime(DateTimeZone.UTC).getMillis()) :
         new Timestamp(System.currentTimeMillis())
     )
     .bind(
         "lastModified",
         user.getLastModified() != null ?
         new Timestamp(user.getLastModified().toDateTime(DateTimeZone.UTC).getMillis()) :
         new Timestamp(System.currentTimeMillis())
     )
     .bind("payload", jsonMapper.writeValueAsBytes(user))
     .bind("used", true)
     .bind("userIdVersionSha1", userIdVersionSha1)
    .execute();
    // Returns the user exactly as it was passed in, not as re-read from the table.
    return user;
  }
}
