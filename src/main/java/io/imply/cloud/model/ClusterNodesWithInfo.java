/*
 * Pairs a cluster's node assignment with its Info for JSON output, placing the ClusterNodes fields
 * at the top level next to an "info" property. build can replace info with a copy stripped of
 * internal fields, and a null info stays null.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

public class ClusterNodesWithInfo
{
  private final ClusterNodes clusterNodes;
  private final Info info;

  private ClusterNodesWithInfo(ClusterNodes clusterNodes, Info info)
  {
    this.clusterNodes = clusterNodes;
    this.info = info;
  }

  @JsonProperty("info")
  public Info getInfo()
  {
    return info;
  }

  @JsonUnwrapped
  public ClusterNodes getClusterNodes()
  {
    return clusterNodes;
  }

  public static ClusterNodesWithInfo build(ClusterNodes clusterNodes, final Info info, final boolean stripInternalFields)
  {
    return new ClusterNodesWithInfo(
        clusterNodes,
        info == null ? null : stripInternalFields ? info.cloner().stripInternalFields().build() : info
    );
  }
}
