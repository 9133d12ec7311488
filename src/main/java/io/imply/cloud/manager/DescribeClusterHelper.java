package io.imply.cloud.manager;

import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterNodes;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.ExtendedInfo;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notifications;
import io.imply.cloud.persistence.DeletedVisibility;

/**
 * Builds the answer of the describe-cluster reads: the cluster, with sensitive fields masked and
 * internal ones stripped, beside its info (state, notifications, hosts and load balancers, node
 * list, root certificate URL).
 */
public class DescribeClusterHelper
{
  /**
   * Recently deleted clusters are described too.
   *
   * @param showNotifications whether the cluster's notifications (and the status derived from
   *                          them) are included
   */
  public static ClusterWithExtendedInfo describeCluster(
      ManagerToolbox toolbox,
      String clusterId,
      boolean showNotifications
  )
  {
    final Cluster cluster = toolbox.getClusterDataManager().get(clusterId, DeletedVisibility.SHOW_RECENT);
    final Info info = toolbox.getEntityStateDataManager().get(cluster);
    final CloudResources cloudResources = toolbox.getClusterStackHelper().getClusterDetails(
        clusterId,
        false,
        false,
        false
    );
    final Notifications notifications = showNotifications
                                        ? toolbox.getNotificationDataManager().getAllWithEntityKey(cluster.key())
                                        : null;
    final ClusterNodes clusterNodes = toolbox.getClusterNodesDataManager().getOrNull(clusterId);

    // Served by /auth/v1/certificates/{clusterId} on this manager, which answers 404 for a cluster
    // without a root certificate.
    final String rootCertificateUrl =
        cluster.getSecurityConfiguration() != null && cluster.getSecurityConfiguration().getRootCertificate() != null
        ? String.format("/auth/v1/certificates/%s", clusterId)
        : null;

    return ClusterWithExtendedInfo.build(
        cluster.cloner().withSensitiveFieldsMasked().build(),
        ExtendedInfo.of(
            info,
            cloudResources,
            notifications,
            rootCertificateUrl,
            clusterNodes,
            cluster.isLogviewSupported(),
            toolbox.getApplicationConfig().isKubernetesMode()
        ),
        true
    );
  }
}
