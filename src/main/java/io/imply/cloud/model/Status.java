package io.imply.cloud.model;

/**
 * This enum represent the HealthStatus of a registered service.
 */
public enum Status
{
  OK, WARNING, CRITICAL, WAITING_FOR_STATUS, OFFLINE, IMPLY_NOT_RUNNING, UNKNOWN,

  // Special status used in health check data model to set an object back to default.
  CLEAR_FIELD;
}
