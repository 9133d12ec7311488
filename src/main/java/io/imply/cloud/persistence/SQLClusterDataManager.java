/*
 * Keeps clusters as an append-only history in one SQL table: each create or update inserts a new
 * row whose primary key is the SHA-1 of the cluster id joined with its version, and reads pick the
 * highest version per cluster. createWithInfo and updateWithInfo run the private create and update
 * helpers inside one database transaction, then write an entity-state Info row whose version
 * fields can be set to the version just written. updateWithHandle rejects a new row unless its
 * version is exactly one above the current one and keeps the account id fixed. Deletion appends a
 * last version and then sets used to false on all of that cluster's rows. Per-account cluster
 * numbers come from findAvailableClusterNumber.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.exception.AlreadyExistsException;
import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.NRE;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;
import org.skife.jdbi.v2.TransactionIsolationLevel;
import org.skife.jdbi.v2.util.IntegerColumnMapper;

@ManageLifecycle
public class SQLClusterDataManager extends SQLAppendingDataManager<Cluster> implements ClusterDataManager
{
  /**
   * Resolved once in the constructor, so a change to the tables config after construction is not
   * seen.
   */
  private final String clusterTableName;
  /**
   * Built once and reused by every payload read, since getJavaType is called for each row mapped.
   */
  private final JavaType javaType;
  private final EntityStateDataManager entityStateDataManager;
  private final ClusterNodesDataManager clusterNodesDataManager;
  private final ApplicationConfig applicationConfig;

  @Inject
  public SQLClusterDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables,
      EntityStateDataManager entityStateDataManager,
      ClusterNodesDataManager clusterNodesDataManager,
      ApplicationConfig applicationConfig
  )
  {
    super(jsonMapper, connector);
    this.clusterTableName = dbTables.get().getClustersTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(Cluster.class);
    this.entityStateDataManager = entityStateDataManager;
    this.clusterNodesDataManager = clusterNodesDataManager;
    this.applicationConfig = applicationConfig;
  }

  /**
   * Create a cluster and its associated entity state in a transaction.
   * <p>
   * If the {@code createEmptyClusterNodesEntry} parameter is set to true, this method also inserts a matching empty
   * {@link ClusterNodes} row. The proposedClusterNodesVersion and deployedClusterNodesVersion
   * will be updated in the info parameter.
   * <p>
   * If the {@code updateProposedClusterVersion} or {@code updateConfigServerClusterVersion} params are set to true,
   * this method will also update the corresponding fields in {@code info} with the newly created version.
   *
   * @param updateProposedClusterVersion  Updates the info.proposedClusterVersion. Assumes that entity will be proposed
   *                                      in the new version.
   * @param updateConfigServerClusterVersion  Updates the info.configServerClusterVersion. Assumes that cluster will be
   *                                          required to start from this version config.
   * @param clusterLimit                  Constrains the cluster creation according to the limit per account.
   *
   * @return the created cluster with its extended info
   */
  @Override
  public ClusterWithExtendedInfo createWithInfo(
      Cluster cluster,
      Info info,
      String createdBy,
      boolean createEmptyClusterNodesEntry,
      boolean updateProposedClusterVersion,
      boolean updateConfigServerClusterVersion,
      Integer clusterLimit,
      Region region
  )
  {
    // SERIALIZABLE isolation keeps the limit count, the existence check and the cluster-number
    // lookup consistent with the insert, so two concurrent creates for one account cannot both
    // pass the limit on the same count.
    return dbi.inTransaction(
        TransactionIsolationLevel.SERIALIZABLE,
        (handle, status) -> {
          // A null limit skips counting entirely. Otherwise the count covers clusters of this
          // account under HIDE visibility, restricted to the given region when one is passed, or
          // across all regions when region is null.
          if (clusterLimit != null) {
            final int countWithAccountIdWithHandle = getCountWithAccountIdWithHandle(
                cluster.getAccountId(),
                handle,
                DeletedVisibility.HIDE,
                region
            );
            // The check is done before inserting, so with a limit of 3 and a count of 3 the fourth
            // create fails and nothing is written.
            if (countWithAccountIdWithHandle >= clusterLimit) {
              throw new IAE("Limit of [%d] clusters has been reached", clusterLimit);
            }
          }

          // Throws AlreadyExistsException when the id exists in any row, deleted or not, so a
          // deleted cluster id cannot be reused.
          final Cluster createdCluster = createWithHandle(handle, cluster, createdBy);

          // Works on a copy of the caller's Info, so the passed object keeps its original version
          // fields.
          final Info.Builder infoToInsert = info.cloner();

          // The nodes row is inserted through clusterNodesDataManager.insert, which is not given
          // this transaction's handle.
          if (createEmptyClusterNodesEntry) {
            final ClusterNodes clusterNodes = new ClusterNodes(
                createdCluster.getClusterId(),
                null,
                null,
                null,
                ImmutableMap.of()
            );
            final ClusterNodes createdClusterNodes = clusterNodesDataManager.insert(
                clusterNodes,
                createdBy,
                true,
                false
            );

            // The single version of the new empty nodes entry is recorded as both proposed and
            // deployed, since nothing else exists to deploy.
            infoToInsert.withProposedClusterNodesVersion(createdClusterNodes.getVersion());
            infoToInsert.withDeployedClusterNodesVersion(createdClusterNodes.getVersion());
          }

          // createWithHandle always writes version 0, so these flags set the Info field to 0.
          if (updateProposedClusterVersion) {
            infoToInsert.withProposedClusterVersion(createdCluster.getVersion());
          }

          if (updateConfigServerClusterVersion) {
            infoToInsert.withConfigServerClusterVersion(createdCluster.getVersion());
          }

          // The entity-state row is keyed by the new cluster's key and written on the same handle,
          // so a failure here rolls back the cluster insert as well.
          final Info insertedInfo = entityStateDataManager.insertWithHandle(
              handle,
              createdCluster.key(),
              createdCluster.getClusterId(),
              EntityType.CLUSTER,
              infoToInsert.build()
          );

          return ClusterWithExtendedInfo.build(createdCluster, ExtendedInfo.of(insertedInfo), false);
        }
    );
  }

  @Override
  public Cluster update(Cluster cluster, String updatedBy, boolean autoIncrementVersion, boolean mergeWithPrevious)
  {
    // Runs outside an explicit transaction, so its existence check, read and insert are not
    // isolated as a unit. updateWithInfo wraps the same helper in a transaction.
    return dbi.withHandle(
        handle -> updateWithHandle(handle, cluster, updatedBy, autoIncrementVersion, mergeWithPrevious)
    );
  }

  @Override
  public ClusterWithExtendedInfo updateWithInfo(
      Cluster cluster,
      Info info,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious,
      boolean updateDeployedClusterVersion,
      boolean updateConfigServerClusterVersion,
      boolean updateProposedClusterVersion
  )
  {
    // Uses the default isolation level, unlike createWithInfo, which asks for SERIALIZABLE.
    return dbi.inTransaction(
        (handle, status) -> {

          // Throws if the cluster is missing or deleted, if the account id changes, or if the
          // version is not previous plus one. Any of these aborts the transaction before the Info
          // row is written.
          final Cluster updatedCluster = updateWithHandle(
              handle,
              cluster,
              updatedBy,
              autoIncrementVersion,
              mergeWithPrevious
          );

          // Each flag copies the version just written, for example 4 after updating from 3, into
          // the matching field of a copy of the caller's Info. Fields whose flag is false keep the
          // values the caller supplied.
          final Info.Builder infoToInsert = info.cloner();
          if (updateDeployedClusterVersion) {
            infoToInsert.withDeployedClusterVersion(updatedCluster.getVersion());
          }

          if (updateConfigServerClusterVersion) {
            infoToInsert.withConfigServerClusterVersion(updatedCluster.getVersion());
          }

          if (updateProposedClusterVersion) {
            infoToInsert.withProposedClusterVersion(updatedCluster.getVersion());
          }

          // A new entity-state row is inserted on each update rather than the existing one being
          // modified.
          final Info insertedInfo = entityStateDataManager.insertWithHandle(
              handle,
              updatedCluster.key(),
              updatedCluster.getClusterId(),
              EntityType.CLUSTER,
              infoToInsert.build()
          );

          return ClusterWithExtendedInfo.build(updatedCluster, ExtendedInfo.of(insertedInfo), false);
        });
  }


  /**
   * Delete is implemented through "updateWithHandle", which appends a new version commented as deleted,
   * after which all rows of the cluster are marked as unused.
   *
   * @param deleteClusterNodesEntry also deletes the cluster nodes row in the same db transaction
   */
  @Override
  public String delete(String clusterId, String deletedBy, boolean deleteClusterNodesEntry)
  {

    // The nodes deletion, the tombstone version and the used flag update all share this
    // transaction, so they commit or roll back together.
    return dbi.inTransaction((handle, status) -> {

      if (deleteClusterNodesEntry) {
        clusterNodesDataManager.deleteWithHandle(handle, clusterId, deletedBy);
      }

      // Loaded with HIDE visibility, so deleting a cluster that is missing or already deleted
      // fails here or in updateWithHandle.
      final Cluster clusterZero = getWithHandle(handle, clusterId, DeletedVisibility.HIDE);

      // Appends one more version: the current row with only its comments replaced,
      // auto-incremented and merged with the previous row. The history therefore ends with a
      // visible deletion marker before the rows are flagged unused.
      updateWithHandle(
          handle,
          clusterZero.cloner().withComments("[Cluster deleted]").build(),
          deletedBy,
          true,
          true
      );
      // mark all rows of the cluster as unused
      handle.createStatement(String.format(
          "UPDATE %1$s SET used=:used WHERE %2$s=:key",
          getTableName(),
          getMainKeyColumnName()
      )).bind("used", false).bind("key", clusterId).execute();
      return clusterId;
    });
  }

  @Override
  public boolean isDeleted(String clusterId)
  {
    // Two separate queries: true only when the id has rows at all (SHOW_ALL) but none visible
    // under HIDE. An id that never existed gives false.
    return exists(clusterId, DeletedVisibility.SHOW_ALL) && !exists(clusterId, DeletedVisibility.HIDE);
  }


  /**
   * Looks the version up among all versions of the cluster, including deleted ones.
   */
  @Override
  public Cluster getVersionOrNull(String clusterId, int version)
  {
    // Loads the full history and scans it in memory; a version that was never written gives null
    // rather than an exception.
    return getAllVersions(clusterId).stream().filter(x -> x.getVersion().equals(version)).findFirst().orElse(null);
  }

  @Override
  public List<Cluster> getAllWithAccountId(String accountId)
  {
    return getAllWithAccountId(accountId, DeletedVisibility.HIDE);
  }


  @Override
  public List<Cluster> getAllWithAccountId(String accountId, DeletedVisibility deletedVisibility)
  {
    return dbi.withHandle(handle -> getAllWithAccountIdWithHandle(accountId, handle, deletedVisibility));
  }

  @Override
  protected String getTableName()
  {
    return clusterTableName;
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
    // Rows for one cluster share cluster_id, and the history is kept by storing one row per
    // version. The primary key on the id-and-version hash rejects a second insert of the same
    // version.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format(
                "CREATE TABLE %1$s (%n"
                + "  %2$s VARCHAR(100) NOT NULL,%n"
                + "  account_id VARCHAR(100) NOT NULL,%n"
                + "  version INT NOT NULL,%n"
                + "  inserted_by VARCHAR(100),%n"
                + "  updated_by VARCHAR(100),%n"
                + "  created TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                + "  payload %3$s NOT NULL,%n"
                + "  used BOOLEAN NOT NULL,%n" // indicates whether this row is used, setting "used = false" is equivalent to a "delete" but with the info saved.
                + "  cluster_id_version_sha1 VARCHAR(100) NOT NULL,%n"
                + "  PRIMARY KEY (cluster_id_version_sha1)%n"
                + ");",
                getTableName(), getMainKeyColumnName(), connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_account_id ON %1$s(account_id)", getTableName()),
            String.format("CREATE INDEX idx_%1$s_%2$s ON %1$s(%2$s)", getTableName(), getMainKeyColumnName())
        )
    );
    // Composite indexes match the lookup of the latest used version by cluster id and by account
    // id.
    connector.createIndex(
        getTableName(),
        String.format("idx_%1$s_%2$s_used_version", getTableName(), getMainKeyColumnName()),
        ImmutableList.of(getMainKeyColumnName(), "used", "version")
    );
    connector.createIndex(
        getTableName(),
        String.format("idx_%1$s_account_id_used_version", getTableName()),
        ImmutableList.of("account_id", "used", "version")
    );
  }

  /**
   * Assigns the cluster number from the account's clusters as seen under HIDE visibility, sets
   * version 0, and uses one timestamp for both created and lastModified. Any version or number in
   * the input is overwritten.
   */
  private Cluster createWithHandle(Handle handle, Cluster cluster, String createdBy) throws JsonProcessingException
  {
    String clusterId = cluster.getClusterId();
    // Checked with SHOW_ALL, so ids of deleted clusters also count as taken.
    if (existsWithHandle(handle, clusterId, DeletedVisibility.SHOW_ALL)) {
      throw new AlreadyExistsException(getJavaType().getRawClass(), clusterId);
    }

    // Find the next available cluster number
    final List<Cluster> clusters = getAllWithAccountIdWithHandle(cluster.getAccountId(), handle, DeletedVisibility.HIDE);
    // Because the list comes from the HIDE query, numbers held only by clusters that query leaves
    // out can be handed out again.
    final int clusterNumber = findAvailableClusterNumber(clusters, applicationConfig.getStartingClusterNumber());

    final DateTime now = DateTime.now();
    return insertWithHandle(handle, cluster.cloner()
                                           .withClusterNumber(clusterNumber)
                                           .withVersion(0)
                                           .withCreated(now)
                                           .withLastModified(now)
                                           .build(), createdBy, true);
  }

  /**
   * Validates the new version against the latest visible row and appends it. mergeWithPrevious
   * builds the row from the previous cluster with the given one applied through withCluster.
   * Otherwise the given cluster is stored as is.
   */
  private Cluster updateWithHandle(
      Handle handle,
      Cluster cluster,
      String updatedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  ) throws JsonProcessingException
  {
    String clusterId = cluster.getClusterId();
    if (!existsWithHandle(handle, clusterId, DeletedVisibility.HIDE)) {
      throw new NRE(getJavaType().getRawClass(), clusterId);
    }

    Cluster previousCluster = getWithHandle(handle, clusterId, DeletedVisibility.HIDE);
    // A null account id in the request is allowed and keeps the stored one when merging; only a
    // differing non-null value is rejected.
    if (cluster.getAccountId() != null && !cluster.getAccountId().equals(previousCluster.getAccountId())) {
      throw new IAE("Update failed for cluster [%s]: accountId cannot be modified", clusterId);
    }

    Cluster clusterToUpdate = mergeWithPrevious
                              ? previousCluster.cloner().withCluster(cluster, true).build()
                              : cluster;

    // Optimistic versioning: with a stored version of 3, only version 4 is accepted.
    int expectedVersion = previousCluster.getVersion() + 1;
    // With auto-increment the caller's version is ignored and replaced by previous plus one.
    // Without it, the caller must send exactly that value; sending 3 again fails the check below.
    if (autoIncrementVersion) {
      clusterToUpdate = clusterToUpdate.cloner()
                                       .withVersion(expectedVersion)
                                       .build();
    }

    if (clusterToUpdate.getVersion() != expectedVersion) {
      throw new IAE(
          "Update failed for cluster [%s]: received version [%d], expecting version [%d]",
          clusterId,
          clusterToUpdate.getVersion(),
          expectedVersion
      );
    }

    // lastModified is always replaced with the current time, while created comes from the merged
    // or supplied cluster.
    return insertWithHandle(handle, clusterToUpdate.cloner().withLastModified(DateTime.now()).build(), updatedBy, false);
  }

   /**
    * Writes one row with used set to true and returns the cluster with modifiedBy set, and
    * createdBy set as well on initial creation. The returned object is what gets serialized into
    * the payload, so the stored JSON and the returned value match.
    */
   private Cluster insertWithHandle(
      Handle handle, Cluster cluster,
      String insertedBy,
      boolean initialCreation
  ) throws JsonProcessingException
  {
    String clusterId = cluster.getClusterId();
    // The hash input is the id and the version concatenated as text, so id "abc" at version 2
    // hashes "abc2". Inserting the same id and version twice violates the primary key and fails
    // the statement.
    String clusterIdVersionSha1 = DigestUtils.sha1Hex(clusterId + cluster.getVersion());

    // createdBy is set only on the first insert. Later versions keep whatever createdBy the row
    // being written already carries, which merging takes from the previous version.
    final Cluster.Builder clusterCloner = cluster.cloner().withModifiedBy(insertedBy);
    if (initialCreation) {
      clusterCloner.withCreatedBy(insertedBy);
    }

    final Cluster clusterToInsert = clusterCloner.build();

    // Null created or lastModified values fall back to the current system time. Non-null ones are
    // converted to UTC milliseconds before being wrapped in a Timestamp.
    handle.createStatement(
        String.format(
            "INSERT INTO %1$s (%2$s, account_id, version, inserted_by, created, last_modified, payload, used, "
            + "cluster_id_version_sha1) VALUES (:clusterId, :accountId, :version, :insertedBy, :created, "
            + ":lastModified, :payload, :used, :clusterIdVersionSha1)",
            getTableName(),
            getMainKeyColumnName()
        )
    )
          .bind("clusterId", clusterId)
          .bind("accountId", clusterToInsert.getAccountId())
          .bind("version", clusterToInsert.getVersion())
          .bind("insertedBy", insertedBy)
          .bind(
              "created", clusterToInsert.getCreated() != null
                         ? new Timestamp(clusterToInsert.getCreated().toDateTime(DateTimeZone.UTC).getMillis())
                         : new Timestamp(System.currentTimeMillis())
          )
          .bind(
              "lastModified", clusterToInsert.getLastModified() != null
                              ? new Timestamp(clusterToInsert.getLastModified().toDateTime(DateTimeZone.UTC).getMillis())
                              : new Timestamp(System.currentTimeMillis())
          )
          .bind("userId", insertedBy)
          .bind("payload", jsonMapper.writeValueAsBytes(clusterToInsert))
          .bind("used", true)
          .bind("clusterIdVersionSha1", clusterIdVersionSha1)
          .execute();
    return clusterToInsert;
  }

  /**
   * Returns the highest-version row of each cluster of the account, oldest created first, by
   * joining each row to the per-cluster maximum version found under the visibility filter.
   */
  private List<Cluster> getAllWithAccountIdWithHandle(
      String accountId,
      Handle handle,
      DeletedVisibility deletedVisibility
  )
  {
    Map<String, Object> namedArguments = new HashMap<>();
    namedArguments.put("accountId", accountId);
    // buildDeletedFilter receives the same argument map that is bound afterwards, so any
    // parameters it adds are bound together with accountId.
    List<Cluster> clusters = handle.createQuery(String.format(
                                            "SELECT r.cluster_id, r.payload FROM %1$s r INNER JOIN"
                                            + "(SELECT cluster_id, max(version) as version "
                                            + "FROM %1$s WHERE account_id=:accountId %2$s GROUP BY cluster_id) latest "
                                            + "ON r.cluster_id = latest.cluster_id and r.version = latest.version ORDER BY created ASC",
                                            getTableName(),
                                            buildDeletedFilter(deletedVisibility, namedArguments)
                                        ))
                                  .bindFromMap(namedArguments)
                                  .map(
                                      (index, r, ctx) -> {
                                        try {
                                          Cluster payload = jsonMapper.readValue(r.getBytes("payload"), getJavaType());
                                          return payload;
                                        }
                                        catch (IOException e) {
                                          // The row mapper cannot throw checked exceptions, so a
                                          // payload that fails to deserialize surfaces as an
                                          // unchecked exception and ends the whole query.
                                          throw new RuntimeException(e);
                                        }
                                      }
                                  )
                                  .list();

    return clusters;
  }

  /**
   * Counts distinct cluster ids rather than rows, so a cluster with many versions counts once.
   */
  private int getCountWithAccountIdWithHandle(
      String accountId,
      Handle handle,
      DeletedVisibility deletedVisibility,
      Region region
  )
  {
    Map<String, Object> namedArguments = new HashMap<>();
    namedArguments.put("accountId", accountId);
    // The region parameter is added only when a region is given, matching the conditional clause
    // appended to the SQL below.
    if (region != null) {
      namedArguments.put("region", region.getName());
    }
    // The region clause extracts the region field from the JSON payload text and compares it with
    // the region name.
    return handle.createQuery(String.format(
        "SELECT COUNT(DISTINCT(cluster_id)) FROM %1$s WHERE account_id=:accountId %2$s %3$s",
        getTableName(),
        buildDeletedFilter(deletedVisibility, namedArguments),
        region != null ? "AND JSON_EXTRACT(CONVERT(payload using utf8mb4), '$.region')=:region" : ""
    ))
                 .bindFromMap(namedArguments)
                 .map(IntegerColumnMapper.PRIMITIVE)
                 .first();
  }

  /**
   * Returns the lowest number from startingClusterNumber up to 250 that no listed cluster uses.
   * With start 1 and used numbers {1, 2, 4} it returns 3. Clusters with a null number are ignored.
   */
  static int findAvailableClusterNumber(List<Cluster> clusters, Integer startingClusterNumber)
  {
    Set<Integer> usedClusterNumbers = new HashSet<>();
    for (Cluster cluster : clusters) {
      Integer clusterNumber = cluster.getClusterNumber();
      if (clusterNumber != null) {
        usedClusterNumbers.add(clusterNumber);
      }
    }

    // If no cluster has been assigned a number yet, it's the first cluster and we return the starting cluster number
    if (usedClusterNumbers.isEmpty()) {
      // Returned without any range check, even when it is 251 or more.
      return startingClusterNumber;
    }

    // The upper bound is exclusive, so 250 is the last candidate. Used numbers below the start are
    // simply not in this list.
    final List<Integer> availableClusterNumbers = IntStream.range(startingClusterNumber, 251)
                                                           .boxed()
                                                           .collect(Collectors.toList());
    availableClusterNumbers.removeAll(usedClusterNumbers);
    if (!availableClusterNumbers.isEmpty()) {
      return availableClusterNumbers.get(0);
    }
    // Reached only when every number from the start through 250 is taken.
    throw new ISE("No more cluster numbers available for this account.");
  }
}
