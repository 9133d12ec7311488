/*
 * Marks the cluster as failed by recording the exception state only. The override replaces the
 * inherited handling, and no stack teardown happens here.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.cluster.DeleteClusterStackAndSetFailureNotice;
import io.imply.cloud.model.Info;
import io.imply.cloud.onprem.util.OnPremHelpers;

public class OnPremDeleteClusterStackAndSetFailureNotice extends DeleteClusterStackAndSetFailureNotice implements OnPremHelpers
{

  @Inject
  public OnPremDeleteClusterStackAndSetFailureNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    entityStateDataManager.insert(
        info,
        Info.builder()
            .withState(getExceptionState())
            .build()
    );
  }
}
