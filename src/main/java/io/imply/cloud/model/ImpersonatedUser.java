/*
 * A User acting under another identity. It carries the impersonator alongside the user's own
 * fields, can be built from JSON or by wrapping an existing User, and reports both identities in
 * its detailed id.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import org.joda.time.DateTime;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ImpersonatedUser extends User
{
  private final String impersonator;

  @JsonCreator
  public ImpersonatedUser(
      @JsonProperty("userId") String userId,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("version") Integer version,
      @JsonProperty("created") DateTime created,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("accountIds") List<String> accountIds,
      @JsonProperty("impersonator") String impersonator
  )
  {
    super(userId, accountId, version, created, lastModified, accountIds);
    this.impersonator = impersonator;
  }

  public ImpersonatedUser(
      User user,
      String impersonator
  )
  {
    // Reads the wrapped user's fields directly and routes them, with the given impersonator,
    // through the JSON constructor so both paths share one initialisation.
    this(
        user.userId,
        user.accountId,
        user.version,
        user.created,
        user.lastModified,
        user.accountIds,
        impersonator
    );
  }

  @JsonProperty
  public String getImpersonator()
  {
    return impersonator;
  }

  @Override
  public String getDetailedUserId()
  {
    // Puts the impersonator first: impersonator "a" and userId "b" give "a -> b", and a null
    // impersonator prints as "null".
    return String.format("%s -> %s", impersonator, userId);
  }

  @Override
  public String toString()
  {
    // Lists the inherited fields one by one instead of appending super.toString(), so a field
    // added to User only shows here if it is also added to this list.
    return new ToStringBuilder(this)
        .append("userId", userId)
        .append("accountId", accountId)
        .append("version", version)
        .append("created", created)
        .append("lastModified", lastModified)
        .append("accountIds", accountIds)
        .append("impersonator", impersonator)
        .toString();
  }
}
