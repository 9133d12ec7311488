package io.imply.cloud.persistence;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

/**
 * Names of the storage tables, each with a fixed default that a JSON property of the same name can
 * override.
 */
public class StorageTablesConfig
{
  @Getter
  @JsonProperty
  private String accountsTable = "accounts";

  @Getter
  @JsonProperty
  private String clustersTable = "clusters";

  @Getter
  @JsonProperty
  private String stateTable = "state";

  /**
   * SQLUserDataManager reads this name once at construction.
   */
  @Getter
  @JsonProperty
  private String usersTable = "users";

  @Getter
  @JsonProperty
  private String auditTable = "audit";

  @Getter
  @JsonProperty
  private String instanceHealthTable = "instanceHealth";

  @Getter
  @JsonProperty
  private String cloudResourcesTable = "cloudResources";

  @Getter
  @JsonProperty
  private String notificationsTable = "notifications";

  @Getter
  @JsonProperty
  private String billingTable = "billing";

  @Getter
  @JsonProperty
  private String clusterNodesTable = "clusterNodes";
}
