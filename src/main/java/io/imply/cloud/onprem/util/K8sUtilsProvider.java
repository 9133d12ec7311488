package io.imply.cloud.onprem.util;

import io.fabric8.kubernetes.client.KubernetesClient;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;

import java.util.Map;

/**
 * Supplies per-account Kubernetes clients and Helm and Kubernetes helpers. The cluster-based
 * variants resolve the cluster's target account first, and the id-based variants take the account
 * or cluster by id instead of by model object.
 */
public interface K8sUtilsProvider
{
  /**
   * Retrieves the KubernetesUtils for the given account
   */
  KubernetesUtils getKubernetesUtils(Account account);

  /**
   * Retrieves the KubernetesUtils for the given account id
   */
  KubernetesUtils getKubernetesUtilsFromAccount(String accountId);

  /**
   * Retrieves the HelmUtils for the given account
   */
  HelmUtils getHelmUtils(Account account);

  /**
   * Retrieves the HelmUtils for the given account id
   */
  HelmUtils getHelmUtilsFromAccount(String accountId);

  /**
   * Retrieves KubernetesUtils for the target account from the given cluster
   */
  KubernetesUtils getKubernetesUtils(Cluster cluster);

  /**
   * Retrieves KubernetesUtils for the target account from the given cluster id
   */
  KubernetesUtils getKubernetesUtilsFromCluster(String clusterId);

  /**
   * Retrieves HelmUtils for the target account from the given cluster
   */
  HelmUtils getHelmUtils(Cluster cluster);

  /**
   * Retrieves HelmUtils for the target account from the given cluster id
   */
  HelmUtils getHelmUtilsFromCluster(String clusterId);

  /**
   * Retrieves the KubernetesClient for the target account for the given account
   */
  KubernetesClient getKubernetesClient(Account account);

  /**
   * Retrieves the KubernetesClient for the target account for the given account id
   */
  KubernetesClient getKubernetesClientFromAccount(String accountId);

  /**
   * Retrieves the KubernetesClient for the target account for the given cluster
   */
  KubernetesClient getKubernetesClient(Cluster cluster);

  /**
   * Retrieves the KubernetesClient for the target account for the given cluster id
   */
  KubernetesClient getKubernetesClientFromCluster(String clusterId);

  /**
   * Retrieve the default KubernetesClient
   * @return the default KubernetesClient
   */
  KubernetesClient getDefaultKubernetesClient();

  /**
   * Retrieve the map of KubernetesClients
   */
  Map<String, KubernetesClient> getKubernetesClientMap();

  /**
   * Retrieve the map of HelmUtils
   */
  Map<String, HelmUtils> getHelmUtilsMap();

  /**
   * Retrieve the map of KubernetesUtils
   */
  Map<String, KubernetesUtils> getKubernetesUtilsMap();
}
