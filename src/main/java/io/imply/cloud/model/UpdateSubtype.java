package io.imply.cloud.model;

/**
 * Describes the subtype, i.e, details of the actual change required for an update
 */
public enum UpdateSubtype
{

  CLUSTER_SPEC,
  CLUSTER_NODE_LIST
}
