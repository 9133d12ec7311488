/*
 * On start, queues a Notice, either right away or after the configured update delay. Its handler
 * turns the configured defaults into an update request for the one stored cluster. The handler
 * stops when updates are disabled or the system does not hold exactly one cluster. It re-queues
 * itself every five seconds until every host of the cluster is online. It then resolves the Imply
 * version, diffs the default spec against the stored cluster, and picks a rolling or hard update
 * from the supported types and the configured mode. If the cluster's state allows an update
 * request, it saves the merged cluster with update info, replaces the cluster's notifications and
 * queues the info for processing.
 */
package io.imply.cloud.onprem.config;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Strings;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.grove.Node;
import io.imply.cloud.guice.annotations.ManageLifecycleLast;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.DefaultsUpdateType;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateState;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.onprem.manager.OnPremInfoRouteManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.joda.time.Period;

/**
 * On manager start, applies the configured defaults as an update to the single existing cluster.
 */
@AllArgsConstructor(onConstructor_ = {@Inject})
@ManageLifecycleLast
public class OnPremClusterConfigurator
{
  private static final Logger log = Logger.from(OnPremClusterConfigurator.class);

  private final ManagerToolbox toolbox;
  private final OnPremInfoRouteManager infoRouteManager;
  private final ThreadUtils threadUtils;

  // An inner, non-static class, so each instance uses the enclosing configurator's toolbox, route
  // manager and thread utilities; each queued instance runs innerHandle once.
  public class Notice extends OperationsNotice
  {
    Notice()
    {
      super(OnPremClusterConfigurator.this.toolbox);
    }

    @Override
    protected void innerHandle()
    {
      log.info("Checking for updates");
      // DISABLED ends the handler before any cluster data is read.
      DefaultsUpdateType defaultsUpdateType = toolbox.getApplicationConfig().getDefaultsUpdateType();
      if (defaultsUpdateType == DefaultsUpdateType.DISABLED) {
        return;
      }

      List<Cluster> clusters = toolbox.getClusterDataManager().getAll();
      // Together with the empty check below, only a system with exactly one cluster gets past this
      // point.
      if (clusters.size() > 1) {
        log.warn("Updating existing cluster via values.yaml file is only supported when there is only one cluster in the system.");
        return;
      }

      if (clusters.isEmpty()) {
        log.info("update defaults configured, but no clusters exist. skipping");
        return;
      }
      Cluster original = clusters.get(0);

      // wait until all nodes are reachable before updating defaults
      if (!allNodesOnline(original)) {
        log.info("no hosts connected or not all hosts online, waiting to update");
        // Re-queues this same notice after five seconds; the shown code sets no retry limit, so it
        // keeps waiting until the hosts are online.
        threadUtils.setTimeout(() -> toolbox.getNoticeManager().queueNotice(this, false), 5, TimeUnit.SECONDS);
        return;
      }

      // The schema of the cluster's version 0 metadata storage is used as the short cluster id for
      // building the default spec.
      String shortClusterId = toolbox.getClusterDataManager().getVersionOrNull(original.getClusterId(), 0).getMetadataStorage()
                                     .getSchema();

      // The full version wins when set and must be valid. Otherwise a non-empty version string is
      // looked up, and an unknown string throws. When neither is set, implyVersion stays null and
      // the spec gets null version fields.
      ImplyVersion implyVersion = toolbox.getDefaultsConfig().getImplyVersionFull();
      if (implyVersion == null) {
        String versionString = toolbox.getDefaultsConfig().getImplyVersion();
        if (!Strings.isNullOrEmpty(versionString)) {
          implyVersion = toolbox.getRefreshableConstants().lookupImplyVersion(versionString);
          if (implyVersion == null) {
            throw new IAE(
                "The Imply version [%s] specified via configuration is not a known version",
                versionString
            );
          }
        }
      } else if (!implyVersion.isValid()) {
        throw new IAE("The Imply version specified via configuration does not contain all necessary fields");
      }

      // Both sides of the diff have non-updatable fields stripped first, so those fields cannot
      // show up as changes.
      Cluster defaultSpec = infoRouteManager
          .getDefaultClusterSpec(original.getClusterId(), shortClusterId)
          .cloner()
          .withoutNonUpdatableFields()
          .withImplyVersionFull(implyVersion)
          .withImplyVersion(implyVersion != null ? implyVersion.getVersion() : null)
          .withSensitiveFieldPlaceholdersReplaced(toolbox.getDefaultsConfig())
          .build();

      Cluster diff = defaultSpec.mergeDiff(original.cloner().withoutNonUpdatableFields().build());
      if (diff.isEmpty()) {
        log.info("update defaults configured, but no changes detected");
        return;
      }


      List<UpdateType> possibleUpdateTypes = toolbox.getClusterUpdateHelper().getUpdateDetailsForClusterDiff(
          diff,
          original
      ).stream().map(UpdateDetails::getType).collect(Collectors.toList());

      // Check order matters: UNSUPPORTED and then NO_CHANGE stop the update even when other types
      // are listed. If ROLLING is possible, configured ROLLING gives a rolling update, and
      // configured HARD gives hard only when HARD is also possible, else rolling. If only HARD is
      // possible, configured HARD gives hard and anything else stops. Examples: [ROLLING, HARD]
      // with HARD configured gives HARD; [HARD] with ROLLING configured stops. An empty list
      // leaves NOT_SET.
      UpdateType updateType = UpdateType.NOT_SET;

      if (possibleUpdateTypes.contains(UpdateType.UNSUPPORTED)) {
        log.warn("update defaults configured, but update type is unsupported");
        return;
      } else if (possibleUpdateTypes.contains(UpdateType.NO_CHANGE)) {
        log.info("update defaults configured, but nothing to update");
        return;
      } else if (possibleUpdateTypes.contains(UpdateType.ROLLING)) {
        if (defaultsUpdateType == DefaultsUpdateType.ROLLING) {
          log.info("update defaults configured, apply rolling update");
          updateType = UpdateType.ROLLING;
        } else if (defaultsUpdateType == DefaultsUpdateType.HARD && !possibleUpdateTypes.contains(UpdateType.HARD)) {
          log.info("update defaults configured, apply rolling update (hard configured but not available)");
          updateType = UpdateType.ROLLING;
        } else if (defaultsUpdateType == DefaultsUpdateType.HARD && possibleUpdateTypes.contains(UpdateType.HARD)) {
          log.info("update defaults configured, apply hard update");
          updateType = UpdateType.HARD;
        }
      } else if (possibleUpdateTypes.contains(UpdateType.HARD)) {
        if (defaultsUpdateType == DefaultsUpdateType.HARD) {
          log.info("update defaults configured, apply hard update");
          updateType = UpdateType.HARD;
        } else {
          log.warn("Rolling upgrade didn’t proceed as it can only be applied to clusters that are in HA mode. Please check your cluster’s config and rerun or try {Hard Upgrade} Mode");
          return;
        }
      }

      if (updateType == UpdateType.NOT_SET) {
        log.warn("update defaults configured, no valid update path");
        return;
      }

      // The cluster's current state must be one of the valid previous states of
      // CLUSTER_UPDATE_REQUEST_RECEIVED; any other state is logged as an ongoing upgrade and
      // skipped.
      Info info = toolbox.getEntityStateDataManager().get(original);
      if (!State.CLUSTER_UPDATE_REQUEST_RECEIVED.getValidPreviousStates().contains(info.getState())) {
        log.info("update defaults configured, but in an invalid state [%s]", info.getState());
        log.error("Attempt of upgrade didn’t proceed as there is one ongoing already.");
        return;
      }

      // merge the diff into the original so that fields not in the diff are kept
      Cluster merged = original.cloner().withCluster(diff, true).withDefaultsForUnset(
          toolbox.getApplicationConfig(),
          false,
          toolbox.getInstanceTypeHelper()
      ).build();
      // The diff minus version and implyVersionFull is what the update records as modified. The
      // original's values for the same non-null fields become the original parameters, so the
      // update state holds before and after for just the changed fields.
      Cluster modifiedParameters = diff.cloner()
                                       .withoutNonUpdatableFields()
                                       .withVersion(null)
                                       .withImplyVersionFull(null)
                                       .build();

      Cluster originalParameters = original.filterNonNullFields(modifiedParameters);

      // Moves the cluster to CLUSTER_UPDATE_REQUEST_RECEIVED with CLUSTER_UPDATED as the target,
      // using the chosen type. It sets the proposed nodes version to CLEAR_FIELD_INT and replaces
      // any previous update state with a fresh one that lists every supported type.
      Info.Builder updateInfoBuilder = original
          .getInfoBuilder()
          .withThreadLocalContext()
          .withKey(original.key())
          .withEntityId(original.getClusterId())
          .withEntityType(EntityType.CLUSTER)
          .withState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
          .withDesiredState(State.CLUSTER_UPDATED)
          .withUpdateType(updateType)
          .withProposedClusterNodesVersion(Constants.CLEAR_FIELD_INT)
          .withUpdateState(UpdateState
                               .builder()
                               .currentState(State.CLUSTER_UPDATE_REQUEST_RECEIVED)
                               .modifiedParameters(Cluster.clusterToMapWithoutType(
                                   toolbox.getObjectMapper(),
                                   modifiedParameters
                               ))
                               .originalParameters(Cluster.clusterToMapWithoutType(
                                   toolbox.getObjectMapper(),
                                   originalParameters
                               ))
                               .supportedTypes(possibleUpdateTypes)
                               .build())
          .clearExistingUpdateState();

      // The merged cluster and the new info are saved in one call, attributed to
      // "SYSTEM_DEFAULTS".
      ClusterWithExtendedInfo updatedClusterWithInfo = toolbox
          .getClusterDataManager()
          .updateWithInfo(merged, updateInfoBuilder.build(), "SYSTEM_DEFAULTS", true, true, false, false, true);

      // Earlier notifications keyed to this cluster are deleted before the single "update
      // triggered" notification is inserted.
      toolbox.getNotificationDataManager().deleteNotificationsWithEntityKey(updatedClusterWithInfo.getCluster().key());
      toolbox.getNotificationDataManager().insert(Notification.of(
          "Cluster update triggered",
          null,
          Notification.Level.INFO,
          Notification.Source.MANAGER,
          updatedClusterWithInfo.getCluster().key()
      ));
      // Hands the stored info to the notice manager for processing, using the info returned by the
      // save rather than the builder.
      toolbox.getNoticeManager().queueProcessNotice(updatedClusterWithInfo.getExtendedInfo().getInfo());
    }

    /**
     * Returns false for a cluster with no recorded hosts. Otherwise it removes every address the
     * grove server reports from a copy of the host set and returns true only if nothing is left.
     * For example, hosts {a, b} with grove reporting [a, c] leaves {b}, which gives false; extra
     * grove nodes such as c are ignored.
     */
    private boolean allNodesOnline(Cluster cluster)
    {
      String groveServer = toolbox.getAccountDataManager().get(cluster.getAccountId()).getGroveServer();
      Set<String> hosts = toolbox.getClusterNodesDataManager().get(cluster.getClusterId()).getNodes().keySet();
      if (hosts.isEmpty()) {
        return false;
      }

      Set<String> offline = new HashSet<>(hosts);
      toolbox.getGroveClient().getGroveNodes(groveServer, true)
             .stream()
             .map(Node::getAddress)
             .forEach(offline::remove);
      return offline.isEmpty();
    }
  }

  @LifecycleStart
  public void start()
  {
    // A null delay queues at once. Otherwise the period becomes milliseconds, e.g. 30 seconds
    // gives 30000; Joda's toStandardDuration cannot convert periods that contain months or years.
    Period updateDelay = toolbox.getManagerConfig().getUpdateDelay();
    if (updateDelay != null) {
      log.info("Delaying update for [%s] according to updateDelay", updateDelay);
      threadUtils.setTimeout(this::queueNotice, updateDelay.toStandardDuration().getMillis(), TimeUnit.MILLISECONDS);
    } else {
      queueNotice();
    }
  }

  // Builds a new Notice on each call and queues it with the same false flag the retry path uses.
  @VisibleForTesting
  void queueNotice()
  {
    toolbox.getNoticeManager().queueNotice(new Notice(), false);
  }
}
