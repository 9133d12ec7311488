/*
 * Wraps another ClusterDataManager and changes only the write paths: create first fills in a
 * missing cluster id, and create and both update methods generate missing security configuration
 * keys before delegating. After either update succeeds, the cached auth data in druidAuthManager
 * is cleared for that cluster id. Reads, delete and isDeleted pass straight through. Security
 * generation reads the stored cluster through the wrapped manager, so each write is preceded by a
 * separate read outside the wrapped call.
 */
package io.imply.cloud.persistence;

import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Region;
import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.security.DruidAuthManager;
import io.imply.cloud.util.DiffResultHelper;

import java.util.List;
import java.util.UUID;

import org.apache.commons.lang3.builder.DiffResult;
import org.skife.jdbi.v2.Handle;

public class TransformingClusterDataManager implements ClusterDataManager
{
  private final ClusterDataManager clusterDataManager;
  private final SecurityConfig securityConfig;
  private final DruidAuthManager druidAuthManager;

  public TransformingClusterDataManager(ClusterDataManager clusterDataManager, SecurityConfig securityConfig, DruidAuthManager druidAuthManager)
  {
    this.clusterDataManager = clusterDataManager;
    this.securityConfig = securityConfig;
    this.druidAuthManager = druidAuthManager;
  }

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
    // The id has to be set first, because security generation looks up the stored cluster by id
    // and uses that id when generating keys.
    cluster = maybeSetClusterId(cluster);
    // Forced generation skips the version-change check, so a new cluster always gets its missing
    // keys; no merge is done on create.
    cluster = maybeGenerateSecurityConfiguration(cluster, false, true);

    return clusterDataManager.createWithInfo(
        cluster,
        info,
        createdBy,
        createEmptyClusterNodesEntry,
        updateProposedClusterVersion,
        updateConfigServerClusterVersion,
        clusterLimit,
        region
    );
  }

  @Override
  public Cluster update(Cluster cluster, String updatedBy, boolean autoIncrementVersion, boolean mergeWithPrevious)
  {
    // Generation is forced only when updatedBy is exactly "SYSTEM_SECURITY"; a null updatedBy
    // gives false.
    boolean forceGenerateMissingSecurityFields = "SYSTEM_SECURITY".equals(updatedBy);
    cluster = maybeGenerateSecurityConfiguration(
        cluster,
        mergeWithPrevious,
        forceGenerateMissingSecurityFields
    );

    final Cluster updatedCluster = clusterDataManager.update(cluster, updatedBy, autoIncrementVersion, mergeWithPrevious);
    // The clear happens only after the wrapped update returns, so a failed update leaves the cache
    // untouched.
    druidAuthManager.clear(updatedCluster.getClusterId());
    return updatedCluster;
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
    boolean forceGenerateMissingSecurityFields = "SYSTEM_SECURITY".equals(updatedBy);
    final Cluster clusterToUpdate = maybeGenerateSecurityConfiguration(
        cluster,
        mergeWithPrevious,
        forceGenerateMissingSecurityFields
    );
    final ClusterWithExtendedInfo updatedCluster = clusterDataManager.updateWithInfo(clusterToUpdate, info, updatedBy, autoIncrementVersion, mergeWithPrevious, updateDeployedClusterVersion, updateConfigServerClusterVersion, updateProposedClusterVersion);
    // Uses the id on the incoming cluster, not on the returned one.
    druidAuthManager.clear(cluster.getClusterId());
    return updatedCluster;
  }

  @Override
  public Cluster get(String clusterId)
  {
    return clusterDataManager.get(clusterId);
  }

  @Override
  public Cluster get(String clusterId, DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.get(clusterId, deletedVisibility);
  }

  @Override
  public Cluster getOrNull(String clusterId)
  {
    return clusterDataManager.getOrNull(clusterId);
  }

  @Override
  public Cluster getOrNullWithHandle(Handle h, String clusterId, DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.getOrNullWithHandle(h, clusterId, deletedVisibility);
  }

  @Override
  public Cluster getVersionOrNull(String clusterId, int version)
  {
    return clusterDataManager.getVersionOrNull(clusterId, version);
  }

  @Override
  public List<Cluster> getAllWithAccountId(String accountId)
  {
    return clusterDataManager.getAllWithAccountId(accountId);
  }

  @Override
  public List<Cluster> getAllWithAccountId(String accountId, DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.getAllWithAccountId(accountId, deletedVisibility);
  }

  @Override
  public List<Cluster> getAllVersions(String clusterId, DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.getAllVersions(clusterId, deletedVisibility);
  }

  @Override
  public List<Cluster> getVersions(String clusterId, DeletedVisibility deletedVisibility, int limit)
  {
    return clusterDataManager.getVersions(clusterId, deletedVisibility, limit);
  }

  @Override
  public List<Cluster> getAll()
  {
    return clusterDataManager.getAll();
  }

  @Override
  public List<Cluster> getAll(DeletedVisibility deletedVisibility)
  {
    return clusterDataManager.getAll(deletedVisibility);
  }

  @Override
  public String delete(String clusterId, String deletedBy, boolean deleteClusterNodesEntry)
  {
    return clusterDataManager.delete(clusterId, deletedBy, deleteClusterNodesEntry);
  }

  @Override
  public boolean isDeleted(String clusterId)
  {
    return clusterDataManager.isDeleted(clusterId);
  }

  private Cluster maybeSetClusterId(Cluster cluster)
  {
    // A new random UUID is assigned only when the id is null; an existing id is kept.
    return cluster.getClusterId() != null
           ? cluster
           : cluster.cloner()
                    .withClusterId(generateUUID())
                    .build();
  }

  private Cluster maybeGenerateSecurityConfiguration(
      Cluster cluster,
      boolean mergeWithPrevious,
      boolean forceGenerateMissingFields
  )
  {
    // A null cluster is passed through unchanged.
    if (cluster == null) {
      return null;
    }

    // Null when nothing is stored under this id yet, which skips the diff check below.
    final Cluster previousCluster = clusterDataManager.getOrNull(cluster.getClusterId());

    if (!forceGenerateMissingFields && previousCluster != null) {
      // The diff runs from the stored cluster to the incoming one.
      DiffResult<Cluster> diffs = previousCluster.diff(cluster);
      if (!DiffResultHelper.contains(diffs, "implyVersionFull")) {
        // unless forced, missing keys are only generated when the version changes
        return cluster;
      }
    }

    Cluster mergedCluster;
    // When merging, the incoming cluster is laid over the stored one, so completeness is judged on
    // the combined configuration that will be saved.
    if (mergeWithPrevious) {
      mergedCluster = previousCluster != null
                      ? previousCluster.cloner().withCluster(cluster, true).build()
                      : cluster;
    } else {
      mergedCluster = cluster;
    }

    // A complete configuration returns the incoming cluster as it was, not the merged one.
    if (mergedCluster.getSecurityConfiguration() != null && mergedCluster.getSecurityConfiguration().isComplete()) {
      return cluster;
    }

    // Starts from the existing configuration so its keys are kept, or from an empty builder when
    // there is none.
    final SecurityConfiguration.Builder builder = mergedCluster.getSecurityConfiguration() == null
                                                  ? SecurityConfiguration.builder()
                                                  : mergedCluster.getSecurityConfiguration().cloner();

    // Only the security configuration of the incoming cluster is replaced; keys are generated
    // against the merged cluster's id and the security settings.
    return cluster.cloner()
                  .withSecurityConfiguration(builder.withMissingKeysGenerated(
                                                        mergedCluster.getClusterId(),
                                                        securityConfig
                                                    )
                                                    .build()
                  )
                  .build();
  }

  private String generateUUID()
  {
    return UUID.randomUUID().toString();
  }
}
