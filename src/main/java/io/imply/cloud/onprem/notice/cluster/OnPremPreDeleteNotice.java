/*
 * Uses the inherited pre-delete handling unchanged. Unlike the other notices here, it is injected
 * with the general ManagerToolbox rather than the on-prem one.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.cluster.PreDeleteNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;

public class OnPremPreDeleteNotice extends PreDeleteNotice implements OnPremHelpers
{
  @Inject
  public OnPremPreDeleteNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
