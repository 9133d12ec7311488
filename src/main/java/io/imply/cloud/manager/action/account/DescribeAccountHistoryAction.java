/*
 * Lists every stored version of one account, each with its sensitive fields masked, in the order
 * getAllVersions returns them. Non-leader nodes may serve it.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Map;
import java.util.stream.Collectors;

public class DescribeAccountHistoryAction extends AccountAuthenticatedAction
{
  private final String accountId;

  @JsonCreator
  public DescribeAccountHistoryAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    // Uses the resolved id, as the base class does, so the null check applies after
    // getOnPremAccountIdIfNull.
    this.accountId = getOnPremAccountIdIfNull(accountId);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    // Each version is masked through its own cloner before collection, so the list holds masked
    // copies rather than the stored objects.
    return getToolbox().getAccountDataManager().getAllVersions(accountId).stream()
                                                .map(x -> x.cloner().withSensitiveFieldsMasked().build())
                                                .collect(Collectors.toList());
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
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }
}
