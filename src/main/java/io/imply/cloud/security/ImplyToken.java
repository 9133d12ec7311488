package io.imply.cloud.security;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.security.druid.ResourceAction;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

/**
 * Payload of the token that ImplyTokenManager writes as JSON, base64-encodes and signs: the
 * identity it is issued to, its expiry in epoch milliseconds, and the Druid permissions it grants.
 */
public class ImplyToken
{
  private final String identity;
  private final long expiry;
  private final List<ResourceAction> permissions;

  public ImplyToken(String identity, long expiry, List<ResourceAction> permissions)
  {
    this.identity = identity;
    this.expiry = expiry;
    this.permissions = permissions;
  }

  @JsonProperty
  public String getIdentity()
  {
    return identity;
  }

  @JsonProperty
  public long getExpiry()
  {
    return expiry;
  }

  @JsonProperty
  public List<ResourceAction> getPermissions()
  {
    return permissions;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("identity", identity)
        .append("expiry", expiry)
        .append("permissions", permissions)
        .toString();
  }
}
