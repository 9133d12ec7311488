/*
 * Reports each instance-health record that the data manager returns as failed, with its account
 * and cluster ids, and then sets the record's failure count to zero. The reset comes after the try
 * block, so it happens even when the lookup or the logging throws. Only failureCount is changed;
 * the record is rebuilt from the existing one, so the consecutive counts keep their values.
 */
package io.imply.cloud.manager.notice.operations;

import com.google.inject.Singleton;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.InstanceHealth;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.List;

import javax.inject.Inject;

@Singleton
public class HandleFailingInstancesNotice extends OperationsNotice
{
  private static final Logger log = new Logger(HandleFailingInstancesNotice.class);

  @Inject
  public HandleFailingInstancesNotice(ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    List<InstanceHealth> failedInstances = toolbox.getInstanceHealthDataManager().getAllFailedInstances();
    // A null result means there is nothing to report.
    if (failedInstances == null) {
      return;
    }

    for (InstanceHealth instanceHealth : failedInstances) {
      try {
        Cluster cluster = toolbox.getClusterDataManager().get(instanceHealth.getClusterId());
        Account account = toolbox.getAccountDataManager().get(cluster.getAccountId());
        Info info = toolbox.getEntityStateDataManager().get(cluster);
        // The mock flag of the owning cluster is put in the system context before logging.
        ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());
        log.warn("ACC [%s (%s)] CLU [%s] INS [%s] IP [%s] has failed [%s] health checks: %s", account.getAccountId(), account.getName(), cluster.getClusterId(), instanceHealth.getInstanceId(), instanceHealth.getHost(), instanceHealth.getConsecutiveFailureCount(), instanceHealth.getLastMessage());
      }
      catch (Exception e) {
        // The lookup can fail, for example on a missing cluster or account. The error is logged
        // and the reset below still runs.
        log.error(e, "Exception while handling [%s] for failing health check", instanceHealth);
      }

      // Writing the record back with failureCount 0 means later failures start counting from zero.
      toolbox.getInstanceHealthDataManager().insert(InstanceHealth.builder().withInstanceHealth(instanceHealth).withFailureCount(0).build());
    }
  }

  @Override
  protected State getTimeoutState()
  {
    // This notice has no timeout state, so calling this method throws.
    throw new ISE("getTimeoutState() should not be getting called for HandleFailingInstancesNotice");
  }
}
