package io.imply.cloud.model;

/**
 * Describes the operation required for an update
 */
public enum UpdateType
{

  HARD,
  ROLLING,
  BLUE_GREEN,
  CANARY,
  UNSUPPORTED,
  NO_CHANGE,
  /**
   * UpdateState.removeClearedFields treats NOT_SET as a clear marker and turns it into null.
   */
  NOT_SET,
  AUTO

}
