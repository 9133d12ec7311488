/*
 * Uses the on-prem toolbox for staged-operation execution; all handling is inherited from
 * ExecuteStagedOperationNotice.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.manager.notice.cluster.ExecuteStagedOperationNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;

public class OnPremExecuteStagedOperationNotice extends ExecuteStagedOperationNotice implements OnPremHelpers
{
  @Inject
  public OnPremExecuteStagedOperationNotice(OnPremManagerToolbox toolbox)
  {
    super(toolbox);
  }
}
