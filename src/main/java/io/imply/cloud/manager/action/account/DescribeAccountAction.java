/*
 * Returns a read-only view of one account. The view combines the account, with sensitive fields
 * masked, with its state record, its network stack details and its notifications. Non-leader nodes
 * may serve it, and its request is logged at debug level.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.AccountWithExtendedInfo;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notifications;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;

public class DescribeAccountAction extends AccountAuthenticatedAction
{

  private final String accountId;

  @JsonCreator
  public DescribeAccountAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    // Stores the same resolved value the base class uses, so the null check in innerPerform
    // applies after getOnPremAccountIdIfNull.
    this.accountId = getOnPremAccountIdIfNull(accountId);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    final Account account = getToolbox().getAccountDataManager().get(accountId);
    handleMagicTags(account, getContext());

    final Info info = getToolbox().getEntityStateDataManager().get(account);
    // Both boolean arguments are passed as false; the result goes into ExtendedInfo next to the
    // state record.
    final CloudResources cloudResources = getToolbox().getNetworkStackHelper().getNetworkStackDetails(
        accountId,
        false,
        false
    );
    final Notifications notifications = getToolbox().getNotificationDataManager().getAllWithEntityKey(account.key());

    // The four trailing nulls leave the remaining ExtendedInfo parts unset; only the masked copy
    // of the account is returned.
    return AccountWithExtendedInfo.build(
        account.cloner().withSensitiveFieldsMasked().build(),
        ExtendedInfo.of(info, cloudResources, notifications, null, null, null, null),
        true
    );
  }


  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    return true;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }
}
