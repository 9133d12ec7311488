/*
 * Registers the shared cluster-creation-failed notice for on-prem, with the OnPremHelpers mixin
 * and no overrides.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.SetClusterCreationFailedNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremSetClusterCreationFailedNotice
    extends SetClusterCreationFailedNotice
    implements OnPremHelpers
{
  /**
   * Guice injects the on-prem toolbox, which goes unchanged to the base notice.
   */
  @Inject
  public OnPremSetClusterCreationFailedNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
