/*
 * Registers the shared rolled-back-or-revert-rolling-update notice for on-prem, adding
 * OnPremHelpers and no overridden behavior.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.SetClusterRolledBackOrRevertRollingUpdateNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremSetClusterRolledBackOrRevertRollingUpdateNotice
    extends SetClusterRolledBackOrRevertRollingUpdateNotice
    implements OnPremHelpers
{
  /**
   * Guice injects the on-prem toolbox, which goes unchanged to the base notice.
   */
  @Inject
  public OnPremSetClusterRolledBackOrRevertRollingUpdateNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
