/*
 * Network stack support for on-prem: no stack is looked up. Detail calls return a CloudResources
 * with every constructor argument null, and stack parameter lookup throws
 * UnsupportedOperationException.
 */
package io.imply.cloud.onprem.util;

import io.imply.cloud.manager.NetworkStackHelper;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.CloudResources;

import java.util.Map;

public class OnPremNetworkStackHelper implements NetworkStackHelper
{
  /**
   * Delegates with a 120-second refresh period, which the four-argument form ignores.
   */
  public CloudResources getNetworkStackDetails(String accountId, boolean throwExceptions, boolean forceRefresh)
  {
    return getNetworkStackDetails(accountId, throwExceptions, forceRefresh, 120);
  }

  public CloudResources getNetworkStackDetails(
      String accountId,
      boolean throwExceptions,
      boolean forceRefresh,
      int refreshPeriodInSeconds
  )
  {
    // A new all-null object on each call, whatever the account id or flags.
    return new CloudResources(null, null, null, null, null, null, null, null, null, null, null);
  }

  public Map<String, String> getStackParameters(String stackName, String requestId, Account account)
  {
    throw new UnsupportedOperationException();
  }
}
