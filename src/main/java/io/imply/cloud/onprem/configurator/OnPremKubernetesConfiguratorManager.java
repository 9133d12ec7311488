/*
 * Builds the Helm values YAML for deploying a Druid cluster on Kubernetes, and adjusts the Druid
 * properties, JVM flags, log4j file and Pivot settings that the parent configurator produces.
 * generateClusterHelmValueOverrides deep-copies a base values tree, fills in the ingress, TLS,
 * ZooKeeper, master affinity and extra data tier sections, then walks each node type to set
 * replicas, node selectors, tolerations, env vars, volumes and per-service commands and resources.
 * With the immutable-containers flag on, each node's rendered config files are embedded in the
 * values, secret properties move into a secrets map, and a MurmurHash3 digest becomes a config
 * hash annotation.
 */
package io.imply.cloud.onprem.configurator;

import com.fasterxml.jackson.core.JsonPointer;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.FeatureFlags;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.configurator.CertificateCache;
import io.imply.cloud.configurator.authenticator.ClusterAuthConfigurator;
import io.imply.cloud.guice.annotations.Yaml;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.DruidInstanceTypeConfigItem;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.Pivot;
import io.imply.cloud.model.ServiceTier;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.onprem.config.OnPremKubernetesManagerConfig;
import io.imply.cloud.onprem.config.OnPremManagerConfig;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.onprem.util.OnPremKubernetesConfigRequestBodyHelper;
import io.imply.cloud.onprem.util.QuantityUtils;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.util.ClusterNodesHelper;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.PropertiesHelper;
import io.imply.cloud.util.RefreshableConstantsUpdater;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;

import javax.ws.rs.core.StreamingOutput;

import org.apache.commons.codec.digest.MurmurHash3;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Several protected methods are empty hooks here (validateTypeSpecificConfigs,
 * generateHelmOverridesForPeonTemplates, isRuntimePropExcludedFromHash, addAdditionalHashValues),
 * so the base class renders no peon templates, validates nothing and hashes every runtime
 * property.
 */
public class OnPremKubernetesConfiguratorManager extends OnPremConfiguratorManager
{
  private static final Logger log = Logger.from(OnPremKubernetesConfiguratorManager.class);

  /**
   * Classpath resource parsed once in the constructor into baseClusterConfig; each values
   * generation deep-copies it, so the shared tree keeps its original content between calls.
   */
  private static final String CLUSTER_VALUES_YAML = "kubernetes-mode-values.yaml";
  /**
   * Takes the ingress host and then the cluster id; host h and cluster c1 give https with host h
   * and path /p/c1, the route the proxied Pivot is reached through.
   */
  private static final String LINKHOSTNAME_PROXIED_PIVOT_FORMAT = "https://%s/p/%s";
  /**
   * Template for one extra data tier; generateHelmOverridesForAdditionalDataNodes appends a deep
   * copy of it for every tier numbered above 3.
   */
  private static final String DATA_TIER_VALUES_YAML = "data-tier-base-values.yaml";

  /**
   * Node types whose sections sit at the root of the base values under their camel-cased name; any
   * type not in this list is an extra data tier and is looked up by position in
   * additionalDataTiers instead.
   */
  private static final List<ImplyNodeType> ALL_NODE_TYPES = ImmutableList.<ImplyNodeType>builder()
      .addAll(ImplyNodeType.USER_SELECTABLE_NODE_TYPES)
      .add(ImplyNodeType.PEON).build();

  /**
   * Read-only template: only deep copies of it are modified.
   */
  private final JsonNode baseClusterConfig;
  /**
   * Read-only template for tiers above 3, copied per tier.
   */
  private final JsonNode dataTierValuesConfig;

  protected final OnPremKubernetesManagerConfig onPremKubernetesManagerConfig;
  private final OnPremKubernetesConfigRequestBodyHelper onPremKubernetesConfigRequestBodyHelper;
  protected final K8sUtilsProvider k8sUtilsProvider;

  @Inject
  public OnPremKubernetesConfiguratorManager(
      ObjectMapper objectMapper,
      @Yaml ObjectMapper yamlMapper,
      RefreshableConstantsUpdater refreshableConstantsUpdater,
      RefreshableConstantsConfig refreshableConstantsConfig,
      AccountDataManager accountDataManager,
      ClusterDataManager clusterDataManager,
      EntityStateDataManager entityStateDataManager,
      ConfigServerConfig config,
      CertificateCache certificateCache,
      SecurityConfig securityConfig,
      ApplicationConfig applicationConfig,
      ClusterAuthConfigurator clusterAuthConfigurator,
      OnPremManagerConfig managerConfig,
      ClusterNodesHelper clusterNodesHelper,
      OnPremKubernetesManagerConfig onPremKubernetesManagerConfig,
      OnPremKubernetesConfigRequestBodyHelper onPremKubernetesConfigRequestBodyHelper,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper,
      K8sUtilsProvider k8sUtilsProvider
  ) throws IOException
  {
    super(
        objectMapper,
        yamlMapper,
        refreshableConstantsUpdater,
        refreshableConstantsConfig,
        accountDataManager,
        clusterDataManager,
        entityStateDataManager,
        config,
        certificateCache,
        securityConfig,
        applicationConfig,
        clusterAuthConfigurator,
        managerConfig,
        clusterNodesHelper,
        refreshableConstants,
        instanceTypeHelper
    );

    this.onPremKubernetesManagerConfig = onPremKubernetesManagerConfig;
    this.onPremKubernetesConfigRequestBodyHelper = onPremKubernetesConfigRequestBodyHelper;
    this.k8sUtilsProvider = k8sUtilsProvider;

    // try-with-resources closes the stream once parsing is done; a parse error leaves the
    // constructor as an IOException, so the object is never built with a half-read template.
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(CLUSTER_VALUES_YAML)) {
      baseClusterConfig = yamlMapper.readTree(in);
    }

    try (InputStream in = getClass().getClassLoader().getResourceAsStream(DATA_TIER_VALUES_YAML)) {
      dataTierValuesConfig = yamlMapper.readTree(in);
    }
  }

  @Override
  public StreamingOutput generateDruidConfigBundle(ConfigRequestBody configRequestBody)
  {
    // The cluster is loaded at the config version named in the request; here it is only read for
    // its useTls flag.
    Cluster cluster = clusterDataManager.getVersionForConfig(configRequestBody, entityStateDataManager);

    // we only generate an updated configRequestBody instance if running on prem and using TLS, to add the private
    // load balancer IP
    return super.generateDruidConfigBundle(
        applicationConfig.isOnPrem() && BooleanUtils.isTrue(cluster.isUseTls())
        ? onPremKubernetesConfigRequestBodyHelper.withPrivateLoadBalancerIp(configRequestBody) : configRequestBody
    );
  }

  /**
   * Historicals always get a caffeine cache with use and populate turned on; then the properties
   * of the instance-type config item are added. Guava's builder rejects duplicate keys when
   * build() runs, so an item's properties must not repeat the three cache keys for a historical.
   */
  @Override
  protected Map<String, String> getPlatformSpecificDruidProperties(
      Cluster cluster,
      String instanceType,
      ServiceType serviceType,
      ComparableVersion comparableVersion,
      ConfigRequestBody configRequestBody
  )
  {
    ImmutableMap.Builder<String, String> propBuilder = ImmutableMap.builder();

    if (ServiceType.HISTORICAL.equals(serviceType)) {
      propBuilder.put("druid.historical.cache.useCache", "true");
      propBuilder.put("druid.historical.cache.populateCache", "true");
      propBuilder.put("druid.cache.type", "caffeine");
    }

    // May return null when the instance type has no entry for this service type; the null check
    // below then adds nothing.
    DruidInstanceTypeConfigItem typeSpecificConfigs = getInstanceTypeHelper()
        .getDruidInstanceTypeConfigItem(cluster, instanceType, serviceType);

    // Runs before the null check, so overriding validators must accept a null item.
    validateTypeSpecificConfigs(typeSpecificConfigs, serviceType, instanceType, comparableVersion, configRequestBody);

    if (typeSpecificConfigs != null && typeSpecificConfigs.getProperties() != null) {
      propBuilder.putAll(typeSpecificConfigs.getProperties());
    }

    return propBuilder.build();
  }

  /**
   * Hook for subclasses to reject an instance-type config item, for example by throwing; the base
   * version accepts everything.
   */
  protected void validateTypeSpecificConfigs(
      DruidInstanceTypeConfigItem typeSpecificConfigs,
      ServiceType serviceType,
      String instanceType,
      ComparableVersion comparableVersion,
      ConfigRequestBody configRequestBody
  )
  {
    // noop in base class
  }

  /**
   * Starts from the instance-specific JVM lines and only adds a fixed AWS region flag for clusters
   * whose version sorts below Constants.MIN_IMPLY_VERSION_AWS_REGION_PROPERTY.
   */
  @Override
  protected String appendPlatformSpecificJvmConfig(
      Cluster cluster,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    String configs = appendInstanceSpecificJvmConfig(cluster, instanceType, configFile, configRequestBody);

    if (cluster.getImplyVersionFull().getComparableVersion().compareTo(
        Constants.MIN_IMPLY_VERSION_AWS_REGION_PROPERTY
    ) < 0) {
      // The newline keeps the flag on its own line, matching the one-option-per-line JVM config
      // format.
      return configs.concat("-Daws.region=us-east-1\n");
    }

    return configs;
  }

  /**
   * Order matters: the additionalDataTiers entries must exist before
   * generateClusterHelmValueOverridesInternal, because node types above tier 3 are found by index
   * in that array, and the common "helm." overrides run last so they can replace any value set
   * earlier.
   */
  @Override
  public String generateClusterHelmValueOverrides(Cluster cluster, Account account)
  {
    // The cast requires the base YAML to have a mapping at its root.
    final ObjectNode rootNode = (ObjectNode) baseClusterConfig.deepCopy();
    // Ingress routes are written only when an ingress host is configured; the TLS and other
    // sections below do not depend on it.
    if (onPremKubernetesManagerConfig.getIngressHost() != null) {
      generateHelmOverridesForIngresses(rootNode, cluster);
    }

    maybeGenerateHelmOverridesForTls(rootNode);

    generateHelmOverridesForZooKeeper(rootNode, cluster);
    // Expects the base values to hold a master section whose affinity has at least one required
    // podAffinity term.
    generateHelmOverridesForMasterNodes((ObjectNode) rootNode.get("master"), cluster);
    generateHelmOverridesForAdditionalDataNodes(rootNode, cluster);
    if (applicationConfig.isDevelopmentMode()) {
      // Development mode replaces the query pods' preStop hook with a harmless echo, giving the
      // command list ["echo", "exiting"].
      rootNode.withObject("/query/lifecycle/preStop/exec").withArray("command").add("echo").add("exiting");
    }

    // Both applyCommonOverrides and the YAML writer throw JsonProcessingException, an IOException,
    // which is rethrown unchecked because this public method declares no checked exceptions.
    try {
      return yamlMapper.writeValueAsString(
          applyCommonOverrides(
              generateClusterHelmValueOverridesInternal(
                  rootNode,
                  rootNode,
                  cluster,
                  account
              ),
              cluster
          )
      );
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Reads the cluster's custom Druid properties stored under the key "common" as properties text
   * and applies only keys starting with "helm."; for example helm.query.replicaCount=2 sets
   * query.replicaCount to the number 2. Other keys are ignored here, and with no overrides the
   * tree is returned unchanged.
   */
  protected ObjectNode applyCommonOverrides(final ObjectNode rootNode, final Cluster cluster)
      throws JsonProcessingException
  {
    final Map<String, String> overrides = getResourceOverrideMap("common", cluster);
    if (MapUtils.isEmpty(overrides)) {
      return rootNode;
    }

    for (final Map.Entry<String, String> entry : overrides.entrySet()) {
      // The prefix is stripped so the rest is a dotted path from the values root.
      if (entry.getKey().startsWith("helm.")) {
        addNestedKey(rootNode, entry.getKey().substring("helm.".length()), entry.getValue());
      }
    }

    return rootNode;
  }

  /**
   * Splits a dotted key into path and leaf; for "query.service.type" the pointer is /query/service
   * and the leaf is "type", while a one-part key is set directly on the root. withObject creates
   * missing intermediate objects, and set replaces any existing leaf value.
   */
  private void addNestedKey(ObjectNode rootNode, String key, String value) throws JsonProcessingException
  {
    final String[] parts = StringUtils.split(key, '.');
    // Every part but the last forms the JSON pointer; StringUtils.split drops empty parts, so
    // "a..b" is treated like "a.b".
    final JsonPointer pointer = parts.length > 1 ? JsonPointer.compile("/" + String.join(
        "/",
        Arrays.copyOfRange(parts, 0, parts.length - 1)
    )) : JsonPointer.empty();
    final ObjectNode currentNode = rootNode.withObject(pointer);
    // parsed into a node because the value may be a string or a number
    JsonNode parsedValue = yamlMapper.readValue(value, JsonNode.class);
    currentNode.set(parts[parts.length - 1], parsedValue);
  }

  /**
   * Only runs when a TLS secret name is configured: legacy TLS is turned off, TLS reads the named
   * secret, the router listens on 9088 and the nginx ingress is told to reach the router over
   * HTTPS. generateHelmOverridesForNode adds the IMPLY_BECOME_DRUID_HTTPS env var under the same
   * condition.
   */
  private void maybeGenerateHelmOverridesForTls(ObjectNode rootNode)
  {
    if (StringUtils.isBlank(onPremKubernetesManagerConfig.getTlsSecretName())) {
      return;
    }

    ObjectNode securityNode = rootNode.withObject("/security");
    securityNode.put("enableLegacyTls", false);

    securityNode.withObject("/tls").put("secretName", onPremKubernetesManagerConfig.getTlsSecretName());
    rootNode.withObject("/query/service").put("routerPort", 9088);
    // Without this annotation the nginx ingress would speak plain HTTP to a router that now serves
    // TLS.
    rootNode.withObject("/query/ingress/router/annotations")
            .put("nginx.ingress.kubernetes.io/backend-protocol", "HTTPS");
  }

  /**
   * Sets linkHostName only when an ingress host exists and Pivot is absent or of type PROXIED,
   * which matches the /p/<clusterId> path format; integrated Pivot keeps whatever the parent
   * configured.
   */
  @Override
  protected void addPlatformSpecificPivotConfiguration(Map<String, Object> configMap, Cluster cluster, Account account)
  {
    super.addPlatformSpecificPivotConfiguration(configMap, cluster, account);
    if (StringUtils.isNotBlank(onPremKubernetesManagerConfig.getIngressHost())
        && (cluster.getPivot() == null || cluster.getPivot().getType() == Pivot.Type.PROXIED)) {
      String linkHostName = String.format(
          LINKHOSTNAME_PROXIED_PIVOT_FORMAT,
          onPremKubernetesManagerConfig.getIngressHost(),
          cluster.getClusterId()
      );
      configMap.put("linkHostName", linkHostName);
    }
  }

  @Override
  protected void addPlatformSpecificRuntimeProperties(
      Properties props,
      Cluster cluster,
      Account account,
      String instanceType,
      DruidConfigFile configFile,
      ConfigRequestBody configRequestBody
  )
  {
    super.addPlatformSpecificRuntimeProperties(props, cluster, account, instanceType, configFile, configRequestBody);

    // With immutable containers one rendered common runtime file is shared by every pod, so
    // druid.host is replaced with an env placeholder that each container resolves itself.
    if (isImmutableEnabled(cluster) && ServiceType.COMMON.equals(configFile.getServiceType())) {
      props.setProperty(
          "druid.host", "${env:druid_common_runtime_druid_host}"
      );
    }
  }

  /**
   * Returns a new mutable list each call; for data tiers {1, 2, 4, 5} it is ALL_NODE_TYPES plus
   * data types for tiers 4 and 5, in the map's key order, since tiers 1 to 3 already have fixed
   * node types.
   */
  protected List<ImplyNodeType> getImplyNodeTypesForCluster(Cluster cluster)
  {
    // data tiers above 3 get their own node types in addition to the fixed ones
    List<ImplyNodeType> nodeTypes = new ArrayList<>(ALL_NODE_TYPES);

    cluster.getDataInstanceTiers()
           .keySet()
           .stream()
           .filter(key -> key > 3)
           .map(ImplyNodeType::dataFromTierInteger)
           .forEach(nodeTypes::add);

    return nodeTypes;
  }

  /**
   * The two node parameters let a caller put node sections in a subtree other than the returned
   * root; here both are the same object. Agents are configured first, then every node type, then
   * the agent image.
   */
  protected ObjectNode generateClusterHelmValueOverridesInternal(
      ObjectNode rootNode,
      ObjectNode implyRootNode,
      Cluster cluster,
      Account account
  )
  {
    ObjectNode agentsNode = yamlMapper.createObjectNode();
    // Agents identify themselves by cluster id and reach the manager through its Kubernetes
    // service name.
    agentsNode.put("clusterName", cluster.getClusterId());
    agentsNode.put("managerHost", onPremKubernetesManagerConfig.getManagerServiceName());
    implyRootNode.set("agents", agentsNode);

    final List<ImplyNodeType> nodeTypes = getImplyNodeTypesForCluster(cluster);
    // Each node type writes only into its own section, so the list order only affects the order of
    // generated entries.
    nodeTypes.forEach(nodeType -> generateHelmOverridesForNodeType(implyRootNode, nodeType, cluster, account));

    generateAgentImageOverride(implyRootNode, cluster);
    return rootNode;
  }

  /**
   * Builds the agent image block: the useJava17 feature flag sets a fixed tag, a configured tag
   * replaces it, and a configured registry sets the repository. Nothing is written unless at least
   * one of these applies; an image pull secret name adds a one-entry imagePullSecrets list.
   */
  protected void generateAgentImageOverride(ObjectNode implyRootNode, Cluster cluster)
  {
    ObjectNode agentImageNode = yamlMapper.createObjectNode();

    // emptyIfNull lets clusters without feature flags skip this check instead of failing.
    if (CollectionUtils.emptyIfNull(cluster.getFeatureFlags()).contains("useJava17")) {
      agentImageNode.put("tag", "v51-java17");
    }

    if (onPremKubernetesManagerConfig.getImplyAgentRegistry() != null) {
      agentImageNode.put("repository", onPremKubernetesManagerConfig.getImplyAgentRegistry());
    }

    // Runs after the Java 17 check, so an explicitly configured tag always wins.
    if (onPremKubernetesManagerConfig.getImplyAgentTag() != null) {
      agentImageNode.put("tag", onPremKubernetesManagerConfig.getImplyAgentTag());
    }

    if (!agentImageNode.isEmpty()) {
      // withObject returns the existing or newly created images object and set returns that same
      // object, so the outer set leaves other keys under images untouched.
      implyRootNode.set("images", implyRootNode.withObject("images").set("agent", agentImageNode));
    }

    if (StringUtils.isNotBlank(onPremKubernetesManagerConfig.getImagePullSecretsName())) {
      implyRootNode.set(
          "images",
          implyRootNode.withObject("images")
                       .set(
                           "imagePullSecrets",
                           yamlMapper.createArrayNode()
                                     .add(
                                         yamlMapper.createObjectNode()
                                                   .put("name", onPremKubernetesManagerConfig.getImagePullSecretsName())
                                     )
                       )
      );
    }
  }

  /**
   * Chooses the instance type and pool by node service type, then writes replicas, node selector,
   * tolerations, env vars and config files, data volumes, per-service sections and grace period
   * into the node's section. DATA tiers that are missing or have a negative count are skipped, and
   * PEON only renders pod templates sized from the master.
   */
  protected void generateHelmOverridesForNodeType(
      ObjectNode rootNode, ImplyNodeType implyNodeType,
      Cluster cluster,
      Account account
  )
  {
    ObjectNode implyNodeTypeNode = getImplyNodeTypeNode(rootNode, implyNodeType);

    InstanceType instanceType;
    final int instancePool;
    // Only MASTER, QUERY, DATA and PEON are handled; any other service type from
    // getImplyNodeTypesForCluster throws here.
    switch (implyNodeType.getNodeServiceType()) {
      case MASTER:
        instanceType =
            getInstanceTypeHelper().lookupInstanceType(cluster, implyNodeType, cluster.getMasterInstanceType());
        instancePool = Constants.DRUID_INSTANCE_POOL_DEFAULT;
        break;
      case QUERY:
        instanceType =
            getInstanceTypeHelper().lookupInstanceType(cluster, implyNodeType, cluster.getQueryInstanceType());
        instancePool = Constants.DRUID_INSTANCE_POOL_DEFAULT;
        break;
      case DATA:
        InstanceTier tier = cluster.getDataInstanceTiers().get(implyNodeType.getTierNumber());
        // A negative instance count marks a tier to leave out entirely; a count of 0 still gets a
        // section with replicaCount 0.
        if (tier == null || tier.getInstanceCount() < 0) {
          return;
        }

        instanceType = getInstanceTypeHelper().lookupInstanceType(cluster, implyNodeType, tier.getInstanceType());
        // A null pool falls back to the default pool, which generateNodeSelectorValue renders
        // without a pool suffix.
        instancePool = tier.getInstancePool() == null ? Constants.DRUID_INSTANCE_POOL_DEFAULT : tier.getInstancePool();
        break;
      case PEON:
        // peon templates are sized from the master instance type
        InstanceType masterInstanceType = getInstanceTypeHelper().lookupInstanceType(
            cluster,
            ImplyNodeType.MASTER,
            cluster.getMasterInstanceType()
        );
        // The PEON section is passed with MASTER as node type and the master's instance type name,
        // so peons are sized like master nodes.
        generateHelmOverridesForPeonTemplates(
            implyNodeTypeNode,
            ImplyNodeType.MASTER,
            masterInstanceType.getInstanceType(),
            cluster,
            account
        );
        return;

      default:
        throw new ISE("Invalid nodeType");
    }

    // lookupInstanceType can return null for an instance type not listed for this node type;
    // generation stops instead of writing a section with no selector.
    if (instanceType == null) {
      throw new ISE(
          "Did not find instance type '%s' in list of supported instance types for imply node type '%s'",
          instanceType,
          implyNodeType
      );
    }

    implyNodeTypeNode.put("replicaCount", getReplicaCountForNodeType(cluster, implyNodeType));
    // One-entry map from the configured label to the selector value; for instance type "m5" in
    // pool 2 the value is "m5-pool-2".
    ObjectNode nodeSelectorNode = yamlMapper.valueToTree(
        ImmutableMap.of(
            onPremKubernetesManagerConfig.getInstanceTypeNodeSelectorLabel(),
            generateNodeSelectorValue(instanceType.getInstanceType(), instancePool)
        )
    );
    implyNodeTypeNode.set("nodeSelector", nodeSelectorNode);

    // An Exists/NoExecute toleration on the configured key lets pods run on nodes tainted with
    // that key whatever its value.
    if (onPremKubernetesManagerConfig.getNodeTolerationKey() != null) {
      final ArrayNode tolerationNode = yamlMapper.createArrayNode();
      tolerationNode.add(
          yamlMapper.valueToTree(
              ImmutableMap.of(
                  "key",
                  onPremKubernetesManagerConfig.getNodeTolerationKey(),
                  "operator",
                  "Exists",
                  "effect",
                  "NoExecute"
              )
          )
      );
      implyNodeTypeNode.set("tolerations", tolerationNode);
    }

    // Env vars and rendered config files come before the data volumes and per-service sections;
    // nothing later depends on this order.
    generateHelmOverridesForNode(implyNodeTypeNode, cluster, account, implyNodeType, instanceType.getInstanceType());

    if (implyNodeType.isDataType()) {
      generateHelmOverridesForDataNodes(implyNodeTypeNode, implyNodeType, instanceType, cluster);
    }

    generateHelmOverridesForServiceType(implyNodeTypeNode, cluster, implyNodeType, instanceType.getInstanceType());

    // The override replaces any grace period from the base values for every non-PEON node type.
    if (onPremKubernetesManagerConfig.getTerminationGracePeriodOverride() != null) {
      implyNodeTypeNode.put(
          "terminationGracePeriodSeconds",
          onPremKubernetesManagerConfig.getTerminationGracePeriodOverride()
      );
    }
  }

  /**
   * Maps node service types to their Druid services: MASTER to coordinator and overlord, QUERY to
   * broker, router and PIVOT, DATA to historical and middle manager. Each call returns at once
   * unless immutable containers are on.
   */
  protected void generateHelmOverridesForServiceType(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      ImplyNodeType implyNodeType,
      String instanceType
  )
  {
    switch (implyNodeType.getNodeServiceType()) {
      case MASTER:
        generateHelmOverridesForService(implyNodeTypeNode, cluster, implyNodeType, ServiceType.COORDINATOR, instanceType);
        generateHelmOverridesForService(implyNodeTypeNode, cluster, implyNodeType, ServiceType.OVERLORD, instanceType);
        break;
      case QUERY:
        generateHelmOverridesForService(implyNodeTypeNode, cluster, implyNodeType, ServiceType.BROKER, instanceType);
        generateHelmOverridesForService(implyNodeTypeNode, cluster, implyNodeType, ServiceType.ROUTER, instanceType);
        generateHelmOverridesForService(implyNodeTypeNode, cluster, implyNodeType, ServiceType.PIVOT, instanceType);
        break;
      case DATA:
        generateHelmOverridesForService(
            implyNodeTypeNode,
            cluster,
            implyNodeType,
            ServiceType.HISTORICAL,
            instanceType
        );
        generateHelmOverridesForService(
            implyNodeTypeNode,
            cluster,
            implyNodeType,
            ServiceType.MIDDLE_MANAGER,
            instanceType
        );
        break;
      case PEON:
        // fallthrough
      default:
        break;
    }
  }

  /**
   * PEON and other types reach the default branch and throw; both callers return before this for
   * PEON.
   */
  private int getReplicaCountForNodeType(Cluster cluster, ImplyNodeType implyNodeType)
  {
    int replicaCount;

    switch (implyNodeType.getNodeServiceType()) {
      case MASTER:
        replicaCount = cluster.getMasterInstanceCount();
        break;
      case QUERY:
        replicaCount = cluster.getQueryInstanceCount();
        break;
      case DATA:
        InstanceTier tier = cluster.getDataInstanceTiers().get(implyNodeType.getTierNumber());
        // Matches the skip rule in generateHelmOverridesForNodeType: a missing tier or a negative
        // count gives 0 replicas.
        replicaCount = tier == null || tier.getInstanceCount() < 0 ? 0 : tier.getInstanceCount();
        break;
      default:
        throw new ISE("Invalid nodeType");
    }

    return replicaCount;
  }

  /**
   * Only with immutable containers: appends the service name to druidProcesses, creates the
   * service's sub-object, and for single-service pods gives it its own replica count and service
   * type label before adding the container command and resources.
   */
  protected void generateHelmOverridesForService(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      ImplyNodeType implyNodeType,
      ServiceType serviceType,
      String instanceType
  )
  {
    if (!isImmutableEnabled(cluster)) {
      return;
    }

    // withArray appends to any existing list, so each service of a node adds one entry.
    ArrayNode druidProcesses = implyNodeTypeNode.withArray("druidProcesses");
    druidProcesses.add(serviceType.getName());

    ObjectNode serviceTypeNode = implyNodeTypeNode.withObject(serviceType.getName());

    if (isSingleServicePodsEnabled(cluster, implyNodeType)) {
      serviceTypeNode.put("replicaCount", getReplicaCountForNodeType(cluster, implyNodeType));
      serviceTypeNode.withObject("labels").put("imply.io/imply_service_type", serviceType.getName());
    }

    addContainerCommandForService(serviceTypeNode, serviceType);
    addContainerResources(serviceTypeNode, cluster, implyNodeType, instanceType, serviceType);
  }

  /**
   * Takes the baseline CPU and memory from the instance-type config item, then lets per-service
   * custom properties override each of the four values. Resources are written only when both
   * requests are known; each limit is optional.
   */
  protected void addContainerResources(
      ObjectNode serviceTypeNode, Cluster cluster,
      ImplyNodeType implyNodeType,
      String instanceType,
      ServiceType serviceType
  )
  {
    DruidInstanceTypeConfigItem serviceConfig = getInstanceTypeHelper().getDruidInstanceTypeConfigItem(
        cluster,
        instanceType,
        serviceType
    );

    String cpuRequest = null, cpuLimit = null, memoryRequest = null, memoryLimit = null;
    if (serviceConfig != null && serviceConfig.getContainerResources() != null) {
      cpuRequest = serviceConfig.getContainerResources().getCpuRequest();
      cpuLimit = serviceConfig.getContainerResources().getCpuLimit();
      memoryRequest = serviceConfig.getContainerResources().getMemoryRequest();
      memoryLimit = serviceConfig.getContainerResources().getMemoryLimit();
      // With the surge flag, master and query pods whose CPU request equals the limit get a
      // request scaled by 0.5 and a limit scaled by 2.0, so the pod asks for less but may burst
      // higher.
      if (FeatureFlag.enabledForCluster(cluster, FeatureFlags.SURGE_MASTER_QUERY_PODS, getRefreshableConstants())
          && ImmutableList.of(
          ImplyNodeType.ImplyNodeServiceType.MASTER,
          ImplyNodeType.ImplyNodeServiceType.QUERY
      ).contains(implyNodeType.getNodeServiceType())
          && Objects.equals(cpuRequest, cpuLimit)
          && cpuLimit != null) {

        cpuRequest = QuantityUtils.scaleCpu(cpuRequest, 0.5);
        cpuLimit = QuantityUtils.scaleCpu(cpuLimit, 2.0);
      }
    }

    // Custom overrides apply after any surge scaling, so an explicit request or limit replaces the
    // scaled value.
    cpuRequest = ObjectUtils.defaultIfNull(
        getResourceOverride("container.resources.requests.cpu", cluster, implyNodeType, serviceType),
        cpuRequest
    );
    cpuLimit = ObjectUtils.defaultIfNull(
        getResourceOverride("container.resources.limits.cpu", cluster, implyNodeType, serviceType),
        cpuLimit
    );
    memoryRequest = ObjectUtils.defaultIfNull(
        getResourceOverride("container.resources.requests.memory", cluster, implyNodeType, serviceType),
        memoryRequest
    );
    memoryLimit = ObjectUtils.defaultIfNull(
        getResourceOverride("container.resources.limits.memory", cluster, implyNodeType, serviceType),
        memoryLimit
    );

    // If either request is blank nothing is written, even when limits are known.
    if (StringUtils.isBlank(cpuRequest) || StringUtils.isBlank(memoryRequest)) {
      return;
    }
    serviceTypeNode.withObject("resources").withObject("requests").put("cpu", cpuRequest);
    if (!StringUtils.isBlank(cpuLimit)) {
      serviceTypeNode.withObject("resources").withObject("limits").put("cpu", cpuLimit);
    }
    serviceTypeNode.withObject("resources").withObject("requests").put("memory", memoryRequest);
    if (!StringUtils.isBlank(memoryLimit)) {
      serviceTypeNode.withObject("resources").withObject("limits").put("memory", memoryLimit);
    }
  }

  /**
   * Builds the custom-properties key from the service type and, for data node types, their tier;
   * non-data types pass a null tier. Returns null when the key is absent so defaultIfNull keeps
   * the earlier value.
   */
  private String getResourceOverride(
      final String key,
      final Cluster cluster,
      final ImplyNodeType implyNodeType,
      final ServiceType serviceType
  )
  {
    final String serviceTierKey = DruidConfigFile.getCustomDruidPropertiesKey(
        serviceType,
        implyNodeType.isDataType() ? ServiceTier.fromInteger(implyNodeType.getTierNumber()) : null
    );

    return getResourceOverrideMap(serviceTierKey, cluster).getOrDefault(key, null);
  }

  private Map<String, String> getResourceOverrideMap(final String key, final Cluster cluster)
  {
    // emptyIfNull handles clusters with no custom properties at all.
    final String overrides = MapUtils.emptyIfNull(cluster.getCustomDruidProperties()).get(key);

    if (StringUtils.isBlank(overrides)) {
      // A missing or blank properties text yields an empty map rather than null.
      return ImmutableMap.of();
    }

    return PropertiesHelper.convertPropertiesFileToMap(overrides);
  }

  /**
   * Pivot runs ["/run-pivot", "/opt/imply/conf"]; every other service runs ["/run-druid", "-i",
   * <service name>, "/opt/imply/conf"]. withArray appends, so a second call on the same node would
   * duplicate the arguments.
   */
  protected void addContainerCommandForService(ObjectNode serviceTypeNode, ServiceType serviceType)
  {
    ArrayNode command = serviceTypeNode.withArray("command");

    if (ServiceType.PIVOT.equals(serviceType)) {
      command.add("/run-pivot");
      command.add("/opt/imply/conf");
    } else {
      command.add("/run-druid");
      command.add("-i");
      command.add(serviceType.getName());
      command.add("/opt/imply/conf");
    }
  }

  protected ObjectNode getImplyNodeTypeNode(ObjectNode rootNode, ImplyNodeType implyNodeType)
  {
    // Fixed node types read their section by camel-cased name from the root and return null if it
    // is absent.
    if (ALL_NODE_TYPES.contains(implyNodeType)) {
      return (ObjectNode) rootNode.get(implyNodeType.camelCasedName());
    }

    ArrayNode additionalDataTiers = (ArrayNode) rootNode.get("additionalDataTiers");
    // Tier n is taken from index n - 4, so tier 4 is index 0 and tier 5 is index 1; the array must
    // hold a section for each tier from 4 up to n.
    return (ObjectNode) additionalDataTiers.get(implyNodeType.getTierNumber() - 4);
  }

  /**
   * A null or default pool returns the bare instance type; any other pool is suffixed, so ("m5",
   * 2) gives "m5-pool-2".
   */
  protected String generateNodeSelectorValue(String instanceType, Integer instancePool)
  {
    if (instancePool != null && !instancePool.equals(Constants.DRUID_INSTANCE_POOL_DEFAULT)) {
      return String.format("%s-pool-%s", instanceType, instancePool);
    } else {
      return instanceType;
    }
  }

  /**
   * Adds the agent env vars (optional HTTPS flag, then instance type, config server key and setup
   * command) to extraEnv. With immutable containers it also labels the node, marks the container
   * immutable and renders the config files into the values, per service for single-service pods.
   */
  protected void generateHelmOverridesForNode(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType
  )
  {
    ArrayNode extraEnv = implyNodeTypeNode.withArray("extraEnv");

    ObjectNode instanceTypeNode = yamlMapper.createObjectNode();
    instanceTypeNode.put("name", "IMPLY_MANAGER_AGENT_INSTANCE_TYPE");
    instanceTypeNode.put("value", instanceType);

    ObjectNode groveKeyNode = yamlMapper.createObjectNode();
    groveKeyNode.put("name", "IMPLY_CONFIG_SERVER_KEY");
    groveKeyNode.put("value", cluster.getConfigServerKey());

    ObjectNode userInitPathNode = yamlMapper.createObjectNode();
    userInitPathNode.put("name", "IMPLY_AGENT_SETUP_SERVICE_COMMAND");
    userInitPathNode.put("value", "/root/become-druid");

    if (StringUtils.isNotBlank(onPremKubernetesManagerConfig.getTlsSecretName())) {
      extraEnv.add(yamlMapper.createObjectNode().put("name", "IMPLY_BECOME_DRUID_HTTPS").put("value", "true"));
    }

    extraEnv.add(instanceTypeNode);
    extraEnv.add(groveKeyNode);
    extraEnv.add(userInitPathNode);

    if (isImmutableEnabled(cluster)) {
      implyNodeTypeNode.withObject("labels").put("imply.io/imply_node_type", implyNodeType.camelCasedName());
      ObjectNode immutableContainer = yamlMapper.createObjectNode();
      immutableContainer.put("name", "IMPLY_IMMUTABLE_CONTAINER");
      immutableContainer.put("value", "true");
      extraEnv.add(immutableContainer);

      try {
        // render the config files of this node's druid services into the values, so that
        // changes to them change the config hash annotation
        if (isSingleServicePodsEnabled(cluster, implyNodeType)) {
          implyNodeTypeNode.put("singleServicePods", true);
          generateConfigRequestBodyConfigsForServiceType(implyNodeTypeNode, cluster, account, implyNodeType, instanceType);
        } else {
          generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType);
        }
      }
      catch (IOException e) {
        // Checked IOExceptions cannot leave this path because it runs inside the forEach lambda in
        // generateClusterHelmValueOverridesInternal.
        throw new RuntimeException(String.format("Unable to generate config request body configs for %s", implyNodeType));
      }
    }
  }

  /**
   * MASTER renders coordinator and overlord files and QUERY renders broker and router files, each
   * under the service's sub-object; DATA renders one node-level set, and PEON renders nothing.
   */
  protected void generateConfigRequestBodyConfigsForServiceType(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType
  ) throws IOException
  {
    switch (implyNodeType.getNodeServiceType()) {
      case MASTER:
        generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType, ServiceType.COORDINATOR);
        generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType, ServiceType.OVERLORD);
        break;
      case QUERY:
        generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType, ServiceType.BROKER);
        generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType, ServiceType.ROUTER);
        break;
      case DATA:
        generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType);
        break;
      case PEON:
        // fallthrough
      default:
        break;
    }
  }

  /**
   * Integer division gives one volume per base size, so 1000 GB with a 250 GB base gives four
   * claims named var, var1, var2 and var3; a disk smaller than the base gives none. Only var1 to
   * var3 get explicit mounts.
   */
  protected void generateHelmOverridesForDataNodeVolumesPDs(ObjectNode implyNodeTypeNode, InstanceType instanceType)
  {
    // one volume per baseEBSVolumeSizeInGB of data disk
    final int numPDVolumes = instanceType.getDiskInGb() / instanceType.getBaseEBSVolumeSizeInGB();

    ArrayNode extraVolumeClaimTemplates = implyNodeTypeNode.withArray("extraVolumeClaimTemplates");
    ArrayNode extraVolumeMounts = implyNodeTypeNode.withArray("extraVolumeMounts");
    // create N volumeClaimTemplates
    for (int i = 0; i < numPDVolumes; i++) {
      generateK8sVolumeClaimTemplatesAndMounts(
          i,
          instanceType.getBaseEBSVolumeSizeInGB(),
          null,
          extraVolumeClaimTemplates,
          extraVolumeMounts
      );
    }

    // set tmpVolumeName
    implyNodeTypeNode.put("tmpVolumeName", "var");
    // Temporary files go to the tmp subpath of the var volume instead of a separate volume.
    implyNodeTypeNode.put("tmpVolumeSubpath", "tmp");
  }

  /**
   * Maps the first local SSD as the "var" volume, each extra SSD i as var<i> mounted at
   * /mnt/var<i>, and a "tmp" volume on ssd0. The first SSD and tmp use DirectoryOrCreate, while
   * extra SSDs use Directory, which Kubernetes requires to exist already on the host.
   */
  protected void generateHelmOverridesForDataNodeVolumesLocal(
      ObjectNode implyNodeTypeNode,
      InstanceType instanceType,
      ArrayNode extraVolumes
  )
  {
    ObjectNode volume = yamlMapper.createObjectNode();
    volume.put("name", "var");
    ObjectNode path = yamlMapper.createObjectNode();
    path.put("path", "/mnt/disks/ssd0");
    path.put("type", "DirectoryOrCreate");
    volume.set("hostPath", path);

    extraVolumes.add(volume);

    // One SSD or a null count adds no extra volumes or mounts.
    if (instanceType.getNumLocalSSD() != null && instanceType.getNumLocalSSD() > 1) {
      // path() does not create a missing node, so the base values must already hold an
      // extraVolumeMounts array for the cast to succeed.
      ArrayNode extraVolumeMounts = (ArrayNode) implyNodeTypeNode.path("extraVolumeMounts");
      for (int i = 1; i < instanceType.getNumLocalSSD(); i++) {
        volume = yamlMapper.createObjectNode();
        volume.put("name", "var" + i);
        path = yamlMapper.createObjectNode();
        path.put("path", "/mnt/disks/ssd" + i);
        path.put("type", "Directory");
        volume.set("hostPath", path);
        extraVolumes.add(volume);
        ObjectNode mount = yamlMapper.createObjectNode();
        mount.put("mountPath", "/mnt/var" + i);
        mount.put("name", "var" + i);
        extraVolumeMounts.add(mount);
      }
      // The array was changed in place; setting it again stores the same node.
      implyNodeTypeNode.set("extraVolumeMounts", extraVolumeMounts);
    }

    // Add tmp on the ssd0
    ObjectNode tmpVolume = yamlMapper.createObjectNode();
    // Kept separate from var so temporary files have their own volume name, still stored on the
    // first SSD.
    tmpVolume.put("name", "tmp");
    ObjectNode tmpPath = yamlMapper.createObjectNode();
    tmpPath.put("path", "/mnt/disks/ssd0/tmp");
    tmpPath.put("type", "DirectoryOrCreate");
    tmpVolume.set("hostPath", tmpPath);

    extraVolumes.add(tmpVolume);
  }

  /**
   * Volumes depend on the instance type name: a "-pd" suffix uses volume claims, anything else
   * uses host-path SSDs. The sysctl init container can be turned off by config, and development
   * mode sets IMPLY_STAGE_WAIT to 0.
   */
  protected void generateHelmOverridesForDataNodes(
      ObjectNode implyNodeTypeNode,
      ImplyNodeType implyNodeType,
      InstanceType instanceType,
      Cluster cluster
  )
  {
    // As with extraVolumeMounts, the base values must already hold an extraVolumes array.
    ArrayNode extraVolumes = (ArrayNode) implyNodeTypeNode.path("extraVolumes");

    // "-pd" instance types use persistent disks, otherwise local SSD host paths
    if (instanceType.getInstanceType().endsWith("-pd")) {
      // The PD path adds claim templates and mounts and never uses extraVolumes.
      generateHelmOverridesForDataNodeVolumesPDs(implyNodeTypeNode, instanceType);
    } else {
      generateHelmOverridesForDataNodeVolumesLocal(implyNodeTypeNode, instanceType, extraVolumes);
    }

    if (!onPremKubernetesManagerConfig.isSysctlInitContainerEnabled()) {
      // disable sysctl init container
      implyNodeTypeNode.withObject("sysctlInitContainer").put("enabled", false);
    }

    if (applicationConfig.isDevelopmentMode()) {
      // no stage wait in development mode
      implyNodeTypeNode
          .withArray("extraEnv")
          .addObject()
          .put("name", "IMPLY_STAGE_WAIT")
          .put("value", "0");
    }

    implyNodeTypeNode.set("extraVolumes", extraVolumes);
  }

  /**
   * Adds one data-tier template copy per tier numbered above 3, in the map's key order, the same
   * filter getImplyNodeTypesForCluster uses, so each extra tier node type has a section.
   */
  protected void generateHelmOverridesForAdditionalDataNodes(
      ObjectNode rootNode,
      Cluster cluster
  )
  {
    ArrayNode additionalDataTiers = (ArrayNode) rootNode.path("additionalDataTiers");
    cluster.getDataInstanceTiers()
           .keySet()
           .stream()
           .filter(key -> key > 3)
           .forEach(additionalDataTier -> additionalDataTiers.add(dataTierValuesConfig.deepCopy()));
  }

  protected void generateHelmOverridesForPeons(
      ObjectNode implyRootNode,
      Cluster cluster,
      Account account
  )
  {
    // no-op implementation.. actual implementation to be added by a subclass.
  }

  /**
   * Called from the PEON branch with the PEON section, MASTER as node type and the master's
   * instance type name.
   */
  protected void generateHelmOverridesForPeonTemplates(
      ObjectNode implyNodeTypeNode,
      ImplyNodeType implyNodeType,
      String instanceType,
      Cluster cluster,
      Account account
  )
  {
    // no-op implementation.. actual implementation to be added by a subclass.
  }

  /**
   * Appends a matchExpression "release In [<release name>]" to the first required podAffinity
   * term, so master pods are scheduled only next to pods of this cluster's Helm release, per the
   * term's topology.
   */
  private void generateHelmOverridesForMasterNodes(
      ObjectNode implyNodeTypeNode,
      Cluster cluster
  )
  {
    ArrayNode expressions = (ArrayNode) implyNodeTypeNode.path("affinity")
                                                         .path("podAffinity")
                                                         .path("requiredDuringSchedulingIgnoredDuringExecution")
                                                         .get(0)
                                                         .path("labelSelector")
                                                         .path("matchExpressions");

    // The release name comes from the cluster's Helm utils, so it matches the release actually
    // installed for this cluster.
    expressions.add(yamlMapper.valueToTree(
        ImmutableMap
            .of(
                "key", "release",
                "operator", "In",
                "values", ImmutableList.of(
                    k8sUtilsProvider.getHelmUtils(cluster)
                                    .generateReleaseNameForCluster(cluster, applicationConfig)
                )
            )
    ));
  }

  /**
   * Routes requests under the cluster id to the router, e.g. cluster c1 gives path "/c1(/|$)(.*)"
   * with redirects to "/c1/unified-console.html". A non-proxied Pivot with a URL gets its own
   * ingress using the URL's host and path.
   */
  private void generateHelmOverridesForIngresses(
      ObjectNode rootNode,
      Cluster cluster
  )
  {
    // path() returns missing nodes instead of null, but the cast needs the query ingress router
    // annotations object to exist in the base values.
    ObjectNode ingressNode = (ObjectNode) rootNode.path(ImplyNodeType.QUERY.camelCasedName()).path("ingress");

    // generate ingress routing for router
    ObjectNode routerIngressNode = (ObjectNode) ingressNode.path("router");
    ObjectNode routerIngressAnnotations = (ObjectNode) routerIngressNode.path("annotations");
    routerIngressAnnotations.put(
        "nginx.ingress.kubernetes.io/proxy-redirect-to",
        String.format("/%s/unified-console.html", cluster.getClusterId())
    );

    routerIngressNode.put("enabled", true)
                     .put("host", onPremKubernetesManagerConfig.getIngressHost())
                     .putArray("paths")
                     .add(String.format("/%s(/|$)(.*)", cluster.getClusterId()));

    // if there is an integrated pivot then generate ingress routing for pivot directly to the pivot ingress
    if (cluster.getPivot() != null
        && cluster.getPivot().getType() != Pivot.Type.PROXIED
        && StringUtils.isNotBlank(cluster.getPivot().getUrl())) {
      try {
        // A URL path "/pivot/" becomes "/pivot" after stripping the slashes and adding one back;
        // an empty path becomes "/".
        URL url = new URL(cluster.getPivot().getUrl());
        ingressNode.withObject("pivot")
                   .put("enabled", true)
                   .put("host", url.getHost())
                   .putArray("paths")
                   .add("/" + StringUtils.strip(url.getPath(), "/"));
      }
      catch (MalformedURLException e) {
        // A malformed Pivot URL only logs a warning; the router ingress is still written and the
        // Pivot ingress stays off.
        log.warn(e, "Could not parse url [%s], not configuring ingress", cluster.getPivot().getUrl());
      }
    }
  }

  /**
   * ZooKeeper runs on the master instance type with as many replicas as masters, a heap size from
   * the instance type helper written as "<n>M", and the same toleration the nodes get.
   */
  private void generateHelmOverridesForZooKeeper(ObjectNode rootNode, Cluster cluster)
  {
    final InstanceType instanceType =
        getInstanceTypeHelper().lookupInstanceType(cluster, ImplyNodeType.MASTER, cluster.getMasterInstanceType());

    if (instanceType == null) {
      throw new ISE(
          "Did not find instance type '%s' in list of supported instance types for imply node type '%s'",
          instanceType,
          ImplyNodeType.MASTER
      );
    }

    ObjectNode zooKeeperNode = (ObjectNode) rootNode.path("zookeeper");
    zooKeeperNode.put("replicaCount", cluster.getMasterInstanceCount());
    zooKeeperNode.withObject("nodeSelector")
                 .put(
                     onPremKubernetesManagerConfig.getInstanceTypeNodeSelectorLabel(),
                     instanceType.getInstanceType()
                 );

    ObjectNode zkEnv = (ObjectNode) zooKeeperNode.path("env");
    zkEnv.put("ZK_HEAP_SIZE", String.format("%sM", getInstanceTypeHelper().getZookeeperHeapSize(instanceType)));

    if (onPremKubernetesManagerConfig.getNodeTolerationKey() != null) {
      final ArrayNode tolerationNode = yamlMapper.createArrayNode();
      tolerationNode.add(
          yamlMapper.valueToTree(
              ImmutableMap.of(
                  "key",
                  onPremKubernetesManagerConfig.getNodeTolerationKey(),
                  "operator",
                  "Exists",
                  "effect",
                  "NoExecute"
              )
          )
      );
      zooKeeperNode.set("tolerations", tolerationNode);
    }
  }

  /**
   * Index 0 creates a claim named "var" with no extra mount; index i above 0 creates "var<i>"
   * mounted at /mnt/var<i>. For (2, 250) the claim is var2 requesting 250Gi, mounted at /mnt/var2;
   * a null storage class leaves the cluster default.
   */
  protected void generateK8sVolumeClaimTemplatesAndMounts(
      final Integer volumeIndex,
      final Integer baseVolumeSize,
      final String storageClassName,
      final ArrayNode volumeClaimTemplates,
      final ArrayNode volumeMounts
  )
  {
    String volumeName = (volumeIndex == 0) ? "var" : String.format("var%d", volumeIndex);
    ObjectNode volumeClaimTemplate = volumeClaimTemplates.addObject();
    volumeClaimTemplate.withObject("metadata").put("name", volumeName);
    ObjectNode volumeClaimSpec = volumeClaimTemplate.withObject("spec");
    volumeClaimSpec.withArray("accessModes").add("ReadWriteOnce");
    volumeClaimSpec.withObject("resources").withObject("requests").put(
        "storage",
        String.format("%dGi", baseVolumeSize)
    );

    if (storageClassName != null) {
      volumeClaimSpec.put("storageClassName", storageClassName);
    }

    if (volumeIndex > 0) {
      volumeMounts.addObject().put("name", volumeName).put("mountPath", String.format("/mnt/%s", volumeName));
    }
  }

  /**
   * Dots become underscores, so druid.metadata.storage.connector.password becomes
   * druid_metadata_storage_connector_password.
   */
  protected String getEnvNameFromDruidProperty(String propName)
  {
    return propName.replace('.', '_');
  }

  /**
   * Keeps a config file when it belongs on this node: base-class skips and scripts are dropped,
   * masters drop peon pod templates, supervise files must match this node or be druid.conf, COMMON
   * and NONE files are always kept, and other files must match the given service type or, with
   * none given, one of the node's services.
   */
  protected boolean shouldSkipFile(DruidConfigFile configFile, ImplyNodeType implyNodeType, ServiceType serviceType)
  {
    if (shouldSkipFile(configFile) || configFile.getFileType().equals(DruidConfigFile.FileType.SCRIPT)) {
      return true;
    }

    if (implyNodeType.equals(ImplyNodeType.MASTER) && configFile.getFileType()
                                                                .equals(DruidConfigFile.FileType.PEON_POD_TEMPLATE)) {
      return true;
    }

    // only keep this node's supervise config and the generic druid one
    if (configFile.getFileType().equals(DruidConfigFile.FileType.SUPERVISE)) {
      // Of all supervise files only two survive, this node's own and the generic druid.conf.
      return !ImmutableSet.of(
                              String.format("supervise/%s.conf", implyNodeType.getServiceType()),
                              "supervise/druid.conf"
                          )
                          .contains(configFile.getFilePath());
    }

    // only add files that match the current service type or apply to all service types
    if (configFile.getServiceType().equals(ServiceType.COMMON) || configFile.getServiceType()
                                                                            .equals(ServiceType.NONE)) {
      return false;
    } else if (serviceType != null) {
      return !configFile.getServiceType().equals(serviceType);
    } else {
      switch (implyNodeType.getNodeServiceType()) {
        case MASTER:
          return !configFile.getServiceType().equals(ServiceType.COORDINATOR) && !configFile.getServiceType()
                                                                                            .equals(ServiceType.OVERLORD);

        case QUERY:
          return !configFile.getServiceType().equals(ServiceType.BROKER) && !configFile.getServiceType()
                                                                                       .equals(ServiceType.ROUTER)
                 && !configFile.getServiceType().equals(ServiceType.PIVOT);
        case DATA:
          return !configFile.getServiceType().equals(ServiceType.HISTORICAL) && !configFile.getServiceType()
                                                                                           .equals(ServiceType.MIDDLE_MANAGER);
        case PEON:
          return !configFile.getServiceType().equals(ServiceType.PEON);
        case COLD_TIER_DATA:
          return !configFile.getServiceType().equals(ServiceType.COLD_HISTORICAL);
        case COLD_TIER_QUERY:
          return !configFile.getServiceType().equals(ServiceType.COLD_BROKER);
        case INGEST:
          return !configFile.getServiceType().equals(ServiceType.MIDDLE_MANAGER);

        // Node service types not listed here keep every file.
        default:
          return false;
      }
    }
  }

  /**
   * Files of these types are base64-encoded and placed under secretConfigFiles instead of
   * configFiles.
   */
  private boolean isSecretConfigFile(DruidConfigFile configFile)
  {
    Set<DruidConfigFile.FileType> secretFileTypes = ImmutableSet.of(
        DruidConfigFile.FileType.GOOGLE_KEY_JSON,
        DruidConfigFile.FileType.KEYSTORE,
        DruidConfigFile.FileType.TRUSTSTORE,
        DruidConfigFile.FileType.PIVOT_LICENSE,
        DruidConfigFile.FileType.PIVOT_CONFIG,
        DruidConfigFile.FileType.METADATA_CLIENT_KEY,
        DruidConfigFile.FileType.METADATA_TLS_CERT,
        DruidConfigFile.FileType.METADATA_CLIENT_CERT
    );

    return secretFileTypes.contains(configFile.getFileType());
  }

  /**
   * These properties keep only an env placeholder in the rendered file; their real values go into
   * the node's secrets map.
   */
  private boolean isSecretRuntimeProperty(String prop)
  {
    Set<String> secretProps = ImmutableSet.of(
        "druid.metadata.storage.connector.password",
        "druid.escalator.keycloak.credentials",
        "druid.auth.authenticator.basic.initialAdminPassword",
        "druid.emitter.clarity.basicAuthentication"
    );

    return secretProps.contains(prop);
  }

  /**
   * Hook: returning true keeps a property out of the config hash, so changing it does not change
   * the annotation.
   */
  protected boolean isRuntimePropExcludedFromHash(String prop)
  {
    return false;
  }

  /**
   * Hook for mixing extra bytes into the hash; it runs last, just before the hash is finalized.
   */
  protected void addAdditionalHashValues(
      final Cluster cluster,
      final Account account,
      final MurmurHash3.IncrementalHash32x86 hash
  )
  {
    // Optionally overridden in subclass.
  }

  /**
   * Renders one runtime properties file: keys are sorted so the hash is stable, each key=value
   * with the real value is hashed unless excluded, and secret properties are written as
   * ${env:NAME} with the base64 value stored under NAME in secrets. An empty property set writes
   * and hashes nothing.
   */
  private void generateRuntimePropertiesConfigs(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType,
      ConfigRequestBody configRequestBody,
      DruidConfigFile configFile,
      MurmurHash3.IncrementalHash32x86 hash
  ) throws IOException
  {
    String fileName = String.format("%s/%s", getConfigBundleBasePath(cluster, implyNodeType), configFile.getFilePath());

    Properties props = generateCustomRuntimeProperties(cluster, account, instanceType, configFile, configRequestBody);

    if (props.size() == 0) {
      return;
    }

    Properties redactedProperties = new Properties();
    ObjectNode files = implyNodeTypeNode.withObject("configFiles");
    ObjectNode secrets = implyNodeTypeNode.withObject("secrets");

    props.stringPropertyNames().stream().sorted().forEach(key -> {
      String val = props.getProperty(key).toString();
      String propVal = String.format("%s=%s", key, val);
      // Hashing uses the real value even for secrets, so changing a secret still changes the
      // config hash.
      if (!isRuntimePropExcludedFromHash(key)) {
        byte[] propBytes = propVal.getBytes(StandardCharsets.UTF_8);
        hash.add(propBytes, 0, propBytes.length);
      }
      if (!isSecretRuntimeProperty(key)) {
        redactedProperties.put(key, val);
        return;
      }

      String envName = getEnvNameFromDruidProperty(key);
      redactedProperties.put(key, String.format("${env:%s}", envName));
      secrets.put(envName, Base64.getEncoder().encodeToString(val.getBytes(StandardCharsets.UTF_8)));
    });

    files.put(fileName, PropertiesHelper.convertPropertiesToSortedPropertiesFileString(redactedProperties));
  }

  private void generateConfigBundleConfigs(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType,
      ConfigRequestBody configRequestBody,
      ServiceType serviceType,
      MurmurHash3.IncrementalHash32x86 hash
  )
  {
    try {
      for (DruidConfigFile configFile : getConfigFiles(cluster)) {
        String fileName = String.format("%s/%s", getConfigBundleBasePath(cluster, implyNodeType),
                                        configFile.getFilePath()
        );

        if (shouldSkipFile(configFile, implyNodeType, serviceType)) {
          continue;
        }

        // runtime properties are handled separately because they may contain secret
        // values that are moved into k8s secrets and referenced from the config file.
        if (configFile.getFileType().equals(DruidConfigFile.FileType.RUNTIME_PROPERTIES)) {
          generateRuntimePropertiesConfigs(implyNodeTypeNode,
                                           cluster,
                                           account,
                                           implyNodeType,
                                           instanceType,
                                           configRequestBody,
                                           configFile,
                                           hash
          );
        } else {
          // withObject runs before the null check, so the target map exists even when the file is
          // then skipped.
          ObjectNode files = implyNodeTypeNode.withObject(
              isSecretConfigFile(configFile) ? "secretConfigFiles" : "configFiles");
          byte[] contents = generateCustomConfigFile(cluster, account, configRequestBody, configFile);

          // A file that generates no content is neither written nor hashed.
          if (contents == null) {
            continue;
          }

          hash.add(contents, 0, contents.length);

          String stringContent = isSecretConfigFile(configFile)
                                 ? Base64.getEncoder().encodeToString(contents)
                                 : new String(contents, StandardCharsets.UTF_8);

          files.put(fileName, stringContent);
        }
      }
    }
    catch (IOException e) {
      // The IOException is rethrown unchecked as ISE so callers need no checked handling.
      throw new ISE("Unable to generate runtime properties.");
    }
  }

  /**
   * A null service type renders the whole node's files into the node section itself.
   */
  protected void generateConfigRequestBodyConfigs(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType
  ) throws IOException
  {
    generateConfigRequestBodyConfigs(implyNodeTypeNode, cluster, account, implyNodeType, instanceType, null);
  }

  /**
   * With a service type, files go into that service's sub-object and the filter keeps only its
   * files. The hash, seeded with 0, takes the files, then the bundle id, then the user file paths
   * and any subclass extras, and is written as a decimal annotation.
   */
  protected void generateConfigRequestBodyConfigs(
      ObjectNode implyNodeTypeNode,
      Cluster cluster,
      Account account,
      ImplyNodeType implyNodeType,
      String instanceType,
      ServiceType serviceType
  ) throws IOException
  {
    ObjectNode configNode = implyNodeTypeNode;
    if (serviceType != null) {
      configNode =  implyNodeTypeNode.withObject(serviceType.getName());
    }

    // The request always names the node's own service type and tier, even when a single service is
    // being rendered.
    final ConfigRequestBody configRequestBody = ConfigRequestBody
        .builder()
        .clusterId(cluster.getClusterId())
        .instanceType(instanceType)
        .instanceTier(implyNodeType.getTierNumber())
        .serviceTypes(ImmutableList.of(implyNodeType.getServiceType()))
        .configVersion(cluster.getVersion())
        .build();

    MurmurHash3.IncrementalHash32x86 hash = new MurmurHash3.IncrementalHash32x86();
    hash.start(0);

    generateConfigBundleConfigs(configNode, cluster, account, implyNodeType, instanceType, configRequestBody, serviceType, hash);

    // add the bundle id and the user file paths to the hash
    ObjectNode files = configNode.withObject("configFiles");
    // Hashing the bundle id makes a version change alter the annotation even when no file content
    // changes.
    String bundleId = cluster.getImplyVersionFull().getBundleId();
    byte[] bundleIdBytes = bundleId.getBytes(StandardCharsets.UTF_8);
    hash.add(bundleIdBytes, 0, bundleIdBytes.length);

    String userFilePaths = generateExtendedUserFilePaths(cluster,account,configRequestBody);
    // The userFilePaths entry is written and hashed only when there is at least one path.
    if (!Strings.isNullOrEmpty(userFilePaths)) {
      files.put(String.format(
          "%s/%s", getConfigBundleBasePath(cluster, implyNodeType),
          "userFilePaths"),
                userFilePaths);
      byte[] userFilePathsBytes = userFilePaths.getBytes(StandardCharsets.UTF_8);
      hash.add(userFilePathsBytes,0, userFilePathsBytes.length);
    }

    addAdditionalHashValues(cluster, account, hash);

    // end() returns a signed int, so the annotation can be negative, such as "-12345".
    configNode.withObject("annotations")
              .put("imply.io/configHash", String.format("%d", hash.end()));
  }

  /**
   * PEON nodes and immutable containers read configs in place from opt/imply; otherwise configs go
   * to opt/staged. Both are relative paths with no leading slash.
   */
  private String getConfigFileMountPath(Cluster cluster, ImplyNodeType implyNodeType)
  {
    if (implyNodeType.getNodeServiceType().equals(ImplyNodeType.ImplyNodeServiceType.PEON)
        || isImmutableEnabled(cluster)) {
      return "opt/imply";
    } else {
      // other nodes have their configs staged
      return "opt/staged";
    }
  }

  protected String getConfigBundleBasePath(Cluster cluster, ImplyNodeType implyNodeType)
  {
    // For example "opt/imply/conf" or "opt/staged/conf"; every rendered file name is prefixed with
    // this.
    return String.format("%s/conf", getConfigFileMountPath(cluster, implyNodeType));
  }

  @Override
  protected byte[] generateCustomLog4jFile(
      Cluster cluster, Account account,
      String instanceType,
      DruidConfigFile druidConfigFile,
      ConfigRequestBody configRequestBody
  ) throws IOException
  {
    // With immutable containers, one of two log4j files is chosen by the JSON template layout flag
    // and read through the system class loader; if the resource is missing, the parent's file is
    // used. Without the flag the parent's file is always used.
    if (isImmutableEnabled(cluster)) {
      final String resource = onPremKubernetesManagerConfig.isEnableJsonTemplateLayout()
                        ? "druid/_common/log4j2-immutable-json-template.xml"
                        : "druid/_common/log4j2-immutable.xml";
      try (InputStream stream = ClassLoader.getSystemResourceAsStream(
          resource
      )) {
        return stream != null ? IOUtils.toByteArray(stream) : super.generateCustomLog4jFile(
            cluster,
            account,
            instanceType,
            druidConfigFile,
            configRequestBody
        );
      }
    } else {
      return super.generateCustomLog4jFile(cluster, account, instanceType, druidConfigFile, configRequestBody);
    }
  }

  @Override
  protected List<UserFile> rewritePaths(
      Cluster cluster,
      List<UserFile> original,
      String accountId,
      Boolean isTLSEnabled,
      String instanceType
  )
  {
    // With immutable containers user file paths are returned unchanged; otherwise the parent
    // rewrites them.
    if (isImmutableEnabled(cluster)) {
      return original;
    } else {
      return super.rewritePaths(cluster, original, accountId, isTLSEnabled, instanceType);
    }
  }

  /**
   * Gates everything that renders config files into the values, the env placeholder for druid.host
   * and the per-service sections.
   */
  protected boolean isImmutableEnabled(final Cluster cluster)
  {
    return FeatureFlag.enabledForCluster(cluster, FeatureFlags.IMMUTABLE_CONTAINERS, getRefreshableConstants());
  }

  /**
   * True only with immutable containers and either the MASTER node type with the master flag or
   * the QUERY node type with the query flag; data and extra tiers never get single-service pods.
   */
  protected boolean isSingleServicePodsEnabled(final Cluster cluster, ImplyNodeType implyNodeType)
  {
    return isImmutableEnabled(cluster) && (
                                                (FeatureFlag.enabledForCluster(
                                                    cluster,
                                                    FeatureFlags.SINGLE_SERVICE_MASTER_PODS,
                                                    getRefreshableConstants()
                                                ) && ImplyNodeType.MASTER.equals(implyNodeType))
                                                || (FeatureFlag.enabledForCluster(
                                                cluster,
                                                FeatureFlags.SINGLE_SERVICE_QUERY_PODS,
                                                getRefreshableConstants()
                                            ) && ImplyNodeType.QUERY.equals(implyNodeType))
                                            );
  }
}
