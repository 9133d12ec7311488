package io.imply.cloud.configurator;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;
import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.tls.CertAndKeyHolder;
import io.imply.cloud.tls.TLSUtils;
import io.imply.cloud.util.Logger;

import java.util.List;

import lombok.Value;

import org.apache.commons.collections4.ListUtils;

/**
 * Per-node TLS server key and certificate, signed by the cluster's intermediate CA. One instance
 * is shared, so the Pivot settings in the config bundle and the node's Druid keystore carry the
 * same certificate, and the costly key generation runs once per node.
 */
@LazySingleton
public class CertificateCache
{
  private static final Logger log = new Logger(CertificateCache.class);

  private static final int MAX_ENTRIES = 10_000;
  private static final int KEY_LENGTH = 2048;
  private static final int CERTAINTY = 128;

  private final ClusterDataManager clusterDataManager;
  private final Cache<NodeKey, CertAndKeyHolder> cache = Caffeine.newBuilder().maximumSize(MAX_ENTRIES).build();

  @Inject
  public CertificateCache(ClusterDataManager clusterDataManager)
  {
    this.clusterDataManager = clusterDataManager;
  }

  /**
   * The certificate names the node's first private hostname and lists its private IP addresses and
   * hostnames as subject alternative names. Entries are keyed by cluster, instance, those names and
   * the signing intermediate certificate, so a node with new addresses, or a cluster whose
   * intermediate was replaced, gets a new certificate. Returns null when the cluster is unknown or
   * has no intermediate CA yet.
   */
  public CertAndKeyHolder getServerCertificateAndKeys(ConfigRequestBody configRequestBody)
  {
    final Cluster cluster = clusterDataManager.getOrNull(configRequestBody.getClusterId());
    if (cluster == null || cluster.getSecurityConfiguration() == null) {
      return null;
    }
    final SecurityConfiguration securityConfiguration = cluster.getSecurityConfiguration();
    if (securityConfiguration.getIntermediatePrivateKey() == null
        || securityConfiguration.getIntermediateCertificate() == null) {
      return null;
    }

    final NodeKey key = new NodeKey(
        configRequestBody.getClusterId(),
        configRequestBody.getInstanceId(),
        ListUtils.emptyIfNull(configRequestBody.getPrivateIpAddresses()),
        ListUtils.emptyIfNull(configRequestBody.getPrivateHostnames()),
        securityConfiguration.getIntermediateCertificate()
    );
    return cache.get(key, k -> generate(k, configRequestBody.getMyPrivateHostname(), securityConfiguration));
  }

  private CertAndKeyHolder generate(NodeKey key, String commonName, SecurityConfiguration securityConfiguration)
  {
    log.info(
        "Generating server certificate for cluster [%s] instance [%s] with addresses %s and hostnames %s",
        key.getClusterId(),
        key.getInstanceId(),
        key.getIpAddresses(),
        key.getHostnames()
    );
    try {
      return TLSUtils.generateServerKeysAndCert(
          Constants.BASE_SUBJECT_INFO.withCommonName(commonName),
          key.getIpAddresses(),
          key.getHostnames(),
          securityConfiguration.getIntermediatePrivateKey(),
          securityConfiguration.getIntermediateCertificate(),
          KEY_LENGTH,
          CERTAINTY
      );
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Lombok compares the byte[] field by content.
   */
  @Value
  private static class NodeKey
  {
    String clusterId;
    String instanceId;
    List<String> ipAddresses;
    List<String> hostnames;
    byte[] intermediateCertificate;
  }
}
