/*
 * Binds the generic post-stop notice to the on-prem toolbox and helpers. Its innerHandle override
 * only delegates to the inherited one.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PostStopNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremPostStopNotice extends PostStopNotice implements OnPremHelpers
{
  @Inject
  public OnPremPostStopNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    super.innerHandle();
  }
}
