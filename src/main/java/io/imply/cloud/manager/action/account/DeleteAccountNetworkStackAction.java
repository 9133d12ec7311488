/*
 * Requests removal of an account's network stack on AWS. It loads the account and uses
 * checkIfDeleteIsPossible to confirm that no cluster of the account has an active CloudFormation
 * stack. It then inserts a state record with desired state ACCOUNT_WITH_NETWORK_STACK_DELETED,
 * resets notifications and queues a process notice. Unlike account deletion, existing clusters are
 * allowed here as long as their stacks are failed, rolled back or deleted.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.CloudFormationStatus;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.State;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;

public class DeleteAccountNetworkStackAction extends AccountAuthenticatedAction
{
  private final String accountId;

  @JsonCreator
  public DeleteAccountNetworkStackAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    this.accountId = accountId;
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    final Account account = getToolbox().getAccountDataManager().get(accountId);
    handleMagicTags(account, getContext());

    checkIfDeleteIsPossible();

    // The start state is shared with account deletion; only the desired state tells the two
    // requests apart.
    final Info infoToInsert = getToolbox().getEntityStateDataManager().insert(
        account,
        getDefaultInfoBuilder(account).withState(State.ACCOUNT_DELETE_REQUEST_RECEIVED)
                                      .withDesiredState(State.ACCOUNT_WITH_NETWORK_STACK_DELETED).build()
    );

    clearAllNotifications(account.key());
    addInfoNotification(account.key(), "Account network stack deletion requested");

    getToolbox().getNoticeManager().queueProcessNotice(infoToInsert);
    return ImmutableMap.of("accountId", account.getAccountId());
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS);
  }

  /**
   * Makes one getClusterDetails call per cluster of the account. The first cluster found active
   * aborts the request with an error naming it and its status.
   */
  private void checkIfDeleteIsPossible()
  {
    final List<Cluster> clusters = getToolbox().getClusterDataManager().getAllWithAccountId(accountId);
    for (Cluster cluster : clusters) {
      final CloudResources describeStackInfo = getToolbox().getClusterStackHelper().getClusterDetails(
          cluster.getClusterId(),
          false,
          true,
          true
      );
      // A cluster passes when no details or no status come back, or when its status is one of the
      // five listed. Any other status, for example a stack still being created or updated, blocks
      // the deletion.
      if (describeStackInfo != null && describeStackInfo.getCloudFormationStatus() != null && !ImmutableList.of(
          CloudFormationStatus.CREATE_FAILED,
          CloudFormationStatus.ROLLBACK_FAILED,
          CloudFormationStatus.ROLLBACK_COMPLETE,
          CloudFormationStatus.DELETE_FAILED,
          CloudFormationStatus.DELETE_COMPLETE
      ).contains(describeStackInfo.getCloudFormationStatus())) {
        throw new IAE(
            "Cannot delete network stack of account which has active cluster [%s] with " +
            "CloudFormation status [%s]",
            cluster.getClusterId(),
            describeStackInfo.getCloudFormationStatus()
        );
      }
    }
  }
}
