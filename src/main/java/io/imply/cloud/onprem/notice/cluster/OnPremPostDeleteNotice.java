/*
 * Binds the generic post-delete notice to the on-prem toolbox and helpers, and leaves all
 * inherited handling unchanged.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.PostDeleteNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremPostDeleteNotice extends PostDeleteNotice implements OnPremHelpers
{
  @Inject
  public OnPremPostDeleteNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
