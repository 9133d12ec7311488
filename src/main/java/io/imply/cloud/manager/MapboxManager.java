/*
 * Ensures a cluster has a usable Mapbox token, creating and persisting a new one when the stored
 * token is missing or fails validation. The cluster is always reloaded from storage, and its
 * account is fetched only when a token has to be created.
 */
package io.imply.cloud.manager;

import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.MapboxClient;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

@LazySingleton
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class MapboxManager
{
    private static final Logger log = Logger.from(MapboxManager.class);

    private final MapboxClient mapboxClient;
    private final ClusterDataManager clusterDataManager;
    private final EntityStateDataManager entityStateDataManager;
    private final AccountDataManager accountDataManager;

    public boolean maybeUpdateMapboxToken(final String clusterId, final boolean updateVersion)
    {
        // The placeholder cluster only carries the id, since the other overload reloads the full
        // record by that id.
        return maybeUpdateMapboxToken(Cluster.builder().withClusterId(clusterId).build(), updateVersion);
    }

    public boolean maybeUpdateMapboxToken(final Cluster toUpdate, final boolean updateVersion)
    {
        final Cluster cluster = clusterDataManager.get(toUpdate.getClusterId());
        // if false then mapbox is not configured
        if (mapboxClient.isConfigured()) {
            // A null token and one the client reports as invalid are handled the same way.
            if (cluster.getMapbox() == null || !mapboxClient.isValid(cluster.getMapbox())) {
                log.info("Updating mapbox token for cluster [%s]", cluster.getClusterId());
                final Account account = accountDataManager.get(cluster.getAccountId());
                mapboxClient.createToken(account, cluster)
                            .ifPresent(mapbox -> {
                                // The cluster is saved as SYSTEM with its current entity state,
                                // and updateVersion is forwarded to two flags of updateWithInfo.
                                clusterDataManager.updateWithInfo(
                                    cluster.cloner().withMapbox(mapbox).build(),
                                    entityStateDataManager.get(cluster),
                                    "SYSTEM",
                                    true,
                                    true,
                                    updateVersion,
                                    updateVersion,
                                    true
                                );
                            });
                // The result is true whenever an update was attempted, even if createToken
                // returned empty and nothing was saved; false means no client is configured or the
                // token was valid.
                return true;
            }
        }
        return false;
    }

    public void deleteToken(final Cluster cluster)
    {
        // Passes the cluster's stored token straight to the client; nothing is reloaded or changed
        // in cluster storage here.
        mapboxClient.deleteToken(cluster.getMapbox());
    }
}
