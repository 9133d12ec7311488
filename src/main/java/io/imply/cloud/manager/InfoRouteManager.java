package io.imply.cloud.manager;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.config.CreationAgentConfig;
import io.imply.cloud.config.OtelCollectorConfig;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.DefaultsAndSupportedValues;
import io.imply.cloud.model.DefaultsAndSupportedValuesForVersion;
import io.imply.cloud.model.DruidExtensions;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyVersion;
import io.imply.cloud.model.OtelCollector;
import io.imply.cloud.model.Pivot;
import io.imply.cloud.model.druid.DeepStorage;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ImplyVersionHelper;
import io.imply.cloud.util.InstanceTypeHelper;

/**
 * Answers GET /manager/v1/info: the default cluster spec and the values a new cluster may use
 * (platform specific, in the subclasses), and GET /manager/v1/info/{version}: what one version
 * supports.
 */
public abstract class InfoRouteManager
{
  protected final ClusterDataManager clusterDataManager;
  protected final ApplicationConfig applicationConfig;
  protected final ImplyVersionHelper implyVersionHelper;
  protected final AccountDataManager accountDataManager;
  protected final RefreshableConstants refreshableConstants;
  protected final InstanceTypeHelper instanceTypeHelper;
  private final OtelCollectorConfig otelCollectorConfig;

  /**
   * @param otelCollectorConfig the collector offered by default; null offers none
   */
  public InfoRouteManager(
      ClusterDataManager clusterDataManager,
      CreationAgentConfig creationAgentConfig,
      ApplicationConfig applicationConfig,
      ImplyVersionHelper implyVersionHelper,
      AccountDataManager accountDataManager,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper,
      OtelCollectorConfig otelCollectorConfig
  )
  {
    this.clusterDataManager = clusterDataManager;
    this.applicationConfig = applicationConfig;
    this.implyVersionHelper = implyVersionHelper;
    this.accountDataManager = accountDataManager;
    this.refreshableConstants = refreshableConstants;
    this.instanceTypeHelper = instanceTypeHelper;
    this.otelCollectorConfig = otelCollectorConfig;
  }

  /**
   * The default cluster spec and the supported versions, extensions and instance types.
   *
   * @param accountId the account asking, whose own cluster versions are included; may be null
   */
  public abstract DefaultsAndSupportedValues getDefaultsAndSupportedValues(String accountId);

  /**
   * For a version the account may use (a supported one, a hidden one it is allowed to see, or one
   * its clusters run): the Druid extensions, the feature flags allowed on this platform and
   * account, the deep storage types and Pivot types that cluster validation accepts, and the
   * default collector. An unknown version is a 400.
   */
  public DefaultsAndSupportedValuesForVersion getDefaultsAndSupportedValuesForVersion(String accountId, String version)
  {
    final ImplyVersion implyVersion =
        implyVersionHelper.lookupImplyVersionIncludingAccountVersions(version, accountId, clusterDataManager);
    if (implyVersion == null) {
      throw new IAE("Unsupported implyVersion [%s]", version);
    }

    final Account account = accountId == null ? null : accountDataManager.getOrNull(accountId);

    return new DefaultsAndSupportedValuesForVersion(
        DruidExtensions.getForImplyVersion(implyVersion, refreshableConstants),
        FeatureFlag.getForImplyVersionAndPlatform(implyVersion, applicationConfig, account, refreshableConstants),
        DeepStorage.getForImplyVersion(implyVersion, applicationConfig, refreshableConstants).keySet(),
        Pivot.getForImplyVersion(implyVersion, applicationConfig).keySet(),
        OtelCollector.getDefaultConfig(otelCollectorConfig)
    );
  }
}
