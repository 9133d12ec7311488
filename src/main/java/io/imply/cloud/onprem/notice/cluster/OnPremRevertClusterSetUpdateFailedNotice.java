/*
 * Binds the generic RevertClusterSetUpdateFailedNotice to the on-prem toolbox and helpers without
 * changing any inherited behaviour.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateFailedNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremRevertClusterSetUpdateFailedNotice extends RevertClusterSetUpdateFailedNotice implements OnPremHelpers
{
  @Inject
  public OnPremRevertClusterSetUpdateFailedNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
