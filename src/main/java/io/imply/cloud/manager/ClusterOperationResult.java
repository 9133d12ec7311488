package io.imply.cloud.manager;

import io.imply.cloud.util.ToStringBuilder;

/**
 * Outcome of a cluster operation or of a status check on one: its status and a message saying
 * why.
 */
public class ClusterOperationResult
{
  public enum Status
  {
    PENDING,
    COMPLETE,
    FAILED
  }

  private final Status status;
  private final String message;

  public ClusterOperationResult(Status status, String message)
  {
    this.status = status;
    this.message = message;
  }

  public Status getStatus()
  {
    return status;
  }

  public String getMessage()
  {
    return message;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("status", status)
        .append("message", message)
        .toString();
  }
}
