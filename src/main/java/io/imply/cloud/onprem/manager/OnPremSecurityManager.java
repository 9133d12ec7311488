/*
 * At lifecycle start, compares each stored cluster's TLS, authentication and certificate settings
 * with the service's current settings. A cluster that differs gets a warning notification keyed
 * "accountId/clusterId". If its external state also reads UPDATING, it is moved to a state that
 * prompts the user. A cluster that matches has any earlier warning with the same message deleted,
 * so warnings clear once settings line up again.
 */
package io.imply.cloud.onprem.manager;

import com.google.common.annotations.VisibleForTesting;
import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycleLast;
import io.imply.cloud.lifecycle.LifecycleStart;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.State;

import java.util.List;

import org.apache.commons.lang3.BooleanUtils;

/**
 * Handles notifying service that a cluster is marked as modified due to changed security settings.
 */
@ManageLifecycleLast
public class OnPremSecurityManager
{
  /**
   * The exact text doubles as the marker used to find and delete these warnings, so changing it
   * leaves warnings already stored undeleted.
   */
  @VisibleForTesting
  static final String SECURITY_CHANGED_NOTIFICATION_MESSAGE =
      "Security settings have changed. Restart cluster to update.";

  private final ManagerToolbox toolbox;

  @Inject
  public OnPremSecurityManager(ManagerToolbox toolbox)
  {
    this.toolbox = toolbox;
  }


  @LifecycleStart
  public void start()
  {
    // Runs once per start over every stored cluster; an empty list does nothing.
    List<Cluster> clusters = toolbox.getClusterDataManager().getAll();
    for (Cluster cluster : clusters) {
      // Entity key for notifications, e.g. account "a1" and cluster "c9" give "a1/c9".
      String key = String.format("%s/%s", cluster.getAccountId(), cluster.getClusterId());
      if (isModified(cluster)) {
        // a cluster still shown as UPDATING is moved to a state that prompts the user
        Info info = toolbox.getEntityStateDataManager().get(cluster);
        if (State.UPDATING.equals(info.getState().getExternalState(State.CLUSTER_UPDATED))) {
          toolbox.getEntityStateDataManager()
                 .insert(cluster, Info.builder().withState(State.CLUSTER_UPDATE_FAILED_PROMPT_USER).build());
        }
        // Inserted each time start runs while the cluster still differs.
        toolbox.getNotificationDataManager()
               .insert(Notification.of(SECURITY_CHANGED_NOTIFICATION_MESSAGE, null, Notification.Level.WARNING, key));
      } else {
        // Only notifications whose message equals the constant are deleted, so other notifications
        // under the same key remain.
        toolbox.getNotificationDataManager().getAllWithEntityKey(key).getNotificationList().stream()
               .filter(x -> SECURITY_CHANGED_NOTIFICATION_MESSAGE.equals(x.getMessage()))
               .forEach(toolbox.getNotificationDataManager()::delete);
      }
    }
  }

  /**
   * @return true if the current service settings differs from cluster settings, false otherwise
   */
  private boolean isModified(Cluster cluster)
  {
    // A null flag counts as false, so a cluster with TLS unset differs from a service that uses
    // TLS.
    boolean useTls = BooleanUtils.isTrue(cluster.isUseTls());
    boolean useAuthentication = BooleanUtils.isTrue(cluster.isUseAuthentication());
    return toolbox.getApplicationConfig().useTls() != useTls
           || toolbox.getApplicationConfig().useAuthentication() != useAuthentication
           || !toolbox.getSecurityConfig().hasSameCertificates(cluster.getSecurityConfiguration());
  }
}
