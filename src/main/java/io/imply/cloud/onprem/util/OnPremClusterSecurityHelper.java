/*
 * Brings a stored on-prem cluster's TLS flag, authentication flag and certificate settings in line
 * with the application-wide configuration, persisting a modified copy only when at least one of
 * them differs. Each change is reported as a short message through the caller's consumer before
 * the write. The caller gets back either the same cluster instance, when nothing changed or
 * development mode is on, or the cluster read back from the update.
 */
package io.imply.cloud.onprem.util;

import com.google.inject.Inject;

import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.persistence.ClusterDataManager;

import java.util.function.Consumer;

import org.apache.commons.lang3.BooleanUtils;

public class OnPremClusterSecurityHelper implements OnPremHelpers
{
  private final ClusterDataManager clusterDataManager;
  private final ApplicationConfig applicationConfig;
  private final SecurityConfig securityConfig;

  @Inject
  public OnPremClusterSecurityHelper(
      ClusterDataManager clusterDataManager,
      ApplicationConfig applicationConfig,
      SecurityConfig securityConfig
  )
  {
    this.clusterDataManager = clusterDataManager;
    this.applicationConfig = applicationConfig;
    this.securityConfig = securityConfig;
  }

  /**
   * Makes sure the cluster gets updated when the security configuration, such as TLS and authentication, differs
   * from the application configuration.
   */
  public OnPremCluster maybeUpdateSecurity(OnPremCluster cluster, Consumer<String> addInfoNotification)
  {
    if (applicationConfig.isDevelopmentMode()) {
      // Security settings are not synchronized in development mode.
      return cluster;
    }

    // Changes accumulate on this builder, but it is only built and written when the updated flag
    // below has been set.
    final OnPremCluster.Builder updatedCluster = cluster.cloner();
    boolean updated = false;

    // isTrue maps a null flag to false, so a cluster with an unset flag is treated as disabled and
    // gets enabled when the configuration asks for it.
    final boolean useTls = BooleanUtils.isTrue(cluster.isUseTls());
    final boolean useAuthentication = BooleanUtils.isTrue(cluster.isUseAuthentication());

    // For each flag the disable and enable checks are mutually exclusive, so a cluster gets at
    // most one message per flag, with disabling messages emitted before enabling ones.
    if (!applicationConfig.useTls() && useTls) {
      addInfoNotification.accept("Disabling cluster TLS");
      updatedCluster.withUseTls(false);
      updated = true;
    }

    if (!applicationConfig.useAuthentication() && useAuthentication) {
      addInfoNotification.accept("Disabling cluster authentication");
      updatedCluster.withUseAuthentication(false);
      updated = true;
    }

    if (applicationConfig.useAuthentication() && !useAuthentication) {
      addInfoNotification.accept("Enabling cluster authentication");
      updatedCluster.withUseAuthentication(true);
      updated = true;
    }

    if (applicationConfig.useTls() && !useTls) {
      addInfoNotification.accept("Enabling cluster TLS");
      updatedCluster.withUseTls(true);
      updated = true;
    }

    // When the certificates differ, the copied security configuration keeps its other fields but
    // has its root and intermediate certificate and key fields set to null.
    if (!securityConfig.hasSameCertificates(cluster.getSecurityConfiguration())) {
      addInfoNotification.accept("Updating cluster TLS");
      updatedCluster.withSecurityConfiguration(
          cluster.getSecurityConfiguration()
                 .cloner()
                 .withRootCertificate(null)
                 .withIntermediateCertificate(null)
                 .withIntermediatePrivateKey(null)
                 .withIntermediatePublicKey(null)
                 .build()
      );
      updated = true;
    }

    if (updated) {
      // The write is tagged with SYSTEM_SECURITY and entity info keyed to this cluster; onprem
      // throws ISE if the stored result is not an OnPremCluster.
      return onprem(clusterDataManager.updateWithInfo(
          updatedCluster.build(),
          cluster.getInfoBuilder()
                 .withKey(cluster.key())
                 .withEntityId(cluster.getClusterId())
                 .withEntityType(EntityType.CLUSTER)
                 .withThreadLocalContext()
                 .build(),
          "SYSTEM_SECURITY",
          true,
          false,
          true,
          true,
          false
      ).getCluster());
    } else {
      // No write happens here, and the caller receives the very instance it passed in.
      return cluster;
    }
  }
}
