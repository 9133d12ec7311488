/*
 * Base for stages that send requests to a cluster's master hosts. Subclasses supply a serialized
 * host set, and findMasterHosts chooses between that set and a live lookup.
 */
package io.imply.cloud.manager.stage;

import com.google.common.collect.ImmutableSet;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;

import java.util.Set;

public abstract class MasterHostsStage extends BaseStage
{

  public MasterHostsStage(ManagerToolbox toolbox, String clusterId)
  {
    super(toolbox, clusterId);
  }

  public MasterHostsStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    super(toolbox, clusterId, nodeType);
  }

  /**
   * Get configured master hosts
   *
   * @return master hosts configured
   */
  public abstract Set<String> getMasterHosts();

  protected Set<String> findMasterHosts()
  {
    if (toolbox.getApplicationConfig().isGroveBased()) {
      // Grove-based configs ignore the stored set and use the cluster's current sorted master
      // hosts; ImmutableSet keeps the list's order.
      return ImmutableSet.copyOf(toolbox.getClusterNodesHelper().getSortedMasterHosts(getClusterId()));
    }
    return getMasterHosts();
  }
}
