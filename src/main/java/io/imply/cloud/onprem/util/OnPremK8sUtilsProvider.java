/*
 * Holds one Kubernetes client, one KubernetesUtils built on that client and one HelmUtils, and
 * hands back these same shared instances from every lookup. The account, cluster or id passed in
 * is ignored, so every caller talks to the same Kubernetes connection. The map getters wrap each
 * instance as the only entry, under the key "default".
 */
package io.imply.cloud.onprem.util;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.fabric8.kubernetes.client.KubernetesClientBuilder;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;

import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;

/**
 * The generated builder goes through the private all-args constructor, so it can supply all three
 * fields directly without building a new client.
 */
@lombok.Builder(builderClassName = "Builder")
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class OnPremK8sUtilsProvider implements K8sUtilsProvider
{
  private static final String DEFAULT = "default";

  private KubernetesUtils kubernetesUtils;
  private HelmUtils helmUtils;
  private KubernetesClient kubernetesClient;

  @Inject
  public OnPremK8sUtilsProvider(OnPremKubernetesManagerConfig onPremKubernetesManagerConfig)
  {
    // The injected path builds HelmUtils from the on-prem config and leaves client creation to the
    // protected constructor.
    this(new HelmUtils(onPremKubernetesManagerConfig));
  }

  protected OnPremK8sUtilsProvider(
      HelmUtils helmUtils
  )
  {
    // The builder is given no settings, so the client's connection settings come from the fabric8
    // client's own defaults.
    this.kubernetesClient = new KubernetesClientBuilder()
        .build();
    // KubernetesUtils wraps the same client instance, so the client map and the utils map always
    // refer to one connection.
    this.kubernetesUtils = new KubernetesUtils(kubernetesClient);
    this.helmUtils = helmUtils;
  }

  @Override
  public KubernetesUtils getKubernetesUtils(Account account)
  {
    // All getters below return the shared field whatever argument they receive; none of them looks
    // at the argument.
    return kubernetesUtils;
  }

  @Override
  public KubernetesUtils getKubernetesUtilsFromAccount(String accountId)
  {
    return kubernetesUtils;
  }

  @Override
  public HelmUtils getHelmUtils(Account account)
  {
    return helmUtils;
  }

  @Override
  public HelmUtils getHelmUtilsFromAccount(String accountId)
  {
    return helmUtils;
  }

  @Override
  public KubernetesUtils getKubernetesUtils(Cluster cluster)
  {
    return kubernetesUtils;
  }

  @Override
  public KubernetesUtils getKubernetesUtilsFromCluster(String clusterId)
  {
    return kubernetesUtils;
  }

  @Override
  public HelmUtils getHelmUtils(Cluster cluster)
  {
    return helmUtils;
  }

  @Override
  public HelmUtils getHelmUtilsFromCluster(String clusterId)
  {
    return helmUtils;
  }

  @Override
  public KubernetesClient getKubernetesClient(Account account)
  {
    return kubernetesClient;
  }

  @Override
  public KubernetesClient getKubernetesClientFromAccount(String accountId)
  {
    return kubernetesClient;
  }

  @Override
  public KubernetesClient getKubernetesClient(Cluster cluster)
  {
    return kubernetesClient;
  }

  @Override
  public KubernetesClient getKubernetesClientFromCluster(String clusterId)
  {
    return kubernetesClient;
  }

  @Override
  public KubernetesClient getDefaultKubernetesClient()
  {
    return kubernetesClient;
  }

  @Override
  public Map<String, KubernetesClient> getKubernetesClientMap()
  {
    // Always exactly one entry, so callers that iterate over clients see only the single "default"
    // client.
    return ImmutableMap.of(DEFAULT, kubernetesClient);
  }

  @Override
  public Map<String, HelmUtils> getHelmUtilsMap()
  {
    return ImmutableMap.of(DEFAULT, helmUtils);
  }

  @Override
  public Map<String, KubernetesUtils> getKubernetesUtilsMap()
  {
    return ImmutableMap.of(DEFAULT, kubernetesUtils);
  }
}
