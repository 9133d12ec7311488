/*
 * Caches one Authentication per cluster id and turns it into a Result each time a caller asks.
 * getAuthentication consults ClusterAuthConfigurator only on a cache miss and stores what it
 * returns. clear removes the entry and logs the session out, so the next lookup for that cluster
 * builds a new one.
 */
package io.imply.cloud.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.google.inject.Inject;

import io.imply.cloud.configurator.authenticator.ClusterAuthConfigurator;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.util.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DruidAuthManager
{
  private static final Logger log = Logger.from(DruidAuthManager.class);
  private final ClusterAuthConfigurator clusterAuthConfigurator;
  protected final Map<String, Authentication> authCache;

  @Inject
  public DruidAuthManager(ClusterAuthConfigurator clusterAuthConfigurator)
  {
    this.authCache = new ConcurrentHashMap<>();
    this.clusterAuthConfigurator = clusterAuthConfigurator;
  }

  public Authentication.Result getAuthentication(Cluster cluster) throws JsonProcessingException
  {
    // A null cluster, or a configurator that yields no Authentication, gives a null result, and
    // callers must handle that.
    if (cluster == null) {
      return null;
    }

    String clusterId = cluster.getClusterId();

    Authentication auth = authCache.get(clusterId);
    if (auth == null) {
      auth = clusterAuthConfigurator.getAuthentication(cluster);
    }
    if (auth == null) {
      return null;
    }

    // Two threads that miss at once may each build an Authentication; putIfAbsent keeps the first
    // stored, but this call still authenticates with its own copy.
    authCache.putIfAbsent(clusterId, auth);
    return auth.authenticate();
  }

  public void clear(String clusterId)
  {
    Authentication auth = authCache.remove(clusterId);
    if (auth != null) {
      try {
        auth.logout();
      }
      catch (Exception e) {
        log.warn(e, "Failed to logout auth session for cluster [%s]", clusterId);
      }
    }
  }
}
