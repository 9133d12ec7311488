/*
 * Binds refresh settings from JSON and derives a set of config file paths from an optional prefix
 * and the injected application config's environment flags. The Jackson creator takes the prefix
 * and the injected ApplicationConfig, then fills every path field through
 * generateDefaultConfigPath; other JSON properties are set after construction and can replace
 * those defaults. Getters for the repository host, query parameters and period apply environment
 * or skip-refresh fallbacks at read time, and toString masks the secret key and password.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.Constants;
import io.imply.cloud.persistence.PasswordProvider;
import io.imply.cloud.util.ToStringBuilder;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Period;

/**
 * A config for refreshable constants
 */
@Getter
public class RefreshableConstantsConfig
{
  /**
   * Injected by Jackson rather than read from JSON; the path defaults, host, period and toString
   * all branch on its development-mode or on-prem flags.
   */
  private final ApplicationConfig applicationConfig;

  @JsonProperty
  private String s3Region = "us-east-1";

  @JsonProperty
  private String s3Bucket = "imply-cloud";

  @JsonProperty
  private String basePath;

  @JsonProperty
  private String httpRepositoryHost;

  @JsonProperty
  private Integer httpTimeout = Constants.HTTP_CLIENT_TIMEOUT_IN_SECONDS;

  /**
   * Immutable default; getHttpQueryParams changes only a copy, so the stored map is not modified
   * there.
   */
  @JsonProperty
  private Map<String, String> httpQueryParams = ImmutableMap.of(
      "refresh", "true",
        "timeout",
      String.valueOf(Constants.GROVE_REPO_DEFAULT_TIMEOUT_IN_SECONDS)
  );

  /**
   * When true, getHttpQueryParams reports refresh as false while the stored map keeps its own
   * value.
   */
  @JsonProperty
  private boolean skipRefresh = false;

  /**
   * Null unless configured; getPeriod then supplies an environment-based default.
   */
  @JsonProperty
  private Period period;

  @JsonProperty
  private String prefix;

  @JsonProperty
  private String implyVersionsKey;

  @JsonProperty
  private String amiForRegionKey;

  @JsonProperty
  private String masterInstanceTypesKey;

  @JsonProperty
  private String queryInstanceTypesKey;

  @JsonProperty
  private String dataInstanceTypesKey;

  @JsonProperty
  private String dbInstanceTypesKey;

  @JsonProperty
  private String ingestInstanceTypesKey;

  @JsonProperty
  private String druidInstanceTypeConfigurationsKey;

  @JsonProperty
  private String druidExtensionsKey;

  @JsonProperty
  private String pivotConfigurationsKey;

  @JsonProperty
  private String clusterHealthCheckExclusionsKey;

  @JsonProperty
  private String featureFlagsKey;

  @JsonProperty
  private String additionalFilesKey;

  @JsonProperty
  private String druidConfigurationsKey;

  @JsonProperty
  private String coldTierClusterSizeDetailsKey;

  @JsonProperty
  private String projectSizeMapKey;

  @JsonProperty
  private String projectPlanListKey;

  @JsonProperty
  private String dataUnitTypeMapKey;

  @JsonProperty
  private String masterUnitTypeMapKey;

  @JsonProperty
  private String queryUnitTypeMapKey;

  @JsonProperty
  private String keycloakResourceSpecificationsKey;

  /**
   * Holds a generated file path like the fields ending in Key, though it lacks that suffix.
   */
  @JsonProperty
  private String druidRoleMappings;

  @JsonProperty
  private String licenseEntitlementsKey;

  /**
   * Printed through its own toString in toString below, unlike secretKey, which is replaced by a
   * fixed mask.
   */
  @JsonProperty
  private PasswordProvider accessKey;

  @JsonProperty
  private PasswordProvider secretKey;

  @JsonProperty
  private String username;

  @JsonProperty
  private String password;

  /**
   * Presets the config file keys from the prefix and the environment.
   * @param prefix File prefix
   * @param applicationConfig Application config for environment properties
   */
  @JsonCreator
  public RefreshableConstantsConfig(
      @JsonProperty("prefix") String prefix,
      @JacksonInject ApplicationConfig applicationConfig
  )
  {
    // Both fields must be set before the path calls below, because generateDefaultConfigPath reads
    // prefix and applicationConfig; applicationConfig must be non-null, since its development flag
    // is evaluated even when prefix is present.
    this.applicationConfig = applicationConfig;
    this.prefix = prefix;

    /* Files */
    this.implyVersionsKey = generateDefaultConfigPath("implyVersions");
    // Example: prefix "beta" gives config/beta-amiForRegionVersioned.json; a null or blank prefix
    // in development mode gives config/local-dev-amiForRegionVersioned.json.
    this.amiForRegionKey = generateDefaultConfigPath("amiForRegionVersioned");
    this.masterInstanceTypesKey = generateDefaultConfigPath("masterInstanceTypes");
    this.queryInstanceTypesKey = generateDefaultConfigPath("queryInstanceTypes");
    this.dataInstanceTypesKey = generateDefaultConfigPath("dataInstanceTypes");
    this.dbInstanceTypesKey = generateDefaultConfigPath("dbInstanceTypes");
    this.ingestInstanceTypesKey = generateDefaultConfigPath("ingestInstanceTypes");
    this.druidInstanceTypeConfigurationsKey = generateDefaultConfigPath("druidInstanceTypeConfigurationsVersioned");
    this.druidExtensionsKey = generateDefaultConfigPath("druidExtensions");
    this.pivotConfigurationsKey = generateDefaultConfigPath("pivotConfigurations");
    this.clusterHealthCheckExclusionsKey  = generateDefaultConfigPath("clusterHealthCheckExclusions");
    this.featureFlagsKey = generateDefaultConfigPath("featureFlags");
    this.additionalFilesKey = generateDefaultConfigPath("additionalFiles");
    this.druidConfigurationsKey = generateDefaultConfigPath("druidConfigurations");
    this.coldTierClusterSizeDetailsKey = generateDefaultConfigPath("coldTierClusterSizeDetails");
    this.projectSizeMapKey = generateDefaultConfigPath("projectSizeMap");
    this.projectPlanListKey = generateDefaultConfigPath("projectPlanList");
    this.keycloakResourceSpecificationsKey = generateDefaultConfigPath("keycloakResourceSpecifications");
    this.druidRoleMappings = generateDefaultConfigPath("druidRoleMappings");
    this.licenseEntitlementsKey = generateDefaultConfigPath("licenseEntitlements");
    this.dataUnitTypeMapKey = generateDefaultConfigPath("dataUnitTypeMap");
    this.masterUnitTypeMapKey = generateDefaultConfigPath("masterUnitTypeMap");
    this.queryUnitTypeMapKey = generateDefaultConfigPath("queryUnitTypeMap");
  }

  /**
   * Base URL of the HTTP repository, chosen by environment unless configured
   * @return The repository URL
   */
  public String getHttpRepositoryHost()
  {
    // A configured host wins; otherwise development mode selects the first fixed URL and every
    // other mode the second.
    return httpRepositoryHost != null
        ? httpRepositoryHost
        : applicationConfig.isDevelopmentMode()
        ? "https://s3.amazonaws.com/static.vendor.example/onprem"
        : "https://static.vendor.example/onprem";
  }

  /**
   * Build query parameters - swaps refresh to false when skipRefresh is set
   * @return the map with the correct params
   */
  public Map<String, String> getHttpQueryParams()
  {
    // The null check lets a configured null map pass through unchanged, so callers can receive
    // null.
    if (isSkipRefresh() && this.httpQueryParams != null) {
      // Copy into a mutable HashMap because the default is an ImmutableMap and the stored map must
      // keep its configured refresh value; with the defaults, the result is refresh=false plus the
      // unchanged timeout entry.
      final Map<String, String> myHttpQueryParams = new HashMap<>(this.httpQueryParams);
      myHttpQueryParams.put("refresh", "false");
      return myHttpQueryParams;
    }
    return this.httpQueryParams;
  }

  /**
   * Refresh period, longer for on-prem unless configured
   * @return the period
   */
  public Period getPeriod()
  {
    // The defaults are ISO-8601 durations: 15 minutes on-prem and 5 minutes otherwise; a new
    // Period is built on each call when none is configured.
    return period != null ? period
                          : applicationConfig.isOnPrem()
                            ? new Period("PT15M")
                            : new Period("PT5M");
  }

  @Override
  public String toString()
  {
    // With no ApplicationConfig, or when on-prem, this falls back to Object.toString, which prints
    // only the class name and hash code, so no field values appear.
    if (this.applicationConfig == null || this.applicationConfig.isOnPrem()) {
      return super.toString();
    }

    // Period goes through getPeriod so the effective default is shown, while httpRepositoryHost
    // and httpQueryParams show the raw fields rather than the environment- or
    // skip-refresh-adjusted values; secretKey and password are always printed as a fixed mask.
    return new ToStringBuilder(this)
        .append("s3Region", s3Region)
        .append("s3Bucket", s3Bucket)
        .append("httpRepositoryHost", httpRepositoryHost)
        .append("httpQueryParams", httpQueryParams)
        .append("skipRefresh", skipRefresh)
        .append("httpTimeout", httpTimeout)
        .append("period", getPeriod())
        .append("implyVersionsKey", getImplyVersionsKey())
        .append("amiForRegionKey", getAmiForRegionKey())
        .append("masterInstanceTypesKey", getMasterInstanceTypesKey())
        .append("queryInstanceTypesKey", getQueryInstanceTypesKey())
        .append("dataInstanceTypesKey", getDataInstanceTypesKey())
        .append("dbInstanceTypesKey", getDbInstanceTypesKey())
        .append("ingestInstanceTypesKey", getIngestInstanceTypesKey())
        .append("druidInstanceTypeConfigurationsKey", getDruidInstanceTypeConfigurationsKey())
        .append("druidExtensionsKey", getDruidExtensionsKey())
        .append("pivotConfigurationsKey", getPivotConfigurationsKey())
        .append("clusterHealthCheckExclusionsKey", getClusterHealthCheckExclusionsKey())
        .append("featureFlagsKey", getFeatureFlagsKey())
        .append("additionalFilesKey", getAdditionalFilesKey())
        .append("druidConfigurationsKey", getDruidConfigurationsKey())
        .append("coldTierClusterSizeDetailsKey", getColdTierClusterSizeDetailsKey())
        .append("projectSizeMapKey", getProjectSizeMapKey())
        .append("projectPlanListKey", getProjectPlanListKey())
        .append("keycloakResourceSpecificationsKey", getKeycloakResourceSpecificationsKey())
        .append("druidRoleMappings", getDruidRoleMappings())
        .append("licenseEntitlementsKey", getLicenseEntitlementsKey())
        .append("dataUnitTypeMapKey", getDataUnitTypeMapKey())
        .append("masterUnitTypeMapKey", getMasterUnitTypeMapKey())
        .append("queryUnitTypeMapKey", getQueryUnitTypeMapKey())
        .append("accessKey", accessKey)
        .append("secretKey", "*****************")
        .append("username", username)
        .append("password", "*****************")
        .toString();
  }

  /**
   * Builds config/<prefix>-<key>.json, substituting local-dev or prod when prefix is null, empty
   * or whitespace only; e.g. prefix "  " outside development mode with key featureFlags yields
   * config/prod-featureFlags.json.
   */
  private String generateDefaultConfigPath(String key)
  {
    return String.format(
        "config/%s-%s.json",
        StringUtils.defaultIfBlank(prefix, applicationConfig.isDevelopmentMode() ? "local-dev" : "prod"),
        key
    );
  }

  public PasswordProvider getAccessKey()
  {
    return accessKey;
  }

  public PasswordProvider getSecretKey()
  {
    return secretKey;
  }
}
