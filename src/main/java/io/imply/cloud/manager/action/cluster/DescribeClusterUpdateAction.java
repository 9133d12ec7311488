/*
 * Previews a cluster update without saving it. It rejects any change to accountId, strips
 * non-updatable fields and fills in the full Imply version. It then builds the diff against the
 * stored cluster and a merged cluster with defaults applied, and validates that merged cluster
 * unless only name, metadata or comments changed. After applying magic tags from the context, it
 * checks the account's ICU limit and returns the diff with either the available update types or a
 * single UNSUPPORTED entry.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.UpdateDetails;
import io.imply.cloud.model.UpdateType;
import io.imply.cloud.model.User;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class DescribeClusterUpdateAction extends ClusterAuthenticatedAction
{
  private final Cluster cluster;

  @JsonCreator
  public DescribeClusterUpdateAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("cluster") Cluster cluster,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, cluster != null ? cluster.getClusterId() : null);
    // Placeholders for sensitive fields are removed once, at construction, so every caller,
    // including DescribeClusterRevertAction, works on the cleaned cluster.
    this.cluster = cluster != null ? cluster.cloner().withSensitiveFieldPlaceholdersRemoved().build() : null;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    Preconditions.checkArgument(cluster.getClusterId() != null, "[cluster.clusterId] required");

    Info info = getToolbox().getEntityStateDataManager().get(cluster);

    final Cluster originalCluster = getToolbox().getClusterDataManager().get(cluster.getClusterId());

    // A null accountId means "not given" and is allowed; only a value different from the stored
    // one is refused.
    if (cluster.getAccountId() != null && !cluster.getAccountId().equals(originalCluster.getAccountId())){
      throw new IAE("Update failed for cluster [%s]: accountId cannot be modified", cluster.getClusterId());
    }

    // The account is looked up through the stored cluster's id, never the request's.
    final Account account = getToolbox().getAccountDataManager().get(originalCluster.getAccountId());

    Cluster clusterWithUpdatableFields = cluster
        .cloner()
        .withoutNonUpdatableFields()
        .withImplyVersionFull(
            cluster.getImplyVersionFull() != null ?
            cluster.getImplyVersionFull() :
            getToolbox().getImplyVersionHelper().lookupImplyVersionIncludingAccountVersions(
                cluster.getImplyVersion(),
                originalCluster.getAccountId(),
                getToolbox().getClusterDataManager()
            )
        )
        .build();

    // The diff is computed before defaults are applied, so filled-in defaults never show up as
    // requested changes.
    Cluster diffCluster = clusterWithUpdatableFields.mergeDiff(originalCluster);
    Cluster mergedCluster = originalCluster
        .cloner()
        .withCluster(clusterWithUpdatableFields, true)
        .withDefaultsForUnset(getToolbox().getApplicationConfig(), false, getToolbox().getInstanceTypeHelper())
        .build();

    // True only when something changed and clearing name, metadata and comments leaves nothing.
    // For example, a rename alone gives true and skips validation, while an empty diff gives false
    // and is still validated.
    boolean onlyInformationalFieldsChanged = !diffCluster.isEmpty() && diffCluster.cloner().withName(null).withMetadata(null).withComments(null).build().isEmpty();
    if (!onlyInformationalFieldsChanged) {
      mergedCluster.validate(account, getToolbox(), false);
    }

    handleMagicTags(mergedCluster, getContext());

    // The merged cluster is passed only when the cluster's state is running; otherwise null is
    // passed in its place.
    final int proposedTotalMICU = getToolbox().getClusterUpdateHelper().getTotalMICU(
        account.getAccountId(),
        info.getState() != null && info.getState().isRunning() ? mergedCluster : null
    );

    final Info.Builder infoBuilder = getDefaultInfoBuilder(originalCluster);
    // When the proposed total exceeds the account limit, the usual update types are replaced by
    // one UNSUPPORTED entry that quotes the limit.
    if (account.isValueExceedingIcuLimit(proposedTotalMICU)) {
      infoBuilder.withAvailableUpdateTypes(
          ImmutableList.of(
              new UpdateDetails(
                  UpdateType.UNSUPPORTED,
                  null,
                  String.format(
                      "Cluster update not possible: ICU limit of [%d] would be exceeded",
                      account.getIcuLimit()
                  )
              )
          )
      );
    } else {
      infoBuilder.withAvailableUpdateTypes(
          getToolbox().getClusterUpdateHelper().getUpdateDetailsForClusterDiff(diffCluster, originalCluster)
      );
    }

    // The diff, not the merged cluster, is what the caller receives.
    return ClusterWithExtendedInfo.build(
        diffCluster,
        ExtendedInfo.of(infoBuilder.build()),
        true
    );
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    Preconditions.checkArgument(cluster != null, "[cluster] required");
    Preconditions.checkArgument(cluster.getClusterId() != null, "[cluster.clusterId] required");

    return super.isAuthorized(principal);
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("cluster", cluster)
        .append("context", getContext())
        .toString();
  }
}
