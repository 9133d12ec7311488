/*
 * Holds process-wide settings, which Jackson binds from JSON keys (some dotted, such as dev.*) or
 * the Lombok builder assembles, and derives platform and service-role checks from them.
 * Initialized fields without @Builder.Default get their value only through the no-args
 * constructor, which Jackson uses. The builder leaves those fields at Java defaults (false or
 * null). toString prints a subset of the fields and masks the Grove password.
 */
package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.model.DefaultsUpdateType;
import io.imply.cloud.model.Environment;
import io.imply.cloud.model.Platform;
import io.imply.cloud.util.ToStringBuilder;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import org.joda.time.Period;

@Builder(builderClassName = "Builder", toBuilder = true)
@Getter
@NoArgsConstructor
@AllArgsConstructor(access = AccessLevel.PRIVATE)
public class ApplicationConfig
{
  /**
   * isManager and isConfigServer compare serviceName with these exact strings, so any other
   * serviceName, including null, makes both false.
   */
  public static final String MANAGER_CLASS_NAME = "io.imply.cloud.manager.CliManager";
  public static final String CONFIG_SERVER_CLASS_NAME = "io.imply.cloud.configurator.CliConfigServer";

  @JsonProperty
  @lombok.Builder.Default
  private Platform platform = Platform.ONPREM;

  @JsonProperty
  @lombok.Builder.Default
  private Environment environment = Environment.PROD;

  @JsonProperty
  private boolean kubernetesMode = false;

  @JsonProperty
  private String serviceName;

  @JsonProperty
  @lombok.Builder.Default
  private Integer numWorkerThreads = 20;

  @JsonProperty("dev.mode")
  private boolean developmentMode = false;

  @JsonProperty("dev.useMocks")
  private boolean useMocks = false;

  @JsonProperty("dev.useLocalhostForHostList")
  private boolean useLocalhostForHostList = false;

  @JsonProperty("dev.startingClusterNumber")
  private Integer startingClusterNumber = 0;

  @JsonProperty("dev.awaitMiddleManagerIdleDelay")
  private Integer awaitMiddleManagerIdleDelay = 60;

  @JsonProperty("dev.awaitTaskStatusDelay")
  private Integer awaitTaskStatusDelay = 60;

  @JsonProperty("dev.earlyHandoffDelay")
  @lombok.Builder.Default
  private Integer earlyHandoffDelay = 90;

  @JsonProperty("dev.awaitSegmentsAvailableDelay")
  @lombok.Builder.Default
  private Integer awaitSegmentsAvailableDelay = 90;

  @JsonProperty
  private boolean skipRewriteUrlForGroveServer = false;

  @JsonProperty
  private boolean disablePersistenceCache = false;

  @JsonProperty
  @Accessors(fluent = true)
  @Getter(onMethod_ = @JsonProperty)
  private boolean useTls = false;

  @JsonProperty
  @Accessors(fluent = true)
  @Getter(onMethod_ = @JsonProperty)
  private boolean useAuthentication = false;

  @JsonProperty("grove.username")
  private String groveUsername;

  @JsonProperty("grove.password")
  private String grovePassword;

  @JsonProperty
  private DefaultsUpdateType defaultsUpdateType = DefaultsUpdateType.DISABLED;

  @JsonProperty("dev.skipPackageValidation")
  private boolean skipPackageValidation = false;

  /**
   * Joda parses this as an ISO-8601 period, so PT10S is ten seconds.
   */
  @JsonProperty
  @lombok.Builder.Default
  private Period druidApiClientTimeout = new Period("PT10S");

  public boolean isOnPrem()
  {
    // Calling equals on the constant first keeps a null platform from throwing; a null platform
    // makes every platform check false.
    return Platform.ONPREM.equals(platform);
  }

  public boolean isAWS()
  {
    return Platform.AWS.equals(platform);
  }

  public boolean isSaaS()
  {
    return Platform.SAAS.equals(platform);
  }

  public boolean isIOW()
  {
    return Platform.IOW.equals(platform);
  }

  public boolean isGroveBased()
  {
    // ONPREM and SAAS count as Grove-based; AWS and IOW do not.
    return isOnPrem() || isSaaS();
  }

  public boolean isManager()
  {
    return MANAGER_CLASS_NAME.equals(serviceName);
  }

  public boolean isConfigServer()
  {
    return CONFIG_SERVER_CLASS_NAME.equals(serviceName);
  }

  public boolean useGroveAuthentication()
  {
    // Both credentials must be non-null, and empty strings still count as present.
    return groveUsername != null && grovePassword != null;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("platform", platform)
        .append("kubernetesMode", kubernetesMode)
        .append("serviceName", serviceName)
        .append("numWorkerThreads", numWorkerThreads)
        .append("developmentMode", developmentMode)
        .append("useMocks", useMocks)
        .append("useLocalhostForHostList", useLocalhostForHostList)
        .append("startingClusterNumber", startingClusterNumber)
        .append("skipRewriteUrlForGroveServer", skipRewriteUrlForGroveServer)
        .append("disablePersistenceCache", disablePersistenceCache)
        .append("useTls", useTls)
        .append("useAuthentication", useAuthentication)
        .append("groveUsername", groveUsername)
        .append("grovePassword", "*****************")
        .append("defaultsUpdateType", defaultsUpdateType)
        .toString();
  }
}
