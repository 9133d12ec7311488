/*
 * Binds the generic post-update notice to the on-prem toolbox and helpers. Its innerHandle
 * override only delegates to the inherited one.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PostUpdateNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremPostUpdateNotice extends PostUpdateNotice implements OnPremHelpers
{
  @Inject
  public OnPremPostUpdateNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    super.innerHandle();
  }
}
