/*
 * Rolls a cluster back to its deployed spec and records the result as entity state. The method
 * loads the deployed cluster version and takes one of three paths. A full revert clears the update
 * state. A cluster-spec revert records which parameters changed between the reverted and the
 * botched specs. A node-spec revert records the same for the node spec. Each path writes the
 * deployed spec back as a new version and stores it as deployed. If the deployed cluster cannot be
 * loaded, the state becomes CLUSTER_UPDATE_FAILED and a WARNING notification is returned instead
 * of INFO.
 */
package io.imply.cloud.manager.notice.cluster;

import com.fasterxml.jackson.core.type.TypeReference;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.util.Logger;

import java.util.Map;

public interface RevertClusterBaseNotice
{
  Logger log = new Logger(RevertClusterBaseNotice.class);

  default Notification revertClusterWithState(
      ManagerToolbox toolbox,
      Info info,
      State state,
      boolean clearProposedClusterVersion,
      boolean clearUpdateState
  )
  {
    // A null deployed version is looked up as version 0. A deployed version of 7 loads version 7.
    // If nothing is found for 0, the warning path below runs.
    int deployedClusterVersion = info.getDeployedClusterVersion() == null ? 0 : info.getDeployedClusterVersion();
    Cluster deployedCluster = toolbox.getClusterDataManager().getVersionOrNull(
        info.getEntityId(),
        deployedClusterVersion
    );

    // Failure path: nothing is rewritten, the proposed cluster version is cleared and the state
    // becomes CLUSTER_UPDATE_FAILED regardless of the requested state.
    if (deployedCluster == null) {
      String warningMessage = String.format("Failed to revert cluster spec for cluster [%s]", info.getEntityId());
      log.warn(warningMessage);
      final Info.Builder infoBuilder = Info.builder()
                                           .withState(State.CLUSTER_UPDATE_FAILED)
                                           .withProposedClusterVersion(Constants.CLEAR_FIELD_INT);
      // The update state is cleared only when the caller asked for it, matching the success path.
      if (clearUpdateState) {
        infoBuilder.clearExistingUpdateState();
      }
      toolbox.getEntityStateDataManager().insert(info, infoBuilder.build());
      return Notification.of(warningMessage, null, Notification.Level.WARNING, Notification.Source.MANAGER, info.getKey());
    }

    // The requested state is recorded on every success path. The proposed cluster version is kept
    // unless clearProposedClusterVersion is set.
    final Info.Builder infoBuilder = Info.builder().withState(state);
    if (clearProposedClusterVersion) {
      infoBuilder.withProposedClusterVersion(Constants.CLEAR_FIELD_INT);
    }

    if (clearUpdateState) { /* fully revert the spec */
      // Writes the deployed spec back under the "SYSTEM_ROLLBACK" requester. The version returned
      // becomes the new deployed version, not the older version that was copied.
      Cluster revertedCluster = toolbox.getClusterDataManager().update(
          deployedCluster,
          "SYSTEM_ROLLBACK",
          true,
          false
      );
      infoBuilder
          .clearExistingUpdateState()
          .withDeployedClusterVersion(revertedCluster.getVersion());
    } else if (info.getProposedClusterVersion() != null) {
      Cluster revertedCluster = toolbox.getClusterDataManager().update(
          deployedCluster,
          "SYSTEM_ROLLBACK",
          true,
          false
      );
      Cluster botchedCluster = toolbox.getClusterDataManager().getVersionOrNull(
          info.getEntityId(),
          info.getProposedClusterVersion()
      );

      // The diff is taken between the freshly reverted spec and the proposed (botched) spec.
      Cluster diffCluster = revertedCluster.mergeDiff(botchedCluster, true);
      // Non-updatable fields and the full product version are removed as well, so only updatable
      // parameters are listed as modified.
      Cluster modifiedParameters = diffCluster.cloner()
                                              .withoutNonUpdatableFields()
                                              .withVersion(null) //not an update param
                                              .withImplyVersionFull(null)
                                              .build();
      // originalParameters comes from the botched spec, filtered through filterNonNullFields
      // against modifiedParameters, so the two maps pair up field by field.
      Cluster originalParameters = botchedCluster.filterNonNullFields(modifiedParameters);

      // The existing update state is the starting point, and only its modified and original
      // parameter maps are replaced.
      infoBuilder.withUpdateState(
          UpdateState.builder(info.getUpdateState())
                     .modifiedParameters(Cluster.clusterToMapWithoutType(
                         toolbox.getObjectMapper(),
                         modifiedParameters
                     ))
                     .originalParameters(Cluster.clusterToMapWithoutType(
                         toolbox.getObjectMapper(),
                         originalParameters
                     ))
                     .build()
      );

      infoBuilder.withDeployedClusterVersion(revertedCluster.getVersion());
    } else {
      // Neither a full revert nor a proposed cluster version, so the node spec is rolled back. The
      // deployed and proposed node versions select the good and botched node specs.
      ClusterNodes deployedClusterNodes = toolbox.getClusterNodesDataManager().getVersionOrNull(
          info.getEntityId(),
          info.getDeployedClusterNodesVersion()
      );
      ClusterNodes botchedClusterNodes = toolbox.getClusterNodesDataManager().getVersionOrNull(
          info.getEntityId(),
          info.getProposedClusterNodesVersion()
      );
      // The deployed node spec is inserted again as a new version, and that version becomes the
      // deployed node version below.
      ClusterNodes revertedClusterNodes = toolbox.getClusterNodesDataManager().insert(
          deployedClusterNodes,
          "SYSTEM_ROLLBACK",
          true,
          false
      );

      ClusterNodes diffClusterNodes = revertedClusterNodes.mergeDiff(botchedClusterNodes);
      ClusterNodes modifiedParameters = diffClusterNodes.cloner()
                                                        .withoutNonUpdatableFields()
                                                        .withVersion(null)
                                                        .build();
      ClusterNodes originalParameters = botchedClusterNodes.filterNonNullFields(modifiedParameters);

      // Node specs are converted to maps with the object mapper directly, while cluster specs go
      // through clusterToMapWithoutType.
      infoBuilder.withUpdateState(
          UpdateState.builder(info.getUpdateState())
                     .modifiedParameters(
                         toolbox.getObjectMapper().convertValue(
                             modifiedParameters,
                             new TypeReference<Map<String, Object>>() {}
                         )
                     )
                     .originalParameters(
                         toolbox.getObjectMapper().convertValue(
                             originalParameters,
                             new TypeReference<Map<String, Object>>() {}
                         )
                     )
                     .build()
      );

      infoBuilder.withDeployedClusterNodesVersion(revertedClusterNodes.getVersion());
    }
    // A single insert writes the state change and the version updates together, after the spec
    // rewrite has already happened.
    toolbox.getEntityStateDataManager().insert(info, infoBuilder.build());

    // Success always returns an INFO notification keyed to the entity, whichever of the three
    // paths ran.
    return Notification.of("Rolled back to previous cluster specification", null, Notification.Level.INFO, Notification.Source.MANAGER, info.getKey());
  }
}
