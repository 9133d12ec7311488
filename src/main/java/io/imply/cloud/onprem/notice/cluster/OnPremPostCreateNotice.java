/*
 * Binds the generic post-create notice to the on-prem toolbox and helpers. Its innerHandle
 * override adds no behaviour beyond the inherited one.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PostCreateNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremPostCreateNotice extends PostCreateNotice implements OnPremHelpers
{
  @Inject
  public OnPremPostCreateNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  protected void innerHandle()
  {
    super.innerHandle();
  }
}
