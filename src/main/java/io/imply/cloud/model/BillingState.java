/*
 * States a billing entry can record for cluster starts, stops, updates and their outcomes.
 */
package io.imply.cloud.model;

public enum BillingState
{
  CLUSTER_START_REQUESTED,
  CLUSTER_STARTED,
  CLUSTER_STOP_REQUESTED,
  CLUSTER_STOPPED,
  CLUSTER_UPDATE_REQUESTED,
  CLUSTER_UPDATED,
  OPERATION_ROLLED_BACK,
  OPERATION_FAILED,
  UNKNOWN;
}
