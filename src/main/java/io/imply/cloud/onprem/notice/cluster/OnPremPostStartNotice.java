/*
 * Records which node layout version is deployed for an on-prem cluster, then runs the inherited
 * post-start handling.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PostStartNotice;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.Info;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremPostStartNotice extends PostStartNotice implements OnPremHelpers
{
  @Inject
  public OnPremPostStartNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    // If no layout is stored, the deployed version is written as null instead of failing. The
    // record is written before super.innerHandle runs.
    ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getOrNull(info.getEntityId());
    entityStateDataManager.insert(
            info,
            Info.builder()
                .withDeployedClusterNodesVersion(clusterNodes == null ? null : clusterNodes.getVersion())
                .build()
    );
    super.innerHandle();
  }
}
