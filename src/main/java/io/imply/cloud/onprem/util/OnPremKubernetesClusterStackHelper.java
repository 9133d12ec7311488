/*
 * Resolves a cluster's query endpoints on Kubernetes for the inherited on-prem stack logic. It
 * finds the cluster's namespace and release through HelmUtils, lists that release's services and
 * ingresses, and builds a map that may hold an internal query load balancer IP and an external
 * ingress URL. The result is null when the lookup fails or neither endpoint is found.
 */
package io.imply.cloud.onprem.util;

import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.fabric8.kubernetes.api.model.LoadBalancerIngress;
import io.fabric8.kubernetes.api.model.Service;
import io.fabric8.kubernetes.api.model.networking.v1.Ingress;
import io.fabric8.kubernetes.client.KubernetesClientException;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.grove.GroveClient;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.InstanceHealthDataManager;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

/**
 * Lombok generates protected getters for the three fields below, so subclasses can reach the
 * provider and configs.
 */
@Getter(AccessLevel.PROTECTED)
public class OnPremKubernetesClusterStackHelper extends OnPremClusterStackHelper
{
  private static final Logger log = Logger.from(OnPremKubernetesClusterStackHelper.class);

  private final K8sUtilsProvider k8sUtilsProvider;
  private final ApplicationConfig applicationConfig;
  private final OnPremKubernetesManagerConfig onPremKubernetesManagerConfig;

  @Inject
  public OnPremKubernetesClusterStackHelper(
      AccountDataManager accountDataManager,
      ClusterDataManager clusterDataManager,
      InstanceHealthDataManager instanceHealthDataManager,
      GroveClient groveClient,
      ApplicationConfig applicationConfig,
      ClusterNodesHelper clusterNodesHelper,
      K8sUtilsProvider k8sUtilsProvider,
      OnPremKubernetesManagerConfig onPremKubernetesManagerConfig)
  {
    super(
        accountDataManager,
        clusterDataManager,
        instanceHealthDataManager,
        groveClient,
        applicationConfig,
        clusterNodesHelper);

    this.k8sUtilsProvider = k8sUtilsProvider;
    // The application config is kept here as well as passed to the parent, because the name
    // derivation below needs it.
    this.applicationConfig = applicationConfig;
    this.onPremKubernetesManagerConfig = onPremKubernetesManagerConfig;
  }

  @Override
  protected Map<String, String> getLoadBalancers(String clusterId)
  {
    KubernetesUtils kubernetesUtils = k8sUtilsProvider.getKubernetesUtilsFromCluster(clusterId);
    Cluster cluster = clusterDataManager.get(clusterId);
    // The namespace and release name are derived the same way the cluster operator derives them,
    // so the lookup finds the resources Helm installed.
    String namespace = k8sUtilsProvider.getHelmUtils(cluster).generateNamespaceForCluster(cluster, applicationConfig);
    String releaseName = k8sUtilsProvider
        .getHelmUtils(cluster)
        .generateReleaseNameForCluster(cluster, applicationConfig);

    List<Service> services;
    List<Ingress> ingresses;
    try {
      services = kubernetesUtils.getServicesForCluster(namespace, releaseName);
      ingresses = kubernetesUtils.getIngressesForCluster(namespace, releaseName);
    } catch (KubernetesClientException e) {
      log.info(e, "Could not determine services for cluster [%s]", clusterId);
      // A client error returns null, the same value as when no endpoint is found.
      return null;
    }

    ImmutableMap.Builder<String, String> mapBuilder = ImmutableMap.builder();
    // Takes the first non-null IP from the load balancer ingress of any service whose name ends in
    // "imply-query". Each level is null-checked because the load balancer status stays empty until
    // Kubernetes assigns an address.
    Optional<String> internalIp = services.stream()
              .filter(service -> service.getMetadata() != null
                                 && service.getMetadata().getName() != null
                                 && service.getMetadata().getName().endsWith("imply-query")
                                 && service.getStatus() != null
                                 && service.getStatus().getLoadBalancer() != null
                                 && service.getStatus().getLoadBalancer().getIngress() != null)
              .flatMap(s -> s.getStatus().getLoadBalancer().getIngress().stream())
              .filter(i -> i.getIp() != null)
              .map(LoadBalancerIngress::getIp)
              .findFirst();
    if (internalIp.isPresent()) {
      mapBuilder.put("queryInternal", internalIp.get());
    }

    if (!ingresses.isEmpty() && StringUtils.isNotBlank(onPremKubernetesManagerConfig.getIngressHost())) {
      mapBuilder.put(
              "queryExternal",
              String.format("https://%s/%s", onPremKubernetesManagerConfig.getIngressHost(), clusterId));
    }

    Map<String, String> toReturn = mapBuilder.build();
    // An empty map is turned into null, so callers see one signal for "no endpoints".
    if (toReturn.isEmpty()) {
      return null;
    } else {
      return toReturn;
    }
  }
}
