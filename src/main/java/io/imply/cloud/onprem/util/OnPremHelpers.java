/*
 * Default methods narrow general model objects to their on-prem subtypes for the helper classes
 * that implement this interface. A null account, cluster or info passes through as null, a
 * matching object is cast, and any other type throws ISE naming the actual class.
 */
package io.imply.cloud.onprem.util;

import io.imply.cloud.Toolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.onprem.model.OnPremAccount;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.model.OnPremInfo;
import io.imply.cloud.util.ISE;

public interface OnPremHelpers
{
  default OnPremAccount onprem(Account account)
  {
    if (account == null) {
      return null;
    }

    if (account instanceof OnPremAccount) {
      return (OnPremAccount) account;
    } else {
      throw new ISE("Expecting object type [OnPremAccount] but found [%s]", account.getClass().getName());
    }
  }

  default OnPremCluster onprem(Cluster cluster)
  {
    if (cluster == null) {
      return null;
    }

    if (cluster instanceof OnPremCluster) {
      return (OnPremCluster) cluster;
    } else {
      throw new ISE("Expecting object type [OnPremCluster] but found [%s]", cluster.getClass().getName());
    }
  }

  default OnPremInfo onprem(Info info)
  {
    if (info == null) {
      return null;
    }

    if (info instanceof OnPremInfo) {
      return (OnPremInfo) info;
    } else {
      throw new ISE("Expecting object type [OnPremInfo] but found [%s]", info.getClass().getName());
    }
  }

  /**
   * Unlike the other overloads there is no null check, so a null toolbox fails at getClass with
   * NullPointerException instead of ISE.
   */
  default OnPremManagerToolbox onprem(Toolbox toolbox)
  {
    if (toolbox instanceof OnPremManagerToolbox) {
      return (OnPremManagerToolbox) toolbox;
    }
    throw new ISE("Expecting object type [OnPremManagerToolbox] but found [%s]", toolbox.getClass().getName());
  }
}
