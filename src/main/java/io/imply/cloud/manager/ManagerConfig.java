package io.imply.cloud.manager;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.joda.time.Period;

/**
 * Settings of the manager service, bound under the prefix "manager". Periods are ISO-8601, e.g.
 * PT15S.
 */
@Getter
public class ManagerConfig
{
  /**
   * Requests with this principal, or with none on-prem, skip authorization. No default.
   */
  @JsonProperty
  private String superPrincipal;

  /**
   * Delay between the end of one management run (queueing the process and health notices) and the
   * start of the next.
   */
  @JsonProperty
  private Period managementPeriod = new Period("PT15S");

  /**
   * Delay before the first management run.
   */
  @JsonProperty
  private Period startupDelay = new Period("PT10S");

  /**
   * Timeout of a request proxied to the leader; whole seconds are used.
   */
  @JsonProperty
  private Period proxyTimeout = new Period("PT1M");

  /**
   * Delay before the defaults configured for clusters are applied at start; null applies them at
   * once.
   */
  @JsonProperty
  private Period updateDelay = null;

  @JsonProperty
  private Period metricsEmissionInterval = new Period("PT1M");

  @JsonProperty
  private boolean skipClusterHealthChecks = false;

  /**
   * Leaves out the stages that wait for a cluster's nodes to answer after a creation or hard
   * update.
   */
  @JsonProperty
  private boolean skipClusterReadyValidation = false;

  /**
   * Lists the manager's own host among the account's nodes.
   */
  @JsonProperty
  private boolean includeSelfAsAgent = false;

  @JsonProperty
  private boolean useInstancePublicIp = false;

  /**
   * Keeps the resources of a cluster whose creation failed instead of deleting them.
   */
  @JsonProperty
  private boolean retainFailedClusters = false;
}
