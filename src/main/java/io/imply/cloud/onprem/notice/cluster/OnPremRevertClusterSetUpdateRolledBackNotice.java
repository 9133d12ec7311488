/*
 * Registers the shared revert-rolled-back notice for on-prem deployments, mixing in OnPremHelpers
 * and adding no overrides of its own.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.RevertClusterSetUpdateRolledBackNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremRevertClusterSetUpdateRolledBackNotice
    extends RevertClusterSetUpdateRolledBackNotice
    implements OnPremHelpers
{
  /**
   * Guice injects the on-prem toolbox, which goes unchanged to the base notice.
   */
  @Inject
  public OnPremRevertClusterSetUpdateRolledBackNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
