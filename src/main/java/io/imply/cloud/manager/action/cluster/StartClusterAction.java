/*
 * Accepts a request to start a cluster. It loads the cluster and its node configuration, which may
 * be absent. It then checks that the stored state may move to CLUSTER_START_REQUEST_RECEIVED, that
 * the account's ICU limit would not be exceeded, and that the cluster and nodes validate. Only
 * after every check passes does it store the new state, with desired state CLUSTER_STARTED, reset
 * the cluster's notifications and queue a process notice. Any failed check throws before anything
 * is written.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class StartClusterAction extends ClusterAuthenticatedAction
{
  @JsonProperty
  private final String clusterId;

  @JsonCreator
  public StartClusterAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, clusterId);
    this.clusterId = clusterId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(clusterId != null, "[clusterId] required");

    final Cluster cluster = getToolbox().getClusterDataManager().get(clusterId);
    // May be null, and node validation is then skipped.
    final ClusterNodes clusterNodes = getToolbox().getClusterNodesDataManager().getOrNull(clusterId);
    handleMagicTags(cluster, getContext());

    // With no stored Info there is no previous state to check, so the transition check is
    // bypassed.
    Info existingInfo = getToolbox().getEntityStateDataManager().getOrNull(cluster);
    if (existingInfo != null &&
        !State.CLUSTER_START_REQUEST_RECEIVED.getValidPreviousStates().contains(existingInfo.getState())) {
      throw new IAE(
          "Invalid state change: [%s] cannot transition from [%s] -> [%s] (valid: %s)",
          clusterId,
          existingInfo.getState(),
          State.CLUSTER_START_REQUEST_RECEIVED,
          State.CLUSTER_START_REQUEST_RECEIVED.getValidPreviousStates()
      );
    }

    final Account account = getToolbox().getAccountDataManager().get(cluster.getAccountId());
    // The total from the cluster update helper for this account and cluster is tested against the
    // account limit. The error message reports the limit, not the proposed total.
    int proposedTotalMICU = getToolbox().getClusterUpdateHelper().getTotalMICU(account.getAccountId(), cluster);
    if (account.isValueExceedingIcuLimit(proposedTotalMICU)) {
      throw new IAE("Failed to start cluster: ICU limit of [%d] would be exceeded", account.getIcuLimit());
    }

    cluster.validate(account, getToolbox(), false);
    if (clusterNodes != null) {
      clusterNodes.validate(getToolbox(), true);
    }

    Info info = getToolbox().getEntityStateDataManager().insert(
        cluster,
        getDefaultInfoBuilder(cluster)
            .withState(State.CLUSTER_START_REQUEST_RECEIVED)
            .withDesiredState(State.CLUSTER_STARTED)
            .build()
    );

    // Clearing comes before adding, so the start message is the only notification left on the
    // cluster.
    clearAllNotifications(cluster.key());
    addInfoNotification(cluster.key(), "Cluster start requested");
    // The Info returned by insert, not the earlier existingInfo, is handed to the notice manager.
    getToolbox().getNoticeManager().queueProcessNotice(info);

    return ImmutableMap.of("clusterId", cluster.getClusterId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("clusterId", clusterId)
        .append("context", getContext())
        .toString();
  }
}
