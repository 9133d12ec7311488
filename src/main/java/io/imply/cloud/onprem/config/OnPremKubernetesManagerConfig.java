package io.imply.cloud.onprem.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Getter;

import org.joda.time.Period;

/**
 * Settings of the on-prem manager in Kubernetes mode, where each cluster is a Helm release. Bound
 * under the prefix "onprem.kubernetes".
 */
@Getter
public class OnPremKubernetesManagerConfig
{
  /**
   * The chart installed for each cluster: a path or reference the helm command accepts.
   */
  @JsonProperty
  private String helmChartLocation;

  /**
   * Time allowed for one run of the helm command.
   */
  @JsonProperty
  private Period helmTimeout = new Period("PT5M");

  /**
   * Name of the manager's Kubernetes service, which the agents in the pods call.
   */
  @JsonProperty
  private String managerServiceName;

  @JsonProperty
  private String ingressHost;

  @JsonProperty
  private String tlsSecretName;

  @JsonProperty
  private String imagePullSecretsName;

  @JsonProperty
  private String implyAgentRegistry;

  @JsonProperty
  private String implyAgentTag;

  /**
   * Node label whose value selects the instance type a pod is scheduled on.
   */
  @JsonProperty
  private String instanceTypeNodeSelectorLabel = "node.kubernetes.io/instance-type";

  /**
   * Taint key tolerated (NoExecute, any value) by the cluster's pods; none when null.
   */
  @JsonProperty
  private String nodeTolerationKey;

  @JsonProperty
  private Integer terminationGracePeriodOverride;

  @JsonProperty
  private boolean sysctlInitContainerEnabled = true;

  @JsonProperty
  private boolean enableJsonTemplateLayout = false;

  /**
   * Caches the manifests rendered from the chart per cluster version.
   */
  @JsonProperty
  private boolean useK8sManifestCache = false;

  @JsonProperty
  private long maxK8sManifestCacheSize = 100;
}
