/*
 * Binds the generic RevertClusterRequestClusterStackRollbackNotice to the on-prem toolbox and
 * helpers, leaving all inherited behaviour as it is.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.RevertClusterRequestClusterStackRollbackNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremRevertClusterRequestClusterStackRollbackNotice extends RevertClusterRequestClusterStackRollbackNotice
        implements OnPremHelpers
{
  @Inject
  public OnPremRevertClusterRequestClusterStackRollbackNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
