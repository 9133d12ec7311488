/*
 * Extends the on-prem cluster update helper with Kubernetes rules for data tiers. It adds one hard
 * update group when a single-pod data tier changes instance type. It derives disk sizes from
 * whether an instance type name ends in "-pd", and it maps between tier numbers, statefulset names
 * and pod names. Statefulset names are built from the cluster's Helm release name, but
 * getTierFromStatefulsetName matches only the literal "data-plane-imply-data" prefix before
 * falling back to parsing a trailing number. maybeUpdateCoordinatorDynamicConfiguration appends a
 * stage to a caller-owned plan deque and records the change on the shared plan state.
 */
package io.imply.cloud.onprem.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.druid.DruidApiClient;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.ModifyCoordinatorDynamicConfigurationStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.PlanUpdateState;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.ClusterNodesDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Pair;

import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

/**
 * Contains all the logic to page through the individual changes that are present between a new config and
 * an existing, previously config which was applied successfully.
 * <p>
 * Specifically computes a {@code List<Set<UpdateDetails>>} for each individual 'type' of change compared to
 * what currently exists and adds the appropriate {@link Stage} objects for each grouping which are then enqueued
 * on a update plan
 */
public class OnPremKubernetesClusterUpdateHelper extends OnPremClusterUpdateHelper
{
  /**
   * Supplies the per-cluster Helm utilities; here it is used only to build the release-name prefix
   * of statefulset names.
   */
  private final K8sUtilsProvider k8sUtilsProvider;

  @Inject
  public OnPremKubernetesClusterUpdateHelper(
      ClusterDataManager clusterDataManager,
      EntityStateDataManager entityStateDataManager,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      ClusterNodesDataManager clusterNodesDataManager,
      RefreshableConstants refreshableConstants,
      K8sUtilsProvider k8sUtilsProvider,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    super(
        clusterDataManager,
        entityStateDataManager,
        applicationConfig,
        objectMapper,
        clusterNodesDataManager,
        refreshableConstants,
        instanceTypeHelper
    );
    this.k8sUtilsProvider = k8sUtilsProvider;
  }

  /**
   * Lets the base class add its groups first, then, for a non-null diff, appends a single-element
   * group holding UpdateDetails.hard(30) when the data tier change can't be rolled.
   */
  @Override protected void getSupportedUpdatesForClusterDiff(
      Cluster diff,
      Cluster previousCluster,
      List<Set<UpdateDetails>> updateDetailsList
  )
  {
    super.getSupportedUpdatesForClusterDiff(diff, previousCluster, updateDetailsList);
    if (diff == null) {
      return;
    }

    // Added after the base groups, so at this point the hard group is the last entry in the list.
    if (!canDataInstanceTierChangeSupportRolling(diff, previousCluster)) {
      updateDetailsList.add(
          ImmutableSet.of(
              UpdateDetails.hard(30)
          )
      );
    }
  }

  /**
   * Returns false only for a tier number present in both clusters whose instance type differs and
   * whose count in the diff is exactly 1. Null clusters or null tier maps give true. Example:
   * previous tier 2 is type A with 3 pods and diff tier 2 is type B with 1 pod, giving false. The
   * same change with 2 pods in the diff gives true.
   */
  @VisibleForTesting
  boolean canDataInstanceTierChangeSupportRolling(Cluster diff, Cluster previousCluster)
  {
    if (diff == null || previousCluster == null) {
      return true;
    }

    if (diff.getDataInstanceTiers() == null || previousCluster.getDataInstanceTiers() == null) {
      return true;
    }

    // The union visits tiers from either side, and tiers present on only one side are skipped in
    // the loop.
    final Set<Integer> affectedTiers = Sets.union(
        diff.getDataInstanceTiers().keySet(),
        previousCluster.getDataInstanceTiers().keySet()
    );

    for (final int tier : affectedTiers) {
      final InstanceTier diffTier = diff.getDataInstanceTiers().get(tier);
      final InstanceTier previousTier = previousCluster.getDataInstanceTiers().get(tier);

      if (previousTier == null || diffTier == null) {
        // editing non-existent tiers will never cause a pod restart
        continue;
      }

      if (!diffTier.getInstanceType().equals(previousTier.getInstanceType()) && diffTier.getInstanceCount() == 1) {
        // a single-pod tier that changes instance type cannot be updated in a rolling fashion
        return false;
      }
    }
    return true;
  }

  /**
   * Returns (disk GB, base volume GB). When the looked-up instance type's name ends in "-pd", both
   * values come from it. Otherwise disk is 0 and the base size is
   * Constants.DEFAULT_VOLUME_SIZE_GB. The tier key is turned into a data node type for the lookup.
   */
  @Override
  public Pair<Integer, Integer> getDiskBaseEBSSizePair(Cluster cluster, Map.Entry<Integer, InstanceTier> tierEntry)
  {
    InstanceTier tier = tierEntry.getValue();
    InstanceType instanceType = instanceTypeHelper.lookupInstanceType(
        cluster,
        ImplyNodeType.dataFromTierInteger(tierEntry.getKey()),
        tier.getInstanceType()
    );

    return Pair.of(
        instanceType.getInstanceType().endsWith("-pd") ? instanceType.getDiskInGb() : 0,
        instanceType.getInstanceType().endsWith("-pd") ? instanceType.getBaseEBSVolumeSizeInGB() : Constants.DEFAULT_VOLUME_SIZE_GB
    );
  }

  /**
   * Tier 1 uses the bare "<release>-imply-data" prefix, tiers 2 and 3 add "-two" and "-three", and
   * any other tier appends its number, e.g. tier 4 gives "<release>-imply-data-4".
   */
  @Override
  public String getStatefulsetNameFromTier(Integer tier, Cluster cluster)
  {
    final String prefix = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(
        cluster,
        applicationConfig
    ) + "-imply-data";

    switch (tier) {
      case 1:
        return prefix;
      case 2:
        return prefix + "-two";
      case 3:
        return prefix + "-three";
      default:
        return String.format("%s-%d", prefix, tier);
    }
  }


  /**
   * Passes the plan's current coordinator dynamic configuration with 200 and 2000, which the stage
   * message labels maxSegmentsToMove and replicationThrottleLimit. A null result means nothing is
   * queued and the modified flag is left alone. Otherwise one
   * ModifyCoordinatorDynamicConfigurationStage goes on the tail of the plan. A null principal
   * yields an audit author generated from a null user id.
   */
  public void maybeUpdateCoordinatorDynamicConfiguration(
      final ManagerToolbox toolbox,
      final PlanUpdateState planState,
      final Deque<Stage> updatePlan,
      final User principal
  )
  {
    final String config = generateModifiedCoordinatorDynamicConfiguration(
        planState.getCoordinatorDynamicConfiguration(),
        200,
        2000
    );
    if (config == null) {
      return;
    }

    updatePlan.add(
        new ModifyCoordinatorDynamicConfigurationStage(
            toolbox,
            planState.getClusterId(),
            null,
            planState.getMasterHostAddresses(),
            config,
            false,
            DruidApiClient.generateAuditAuthor(principal == null ? null : principal.getDetailedUserId()),
            String.format(
                "Temporarily setting [maxSegmentsToMove=%d] and [replicationThrottleLimit=%d] for rolling update",
                200,
                2000
            )
        )
    );
    // Set only after the stage is enqueued, so the flag is true only when a modifying stage exists
    // in the plan.
    planState.setCoordinatorDynamicConfigurationModified(true);
  }


  /**
   * Keeps only data tiers with a positive instance count, so zero-count tiers are left out; the
   * result is a set of data node types.
   */
  @Override
  public Set<ImplyNodeType> getRunningTiers(Cluster cluster)
  {
    return cluster
        .getDataInstanceTiers()
        .entrySet()
        .stream()
        .filter(e -> e.getValue().getInstanceCount() > 0)
        .map(e -> ImplyNodeType.dataFromTierInteger(e.getKey()))
        .collect(Collectors.toSet());
  }

  /**
   * The greedy first group splits at the last dash that is followed by digits ending the name:
   * "data-plane-imply-data-two-3" gives ("data-plane-imply-data-two", 3). A name with no trailing
   * "-digits" throws IAE, and a digit run too large for an int throws NumberFormatException.
   */
  @Override
  public Pair<String, Integer> getStatefulsetNameOrdinalIndexPair(String podName)
  {
    // $stsName-$index
    final Pattern pattern = Pattern.compile("(.*)-(\\d+)$");
    final Matcher matcher = pattern.matcher(podName);

    if (!matcher.find()) {
      throw new IAE("podname %s did not match statefulset naming regex", podName);
    }

    final String statefulSetName = matcher.group(1);
    final Integer ordinalIndex = Integer.parseInt(matcher.group(2));

    return Pair.of(statefulSetName, ordinalIndex);
  }

  /**
   * Reverses getStatefulsetNameFromTier only for the exact "data-plane-imply-data" names. Any
   * other name is parsed from the text after its last dash, e.g. "x-imply-data-4" gives 4, and a
   * non-numeric tail throws NumberFormatException.
   */
  public Integer getTierFromStatefulsetName(String stsName)
  {
    final Integer tier;
    switch (stsName) {
      case "data-plane-imply-data":
        tier = 1;
        break;
      case "data-plane-imply-data-two":
        tier = 2;
        break;
      case "data-plane-imply-data-three":
        tier = 3;
        break;
      default:
        // With no dash, lastIndexOf returns -1, so the whole name is parsed as the tier.
        final int lastDashIndex = stsName.lastIndexOf('-');
        tier = Integer.parseInt(stsName.substring(lastDashIndex + 1));
    }
    return tier;
  }
}
