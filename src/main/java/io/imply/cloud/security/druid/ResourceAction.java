package io.imply.cloud.security.druid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import lombok.EqualsAndHashCode;

/**
 * A Druid permission: an action on a resource. JSON:
 * {"resource": {"name": ..., "type": ...}, "action": ...}, the form of a Druid role's permission
 * list (DruidRoleMapping roles, the bundle's roles.json) and of ImplyToken permissions.
 */
@EqualsAndHashCode
public class ResourceAction
{
  private final Resource resource;
  private final Action action;

  @JsonCreator
  public ResourceAction(
      @JsonProperty("resource") Resource resource,
      @JsonProperty("action") Action action
  )
  {
    this.resource = resource;
    this.action = action;
  }

  @JsonProperty
  public Resource getResource()
  {
    return resource;
  }

  @JsonProperty
  public Action getAction()
  {
    return action;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("resource", resource)
        .append("action", action)
        .toString();
  }
}
