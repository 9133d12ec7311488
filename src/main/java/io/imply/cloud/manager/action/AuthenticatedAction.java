package io.imply.cloud.manager.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.User;

import javax.annotation.Nullable;
import java.util.Map;

/**
 * Base for actions that run on behalf of a principal. Construction fails when no principal can be
 * determined.
 */
public abstract class AuthenticatedAction extends BaseAction
{
  @JsonProperty
  private final String principalId;

  public AuthenticatedAction(final ManagerToolbox toolbox, @Nullable final Map<String, String> context, @Nullable String principal)
  {
    super(toolbox, context);
    // A null or empty principal is replaced in this order: on-prem uses the configured super
    // principal, SaaS uses the fixed "Saas", and anything else is rejected.
    if (principal == null || principal.isEmpty()) {
      if (toolbox.isOnPrem()) {
        principal = toolbox.getManagerConfig().getSuperPrincipal();
      } else if (toolbox.getApplicationConfig().isSaaS()) {
        principal = "Saas";
      } else {
        throw new AccessDeniedException("[principal] required");
      }
    }
    this.principalId = principal;
  }

  public String getPrincipalId()
  {
    return this.principalId;
  }

  /**
   * Whether the passed in User can perform this action. By default, all actions are unauthorized,
   * and must be overridden by subclasses to take actual action.
   */
  public boolean isAuthorized(User principal)
  {
    // Denies by throwing, not by returning false. A subclass that does not override this can never
    // be authorized.
    throw new AccessDeniedException("No access control implemented, rejecting action");
  }
}
