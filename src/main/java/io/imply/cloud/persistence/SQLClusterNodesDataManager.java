/*
 * Keeps an append-only, versioned history of each cluster's node set in SQL, one row per version,
 * with the whole ClusterNodes object stored as a JSON payload. The public insert and delete
 * methods obtain a JDBI handle or transaction and send every write through the private
 * insertWithHandle, which reads the latest row to choose the next version. insertWithInfo writes a
 * new node version and the matching entity state through the same transactional handle. Deletion
 * appends an empty version and then flags every row of the cluster as unused. Lookups use helpers
 * such as getAllVersions and getWithHandle that are not defined in this class.
 */
package io.imply.cloud.persistence;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.base.Supplier;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.util.IAE;

import java.sql.Timestamp;

import org.apache.commons.codec.digest.DigestUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.Handle;

@ManageLifecycle
public class SQLClusterNodesDataManager extends SQLAppendingDataManager<ClusterNodes> implements ClusterNodesDataManager
{
  /**
   * The table name is read from the config supplier once, at construction.
   */
  private final String clusterNodesTableName;
  /**
   * The Jackson type for ClusterNodes is built once and handed out through getJavaType.
   */
  private final JavaType javaType;
  private final EntityStateDataManager entityStateDataManager;

  @Inject
  public SQLClusterNodesDataManager(
      ObjectMapper jsonMapper,
      SQLStorageConnector connector,
      Supplier<StorageTablesConfig> dbTables,
      EntityStateDataManager entityStateDataManager
  )
  {
    super(jsonMapper, connector);
    this.clusterNodesTableName = dbTables.get().getClusterNodesTable();
    this.javaType = jsonMapper.getTypeFactory().constructType(ClusterNodes.class);
    this.entityStateDataManager = entityStateDataManager;
  }

  @Override
  public ClusterNodes insert(
      ClusterNodes clusterNodes,
      String insertedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  )
  {
    // Runs on a plain handle with no explicit transaction, so reading the latest version and
    // writing the new row are not wrapped together here; insertWithInfo is the transactional path.
    return dbi.withHandle(handle ->
                              insertWithHandle(handle, clusterNodes, insertedBy, autoIncrementVersion, mergeWithPrevious)
    );
  }

  @Override
  public ClusterNodes insertWithInfo(
      ClusterNodes clusterNodes,
      Info info,
      String insertedBy,
      boolean autoIncrementVersion,
      boolean updateDeployedClusterNodesVersion,
      boolean mergeWithPrevious
  )
  {
    // Both writes share one transaction handle, so if the entity-state insert throws, for example
    // on a rejected state change, the new node version is rolled back too.
    return dbi.inTransaction((handle, transactionStatus) -> {
      final ClusterNodes insertedClusterNodes = insertWithHandle(
          handle,
          clusterNodes,
          insertedBy,
          autoIncrementVersion,
          mergeWithPrevious
      );

      // Works on a builder copied from the caller's info so the version fields can be overridden
      // before building.
      final Info.Builder infoToInsert = info.cloner();

      // With the flag set, the deployed and proposed versions both point at the version just
      // written, for example 5 when the previous stored version was 4.
      if (updateDeployedClusterNodesVersion) {
        infoToInsert.withDeployedClusterNodesVersion(insertedClusterNodes.getVersion())
                    .withProposedClusterNodesVersion(insertedClusterNodes.getVersion());
      }

      // Key, id and type come from the caller's info, not the rebuilt one; the entity-state
      // manager sees the handle is already in a transaction and writes without opening another.
      entityStateDataManager.insertWithHandle(handle,
                                              info.getKey(),
                                              info.getEntityId(),
                                              info.getEntityType(),
                                              infoToInsert.build()
      );
      return insertedClusterNodes;
    });
  }

  @Override
  public ClusterNodes getVersionOrNull(String clusterId, int version)
  {
    // Loads every version of the cluster and filters in memory, returning null when none matches;
    // Integer.equals with the autoboxed int compares by value.
    return getAllVersions(clusterId).stream()
                                    .filter(x -> x.getVersion().equals(version))
                                    .findFirst()
                                    .orElse(null);
  }

  @Override
  public String delete(String clusterId, String deletedBy)
  {
    return dbi.withHandle(handle -> deleteWithHandle(handle, clusterId, deletedBy));
  }

  @Override
  public String deleteWithHandle(Handle handle, String clusterId, String deletedBy)
  {
    try {
      // Records the deletion as a new version whose node fields are all null, auto-incremented and
      // not merged, so the history ends with an empty entry.
      insertWithHandle(handle, new ClusterNodes(clusterId, null, null,  null, null), deletedBy, true, false);
    }
    catch (JsonProcessingException e) {
      throw new RuntimeException(e);
    }

    // Flags every row for the cluster as unused, including the empty version just appended,
    // because the WHERE clause matches on cluster id alone.
    handle.createStatement(
        String.format("UPDATE %1$s SET used=:used WHERE %2$s=:key",
                      getTableName(),
                      getMainKeyColumnName()
        )
    )
           .bind("used", false)
           .bind("key", clusterId)
           .execute();

    return clusterId;
  }

  @Override
  protected String getTableName()
  {
    return clusterNodesTableName;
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
    // The primary key is a SHA-1 of cluster id plus version, so writing the same version twice for
    // a cluster fails on the key; a plain index on cluster_id is created with the table.
    connector.createTable(
        getTableName(),
        ImmutableList.of(
            String.format("CREATE TABLE %1$s (%n"
                          + "  %2$s VARCHAR(100) NOT NULL,%n"
                          + "  version INT NOT NULL,%n"
                          + "  inserted_by VARCHAR(100),%n"
                          + "  last_modified TIMESTAMP DEFAULT CURRENT_TIMESTAMP,%n"
                          + "  payload %3$s NOT NULL,%n"
                          + "  used BOOLEAN NOT NULL,%n"
                          + "  cluster_id_version_sha1 VARCHAR(100) NOT NULL,%n"
                          + "  PRIMARY KEY (cluster_id_version_sha1)%n"
                          + ");",
                          getTableName(),
                          getMainKeyColumnName(),
                          connector.getPayloadType()
            ),
            String.format("CREATE INDEX idx_%1$s_%2$s ON %1$s(%2$s)", getTableName(), getMainKeyColumnName())
        )
    );
    // Composite index over cluster id, the used flag and version, suited to filtering one
    // cluster's rows by used and version.
    connector.createIndex(
        getTableName(),
        String.format("idx_%1$s_%2$s_used_version", getTableName(), getMainKeyColumnName()),
        ImmutableList.of(getMainKeyColumnName(), "used", "version")
    );
  }

  private ClusterNodes insertWithHandle(
      Handle handle,
      ClusterNodes clusterNodes,
      String insertedBy,
      boolean autoIncrementVersion,
      boolean mergeWithPrevious
  ) throws JsonProcessingException
  {
    // A null cluster id fails here with NullPointerException before any SQL runs.
    final String clusterId = Preconditions.checkNotNull(clusterNodes.getClusterId());

    final ClusterNodes clusterNodesToInsert;

    // SHOW_ALL is passed so the latest row is consulted whatever its deletion visibility, which
    // keeps versions climbing after a delete instead of restarting at 0.
    if (existsWithHandle(handle, clusterId, DeletedVisibility.SHOW_ALL)) {
      final ClusterNodes previousClusterNodes = getWithHandle(handle, clusterId, DeletedVisibility.SHOW_ALL);
      final int expectedVersion = previousClusterNodes.getVersion() + 1;

      final ClusterNodes.Builder clusterNodesBuilder;

      // Merging starts from the previous version and applies the incoming object through
      // withClusterNodes; without merging, only the incoming object is used.
      if (mergeWithPrevious) {
        clusterNodesBuilder = previousClusterNodes.cloner().withClusterNodes(clusterNodes, true);
      } else {
        clusterNodesBuilder = clusterNodes.cloner();
      }

      // With auto-increment, the version is forced to the previous version plus one; otherwise the
      // caller's version is kept and must already equal that value.
      clusterNodesToInsert = autoIncrementVersion
                             ? clusterNodesBuilder.withVersion(expectedVersion).build()
                             : clusterNodesBuilder.build();
      // Optimistic version check: a previous version of 3 gives expectedVersion 4, so a caller
      // passing 4 succeeds, while 3 or 5 raises IAE and nothing is written.
      if (clusterNodesToInsert.getVersion() != expectedVersion) {
        throw new IAE(
            "ClusterNodes update failed for cluster [%s]: received version [%d], expecting version [%d]",
            clusterId,
            clusterNodesToInsert.getVersion(),
            expectedVersion
        );
      }
    } else {
      // The first row for a cluster starts at version 0, whatever version or flags the caller
      // passed.
      clusterNodesToInsert = clusterNodes.cloner().withVersion(0).build();
    }

    // Stamps the modification time and author into the object itself, so the JSON payload and the
    // inserted_by column carry the same user.
    final ClusterNodes updatedClusterNodesToInsert =
        clusterNodesToInsert.cloner()
                            .withLastModified(DateTime.now())
                            .withModifiedBy(insertedBy)
                            .build();

    // Primary key of the row, derived from cluster id and version
    final String clusterIdVersionSha1 = DigestUtils.sha1Hex(
        clusterId + Preconditions.checkNotNull(updatedClusterNodesToInsert.getVersion())
    );

    // Writes the row with used=true; last_modified comes from the time just stamped, converted to
    // UTC milliseconds, with the current time as a fallback only if it were null.
    handle.createStatement(
        String.format("INSERT INTO %1$s (%2$s, version, inserted_by, last_modified, payload, used, cluster_id_version_sha1) "
                      + "VALUES (:clusterId, :version, :insertedBy, :lastModified, :payload, :used, :clusterIdVersionSha1)",
                      getTableName(),
                      getMainKeyColumnName()
        )
    )
           .bind("clusterId", clusterId)
           .bind("version", updatedClusterNodesToInsert.getVersion())
           .bind("insertedBy", updatedClusterNodesToInsert.getModifiedBy())
           .bind(
               "lastModified",
               updatedClusterNodesToInsert.getLastModified() != null
               ? new Timestamp(
                   updatedClusterNodesToInsert.getLastModified().toDateTime(DateTimeZone.UTC).getMillis()
               )
               : new Timestamp(System.currentTimeMillis())
           )
           .bind("payload", jsonMapper.writeValueAsBytes(updatedClusterNodesToInsert))
           .bind("used", true)
           .bind("clusterIdVersionSha1", clusterIdVersionSha1)
           .execute();
    // Returns the stamped object that was stored, not the caller's input, so callers see the
    // assigned version.
    return updatedClusterNodesToInsert;
  }
}
