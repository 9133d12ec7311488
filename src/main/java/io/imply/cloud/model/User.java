package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.util.ToStringBuilder;

import java.security.Principal;
import java.util.List;

import org.joda.time.DateTime;

/**
 * User metadata
 * 
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class User implements Principal {

  /**
   * Unique ID for user.
   */
  protected final String userId;

  /**
   * Current account ID. Always reported as part of {@link #getAccountIds()}.
   */
  protected final String accountId;

  /**
   * Version of the record.
   */
  protected final Integer version;

  /**
   * User created
   */
  protected final DateTime created;

  /**
   * Last modified user
   */
  protected final DateTime lastModified;

  /**
   * Accounts user is a member of.
   */
  protected final List<String> accountIds;

  /**
   * Stores the arguments as given, with no null checks and no copy of the list; call validate to
   * enforce required fields.
   */
  @lombok.Builder(builderClassName = "Builder")
  @JsonCreator
  public User(
      @JsonProperty("userId") String userId,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("version") Integer version,
      @JsonProperty("created") DateTime created,
      @JsonProperty("lastModified") DateTime lastModified,
      @JsonProperty("accountIds") List<String> accountIds) {
    this.userId = userId;
    this.accountId = accountId;
    this.version = version;
    this.created = created;
    this.lastModified = lastModified;
    this.accountIds = accountIds;
  }

  /**
   * Gets the user Id.
   *
   * @return The user ID.
   */
  @JsonProperty
  public String getUserId() {
    return userId;
  }

  /**
   * {@inheritDoc}.
   */
  @Override
  public String getName() {
    // The Principal name is the user ID, so it is null when userId is unset.
    return userId;
  }

  /**
   * Gets the detailed user ID, which is the same as the user ID.
   *
   * @return the detailed user id
   */
  public String getDetailedUserId() {
    return userId;
  }

  /**
   * Gets the version.
   *
   * @return The version.
   */
  @JsonProperty
  public Integer getVersion() {
    return version;
  }

  /**
   * Gets the created.
   *
   * @return The created.
   */
  @JsonProperty
  public DateTime getCreated() {
    return created;
  }

  /**
   * Gets the lastModified.
   *
   * @return The lastModified.
   */
  @JsonProperty
  public DateTime getLastModified() {
    return lastModified;
  }

  /**
   * Fetches the default account ID. This is always included in the members of {@link #getAccountIds()}.
   *
   * @return The account ID.
   */
  @JsonProperty
  public String getAccountId() {
    return accountId;
  }

  /**
   * Fetches the linked account IDs, includes Default account ID.
   *
   * @return The IDs.
   */
  @JsonProperty
  public List<String> getAccountIds() {
    // Builds a new immutable list on every call. The stored accountIds come first, in their own
    // order, and any duplicates among them are kept.
    final ImmutableList.Builder<String> accounts = ImmutableList.builder();
    if (accountIds != null) {
      accounts.addAll(accountIds);
    }

    /*
     * Check if the "default" account Id was given and it is not in the Ids.
     */
    if (accountId != null
        && (accountIds == null || !accountIds.contains(accountId))) {
      accounts.add(accountId);
    }
    return accounts.build();
  }

  /**
   * Updates the version.
   *
   * @param version The new version.
   * @return An updated instance of the object.
   */
  public User withVersion(Integer version) {
    // Every with-method passes the same accountIds list reference into the new instance.
    return new User(userId, accountId, version, created, lastModified, accountIds);
  }

  /**
   * Updates the userId.
   *
   * @param userId The new userId.
   * @return An updated instance of the object.
   */
  public User withUserId(String userId) {
    return new User(userId, accountId, version, created, lastModified, accountIds);
  }

  /**
   * Updates the created date.
   *
   * @param created The new created date.
   * @return An updated instance of the object.
   */
  public User withCreated(DateTime created) {
    return new User(userId, accountId, version, created, lastModified, accountIds);
  }

  /**
   * Updates the last modified date.
   *
   * @param lastModified The new last modified date.
   * @return An updated instance of the object.
   */
  public User withLastModified(DateTime lastModified) {
    return new User(userId, accountId, version, created, lastModified, accountIds);
  }

  /**
   * Copies this object and any valued fields from the specified partial record will replace the corresponding fields
   * from this copy.
   *
   * @param partialRecord Represents values that will overwrite in the copied object.
   * @return A copied object with this records values overwritten with the partial records values.
   */
  public User merge(final User partialRecord) {

    // A null field in the partial record keeps this record's value, so merge can never clear a
    // field. A null partialRecord throws a NullPointerException here.
    final String localUserId = partialRecord.userId != null ? partialRecord.userId : userId;
    final String localAccountId = partialRecord.accountId != null ? partialRecord.accountId : accountId;
    final Integer localVersion = partialRecord.version != null ? partialRecord.version : version;
    final DateTime localCreated = partialRecord.created != null ? partialRecord.created : created;
    final DateTime localLastModified =
        partialRecord.lastModified != null ? partialRecord.lastModified : lastModified;
    // A non-null accountIds replaces the list wholesale rather than adding to it.
    final List<String> localAccountIds =
        partialRecord.accountIds != null ? partialRecord.accountIds : accountIds;

    return new User(
        localUserId,
        localAccountId,
        localVersion,
        localCreated,
        localLastModified,
        localAccountIds);
  }

  /**
   * Checks that the user ID (unless skipped) and at least one account ID have been supplied.
   *
   * @param skipUserId indicates user ID is not required
   */
  public void validate(final boolean skipUserId) {
    if (!skipUserId) {
      Preconditions.checkArgument(userId != null, "[userId] required");
    }
    // A lone accountId is enough because getAccountIds includes it. This fails only when both
    // fields are null, or when accountIds is empty and accountId is null.
    Preconditions.checkArgument(!getAccountIds().isEmpty(), "[accountId] or [accountIds] required");
  }


  /**
   * {@inheritDoc}.
   */
  @Override
  public String toString() {
    // Prints the raw accountIds field, not the combined list from getAccountIds.
    return new ToStringBuilder(this)
        .append("userId", userId)
        .append("accountId", accountId)
        .append("version", version)
        .append("created", created)
        .append("lastModified", lastModified)
        .append("accountIds", accountIds)
        .toString();
  }

}
