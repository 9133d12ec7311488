package io.imply.cloud.configurator;

import com.google.common.base.Throwables;
import com.google.inject.Inject;

import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.exception.ObjectNotFoundException;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.tls.CertAndKeyHolder;
import io.imply.cloud.tls.TLSUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * TLS material and secrets that cluster nodes fetch from /auth/v1: the cluster's root CA as PEM,
 * the node's Druid server keystore and client truststore (JKS), and the data-volume encryption
 * key. Both stores are protected by the cluster's keyStorePassword, the password the generated
 * runtime.properties give for the keystore, its key and the truststore; the key entry's alias is
 * "druid", the properties' certAlias.
 */
@LazySingleton
public class AuthenticationManager
{
  private static final String ROOT_CERTIFICATE_ALIAS = "root";
  private static final String ALTERNATE_ROOT_CERTIFICATE_ALIAS_FORMAT = "alt%d";

  private final ClusterDataManager clusterDataManager;
  private final CertificateCache certificateCache;
  private final SecurityConfig securityConfig;

  @Inject
  public AuthenticationManager(
      ClusterDataManager clusterDataManager,
      CertificateCache certificateCache,
      SecurityConfig securityConfig
  )
  {
    this.clusterDataManager = clusterDataManager;
    this.certificateCache = certificateCache;
    this.securityConfig = securityConfig;
  }

  /**
   * Null when the cluster is unknown or has no root certificate.
   */
  public byte[] getPemEncodedRootCertificate(String clusterId) throws IOException
  {
    final Cluster cluster = clusterDataManager.getOrNull(clusterId);
    if (cluster == null
        || cluster.getSecurityConfiguration() == null
        || cluster.getSecurityConfiguration().getRootCertificate() == null) {
      return null;
    }
    return TLSUtils.writePemBytes(TLSUtils.PEM_CERTIFICATE_DESCRIPTION, cluster.getSecurityConfiguration().getRootCertificate());
  }

  /**
   * The node's key under alias "druid" with the chain: its certificate (from the shared
   * CertificateCache), the cluster's intermediate, then any parent intermediates.
   */
  public byte[] getServerKeyStore(ConfigRequestBody configRequestBody)
  {
    final SecurityConfiguration securityConfiguration = getSecurityConfiguration(configRequestBody.getClusterId());
    final CertAndKeyHolder certAndKeyHolder = certificateCache.getServerCertificateAndKeys(configRequestBody);
    if (certAndKeyHolder == null || securityConfiguration.getKeyStorePassword() == null) {
      throw new ObjectNotFoundException("No TLS configuration for cluster [%s]", configRequestBody.getClusterId());
    }

    final List<byte[]> intermediateCertificates = new ArrayList<>();
    intermediateCertificates.add(securityConfiguration.getIntermediateCertificate());
    if (securityConfiguration.getParentIntermediateCertificates() != null) {
      intermediateCertificates.addAll(securityConfiguration.getParentIntermediateCertificates());
    }

    try {
      return TLSUtils.generateServerKeystore(
          certAndKeyHolder.getCertificate(),
          certAndKeyHolder.getPrivateKey(),
          intermediateCertificates,
          securityConfiguration.getKeyStorePassword(),
          securityConfiguration.getKeyStorePassword()
      );
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Trusts the cluster's root certificate (alias "root") and the service's alternate roots
   * ("alt0", "alt1", ...), the same CAs the Pivot settings trust.
   */
  public byte[] getClientTrustStore(ConfigRequestBody configRequestBody)
  {
    final SecurityConfiguration securityConfiguration = getSecurityConfiguration(configRequestBody.getClusterId());
    if (securityConfiguration.getRootCertificate() == null || securityConfiguration.getKeyStorePassword() == null) {
      throw new ObjectNotFoundException("No TLS configuration for cluster [%s]", configRequestBody.getClusterId());
    }

    final Map<String, byte[]> certificates = new HashMap<>();
    certificates.put(ROOT_CERTIFICATE_ALIAS, securityConfiguration.getRootCertificate());
    if (securityConfig.getAlternateRootCertificates() != null) {
      for (int i = 0; i < securityConfig.getAlternateRootCertificates().size(); i++) {
        certificates.put(
            String.format(ALTERNATE_ROOT_CERTIFICATE_ALIAS_FORMAT, i),
            securityConfig.getAlternateRootCertificates().get(i)
        );
      }
    }

    try {
      return TLSUtils.generateClientTruststore(certificates, securityConfiguration.getKeyStorePassword());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public String getDataVolumeEncryptionKey(ConfigRequestBody configRequestBody)
  {
    return getSecurityConfiguration(configRequestBody.getClusterId()).getDataVolumeEncryptionKey();
  }

  private SecurityConfiguration getSecurityConfiguration(String clusterId)
  {
    final Cluster cluster = clusterDataManager.getOrNull(clusterId);
    if (cluster == null || cluster.getSecurityConfiguration() == null) {
      throw new ObjectNotFoundException("No security configuration for cluster [%s]", clusterId);
    }
    return cluster.getSecurityConfiguration();
  }
}
