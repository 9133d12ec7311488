package io.imply.cloud.manager;

/**
 * Which manager node leads: only the leader runs the notices, and other nodes proxy leader-only
 * actions to it.
 */
public interface ManagerLeader
{
  boolean isLeader();

  /**
   * The leader's host and port, used as the URI authority of proxied requests.
   */
  String getCurrentLeader();
}
