/*
 * Registers the shared cluster-start-failed notice for on-prem, with the OnPremHelpers mixin and
 * no overrides.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.SetClusterStartFailedNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremSetClusterStartFailedNotice
    extends SetClusterStartFailedNotice
    implements OnPremHelpers
{
  /**
   * Guice injects the on-prem toolbox, which goes unchanged to the base notice.
   */
  @Inject
  public OnPremSetClusterStartFailedNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
