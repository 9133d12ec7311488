/*
 * Lists CloudFormation stack statuses, each tagged by a private Type as an in-progress transition,
 * a final result or other. isTransitionState is the only way that tag is read outside the enum.
 */
package io.imply.cloud.model;

public enum CloudFormationStatus
{
  CREATE_IN_PROGRESS(Type.TRANSITION),
  ROLLBACK_IN_PROGRESS(Type.TRANSITION),
  DELETE_IN_PROGRESS(Type.TRANSITION),
  UPDATE_IN_PROGRESS(Type.TRANSITION),
  UPDATE_COMPLETE_CLEANUP_IN_PROGRESS(Type.TRANSITION),
  UPDATE_ROLLBACK_IN_PROGRESS(Type.TRANSITION),
  UPDATE_ROLLBACK_COMPLETE_CLEANUP_IN_PROGRESS(Type.TRANSITION),

  CREATE_FAILED(Type.FINAL),
  CREATE_COMPLETE(Type.FINAL),
  ROLLBACK_FAILED(Type.FINAL),
  ROLLBACK_COMPLETE(Type.FINAL),
  DELETE_FAILED(Type.FINAL),
  DELETE_COMPLETE(Type.FINAL),
  UPDATE_COMPLETE(Type.FINAL),
  UPDATE_ROLLBACK_FAILED(Type.FINAL),
  UPDATE_ROLLBACK_COMPLETE(Type.FINAL),
  UPDATE_FAILED(Type.FINAL),

  REVIEW_IN_PROGRESS(Type.OTHER),
  // If this is the CloudFormationStatus in the CloudResources record, we clear the field.
  CLEAR_FIELD(Type.OTHER),
  UNKNOWN(Type.OTHER);

  private enum Type
  {
    TRANSITION,
    FINAL,
    OTHER
  }

  private final Type type;

  CloudFormationStatus(final Type type)
  {
    this.type = type;
  }

  /**
   * True only for the seven TRANSITION statuses; the FINAL ones, REVIEW_IN_PROGRESS, CLEAR_FIELD
   * and UNKNOWN all give false.
   */
  public boolean isTransitionState()
  {
    return Type.TRANSITION.equals(type);
  }
}
