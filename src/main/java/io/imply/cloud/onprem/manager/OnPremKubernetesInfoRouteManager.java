/*
 * Supplies Kubernetes-specific defaults for on-prem clusters by overriding two hooks of
 * OnPremInfoRouteManager. getDefaultCluster builds a default cluster spec. It replaces whatever
 * ZooKeeper it is given with an external one named after the Helm release generated for the
 * cluster id, and it fixes node counts and a single data tier. getDefaultsAndSupportedValues makes
 * a fresh random cluster id and gets the default spec from the inherited getDefaultClusterSpec. It
 * pairs that spec with the supported instance types, versions, Druid extensions and tarball
 * extensions. The injected K8sUtilsProvider is used only to look up Helm utilities for a cluster
 * id.
 */
package io.imply.cloud.onprem.manager;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.ConfigServerConfig;
import io.imply.cloud.config.CreationAgentConfig;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.DefaultsAndSupportedValues;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.UserFile;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.model.metadatastorage.MetadataStorage;
import io.imply.cloud.model.zookeeper.ExternalZooKeeper;
import io.imply.cloud.model.zookeeper.ZooKeeper;
import io.imply.cloud.onprem.model.OnPremCluster;
import io.imply.cloud.onprem.util.K8sUtilsProvider;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.ImplyVersionHelper;
import io.imply.cloud.util.InstanceTypeHelper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public class OnPremKubernetesInfoRouteManager extends OnPremInfoRouteManager
{
  /**
   * Gives per-cluster Helm utilities, used only to derive the ZooKeeper host name from the release
   * name.
   */
  private final K8sUtilsProvider k8sUtilsProvider;

  @Inject
  public OnPremKubernetesInfoRouteManager(
      ClusterDataManager clusterDataManager,
      CreationAgentConfig creationAgentConfig,
      DefaultsConfig defaultsConfig,
      ApplicationConfig applicationConfig,
      ObjectMapper objectMapper,
      ConfigServerConfig configServerConfig,
      ImplyVersionHelper implyVersionHelper,
      AccountDataManager accountDataManager,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper,
      K8sUtilsProvider k8sUtilsProvider)
  {
    // Every shared dependency goes to the base class; applicationConfig, instanceTypeHelper,
    // implyVersionHelper, clusterDataManager and refreshableConstants used below are inherited
    // from it.
    super(
        clusterDataManager,
        creationAgentConfig,
        defaultsConfig,
        applicationConfig,
        objectMapper,
        configServerConfig,
        implyVersionHelper,
        accountDataManager,
        refreshableConstants,
        instanceTypeHelper
    );
    this.k8sUtilsProvider = k8sUtilsProvider;
  }

  @Override
  protected OnPremCluster getDefaultCluster(
      String clusterId,
      ImplyVersion implyVersion,
      MetadataStorage metadataStorage,
      ZooKeeper zk,
      DeepStorage deepStorage,
      List<String> featureFlags,
      Map<String, String> userExtensions,
      List<UserFile> customFiles
  )
  {
    // The zk argument is overwritten rather than used. The release name is generated from a
    // throwaway cluster that carries only the id, then suffixed, so a release "r1" gives host
    // "r1-zookeeper", paired with "/druid".
    zk = new ExternalZooKeeper(String.format(
        "%s-zookeeper",
        k8sUtilsProvider.getHelmUtilsFromCluster(clusterId)
                        .generateReleaseNameForCluster(OnPremCluster.builder().withClusterId(clusterId).build(),
                                                       applicationConfig)
    ), "/druid");

    // Sizing is fixed: three master nodes and one query node. There is one data tier keyed 1,
    // named "_default_tier", with the default data type, the value 1 and the default tier
    // priority. withDefaultsForUnset then fills the remaining fields, and
    // withSensitiveFieldsMasked is applied before build.
    return OnPremCluster.builder()
                        .withClusterId(clusterId)
                        .withImplyVersion(implyVersion.getVersion())
                        .withImplyVersionFull(implyVersion)
                        .withMasterInstanceType(
                            instanceTypeHelper.getDefaultInstanceTypeForNodeType(ImplyNodeType.MASTER)
                        )
                        .withQueryInstanceType(
                            instanceTypeHelper.getDefaultInstanceTypeForNodeType(ImplyNodeType.QUERY)
                        )
                        .withMasterInstanceCount(3)
                        .withQueryInstanceCount(1)
                        .withDataInstanceTiers(
                            ImmutableMap.of(
                                1,
                                new InstanceTier(
                                    "_default_tier",
                                    instanceTypeHelper.getDefaultInstanceTypeForNodeType(ImplyNodeType.DATA),
                                    1,
                                    Constants.DRUID_SERVER_TIER_PRIORITY_DEFAULT
                                )
                            )
                        )
                        .withMetadataStorage(metadataStorage)
                        .withZooKeeper(zk)
                        .withDeepStorage(deepStorage)
                        .withFeatureFlags(featureFlags)
                        .withUserExtensions(userExtensions)
                        .withCustomFiles(customFiles)
                        .withDefaultsForUnset(applicationConfig, true, instanceTypeHelper)
                        .withSensitiveFieldsMasked()
                        .build();
  }

  @Override
  public DefaultsAndSupportedValues getDefaultsAndSupportedValues(String accountId)
  {
    // Each call gets a new random id, and its first eight characters form the second argument. For
    // example, id "3f2a9c1e-..." gives "druid_3f2a9c1e"; a UUID string is always at least eight
    // characters, so substring cannot fail.
    String clusterId = UUID.randomUUID().toString();
    // The two null slots are left empty. The version list also includes versions tied to this
    // account, looked up through clusterDataManager.
    return new DefaultsAndSupportedValues(
        getDefaultClusterSpec(clusterId, String.format("druid_%s", clusterId.substring(0, 8))),
        instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.MASTER),
        instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.QUERY),
        instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.DATA),
        null,
        implyVersionHelper.getSupportedImplyVersionsIncludingAccountVersions(accountId, clusterDataManager),
        refreshableConstants.getDruidExtensions(),
        Constants.SUPPORTED_TARBALL_EXTENSIONS,
        null
    );
  }
}
