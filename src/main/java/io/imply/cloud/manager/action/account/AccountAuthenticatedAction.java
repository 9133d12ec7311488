/*
 * Base for actions scoped to a single account. The constructor resolves the account id once
 * through getOnPremAccountIdIfNull and stores it. getAccountIds exposes that id, and isAuthorized
 * admits a principal only when the id is among the principal's own account ids.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.AuthenticatedAction;
import io.imply.cloud.model.User;

import java.util.Collection;
import java.util.Map;

public abstract class AccountAuthenticatedAction extends AuthenticatedAction
{

  @JsonProperty
  private final String accountId;

  public AccountAuthenticatedAction(
      ManagerToolbox toolbox,
      Map<String, String> context,
      String principal,
      String accountId
  )
  {
    super(toolbox, context, principal);
    this.accountId = getOnPremAccountIdIfNull(accountId);
  }

  @Override
  public Collection<String> getAccountIds()
  {
    // A null id yields null here, not an empty list.
    return accountId == null ? null : ImmutableList.of(accountId);
  }

  @Override
  public boolean isAuthorized(User principal)
  {
    // Authorization fails fast on a null id, before the principal's account list is consulted.
    Preconditions.checkArgument(accountId != null, "[accountId] required");
    return principal.getAccountIds().contains(accountId);
  }
}
