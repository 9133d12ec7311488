/*
 * Before the on-prem post-update steps run, tries to delete the PersistentVolumeClaims that the
 * Kubernetes utilities report as unused for the cluster's Helm release. The release name and
 * namespace come from the Helm utilities, using the cluster and the application config. Any
 * exception from the deletion is logged as a warning, and the parent's innerHandle still runs.
 */
package io.imply.cloud.onprem.notice.cluster;

import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.onprem.util.OnPremManagerToolbox;
import io.imply.cloud.util.Logger;

public class OnPremKubernetesPostUpdateNotice extends OnPremPostUpdateNotice implements OnPremHelpers
{
    private static final Logger log = Logger.from(OnPremKubernetesPostUpdateNotice.class);
    protected final K8sUtilsProvider k8sUtilsProvider;

    @Inject
    public OnPremKubernetesPostUpdateNotice(final OnPremManagerToolbox toolbox, K8sUtilsProvider k8sUtilsProvider)
    {
        super(toolbox);
        this.k8sUtilsProvider = k8sUtilsProvider;
    }

    @Override
    protected void innerHandle()
    {
        final Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId());
        ApplicationConfig applicationConfig = toolbox.getApplicationConfig();
        // The name and namespace are derived outside the try, so an exception here propagates and
        // the parent step is not reached.
        final String releaseName = k8sUtilsProvider.getHelmUtils(cluster).generateReleaseNameForCluster(cluster, applicationConfig);
        final String namespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
        // The cleanup is best effort; a failure only produces a warning.
        try {
            log.info("Attempting to delete unused PVCs for cluster [%s]", cluster.getClusterId());
            k8sUtilsProvider.getKubernetesUtils(cluster).deleteUnusedPVCsForRelease(namespace, releaseName);
        }
        catch (Exception e) {
            log.warn("Failed to delete unused PVCs for cluster [%s], message: '%s'", cluster.getClusterId(), e.getMessage());
        }
        // Runs after the cleanup whether or not it succeeded.
        super.innerHandle();
    }
}
