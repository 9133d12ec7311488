/*
 * Validates per-service custom Druid property text, keyed by DruidConfigFile's custom-property
 * keys, and returns a list of constraint violations. The entry method parses the text for each
 * service, and for Historical and MiddleManager each tier, into a map. It then pairs that map with
 * a list of PropertyValidationEntry rules (property name, severity, quickstart value).
 * validateServiceProperties sorts the rules into three groups: missing required, missing
 * recommended, and set to the quickstart value. It adds at most one violation per non-empty group,
 * or a single error when the map is null. For tiered services, the untiered properties and the
 * tier's own properties are combined with MapUtils.putAll before validation.
 */
package io.imply.cloud.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import io.imply.cloud.UIUrls;
import io.imply.cloud.config.DefaultsConfig;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.ImplyConstraintViolation;
import io.imply.cloud.model.ServiceTier;
import io.imply.cloud.model.ServiceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ClusterValidationHelper
{
  /**
   * One property rule. Severity decides whether a missing value becomes an error or a warning.
   * defaultValue holds the quickstart value, which is compared as text against the configured
   * value.
   */
  private static class PropertyValidationEntry
  {
    private final String name;
    private final ImplyConstraintViolation.Severity severity;
    private final String defaultValue;

    private PropertyValidationEntry(String name, ImplyConstraintViolation.Severity severity, Object defaultValue)
    {
      this.name = name;
      this.severity = severity;
      // The default is stored as a string because it is compared with parsed property text; for
      // example, an Integer 8 becomes "8". A null default never equals a configured value, since
      // only non-empty values reach that comparison.
      this.defaultValue = (defaultValue != null) ? defaultValue.toString() : null;
    }

    private boolean isWarn()
    {
      return ImplyConstraintViolation.Severity.WARNING.equals(this.severity);
    }

    private boolean isError()
    {
      return ImplyConstraintViolation.Severity.ERROR.equals(this.severity);
    }

    private static PropertyValidationEntry warn(String name, Object defaultValue)
    {
      return new PropertyValidationEntry(name, ImplyConstraintViolation.Severity.WARNING, defaultValue);
    }

    private static PropertyValidationEntry error(String name, Object defaultValue)
    {
      return new PropertyValidationEntry(name, ImplyConstraintViolation.Severity.ERROR, defaultValue);
    }
  }

  /**
   * Validates the custom Druid properties of each service and tier. Generates errors for missing required
   * properties and warnings for missing recommended properties or properties left at their quickstart values.
   *
   * @param properties Expected to be a map with keys corresponding to the custom Druid properties keys of
   *                   DruidConfigFile and values that are the .properties-formatted output.
   */
  public static List<ImplyConstraintViolation> validateCustomDruidProperties(Map<String, String> properties)
  {
    List<ImplyConstraintViolation> results = new ArrayList<>();

    if (properties == null) {
      // A null input produces exactly this one error, and no service is checked.
      results.add(ImplyConstraintViolation.error("customDruidProperties", "[customDruidProperties] is a required field"));
      return results;
    }

    // Coordinator
    validateCoordinatorProperties(results, getDruidPropertiesByService(properties, ServiceType.COORDINATOR, null));

    // Overlord
    validateOverlordProperties(results, getDruidPropertiesByService(properties, ServiceType.OVERLORD, null));

    // Broker
    validateBrokerProperties(results, getDruidPropertiesByService(properties, ServiceType.BROKER, null));

    // Routers
    validateRouterProperties(results, getDruidPropertiesByService(properties, ServiceType.ROUTER, null));

    // Historical, Tier 1 (default historical tier)
    Map<String, String> commonHistoricalProps = getDruidPropertiesByService(properties, ServiceType.HISTORICAL, null);
    // Tier-1 properties are stored under their own key, separate from the untiered Historical key,
    // and are validated together with the untiered ones.
    Map<String, String> tier1HistoricalProps = getDruidPropertiesByService(properties, ServiceType.HISTORICAL, ServiceTier.TIER_1);
    validateHistoricalProperties(
        results,
        MapUtils.putAll(commonHistoricalProps, tier1HistoricalProps),
        ServiceTier.TIER_1
    );

    // Historical, all other tiers
    properties.keySet()
              .stream()
              .filter(
                  key -> key.contains(ServiceType.HISTORICAL.getCustomDruidPropertiesKey()) &&
                         !key.equals(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.HISTORICAL, null)) &&
                         !key.equals(DruidConfigFile.getCustomDruidPropertiesKey(
                             ServiceType.HISTORICAL,
                             ServiceTier.TIER_1
                         ))
              )
              .forEach(key -> {
                // The tier is taken from the text after the Historical key inside the property
                // key. split treats that key as a regular expression, and element 1 is the piece
                // after its first occurrence.
                ServiceTier serviceTier = ServiceTier.fromSuffix(
                    key.split(ServiceType.HISTORICAL.getCustomDruidPropertiesKey())[1]);
                Map<String, String> historicalProps = getDruidPropertiesByService(
                    properties,
                    ServiceType.HISTORICAL,
                    serviceTier
                );
                // A tier whose parsed properties are empty is skipped, so it adds no violations.
                if (!historicalProps.isEmpty()) {
                  validateHistoricalProperties(
                      results,
                      MapUtils.putAll(commonHistoricalProps, historicalProps),
                      serviceTier
                  );
                }
              });

    // MiddleManager, Tier 1 (default mm/peon tier)
    Map<String, String> commonMiddleManagerProps = getDruidPropertiesByService(
        properties,
        ServiceType.MIDDLE_MANAGER,
        null
    );
    // Tier-1 MiddleManager properties are combined with the untiered ones, just as for Historical.
    Map<String, String> tier1MMProps =
        getDruidPropertiesByService(properties, ServiceType.MIDDLE_MANAGER, ServiceTier.TIER_1);
    validateMiddleManagerProperties(results,
                                    MapUtils.putAll(commonMiddleManagerProps, tier1MMProps),
                                    ServiceTier.TIER_1
    );

    // MiddleManager, all other tiers
    properties.keySet()
              .stream()
              .filter(
                  key -> key.contains(ServiceType.MIDDLE_MANAGER.getCustomDruidPropertiesKey()) &&
                         !key.equals(DruidConfigFile.getCustomDruidPropertiesKey(ServiceType.MIDDLE_MANAGER)) &&
                         !key.equals(DruidConfigFile.getCustomDruidPropertiesKey(
                             ServiceType.MIDDLE_MANAGER,
                             ServiceTier.TIER_1
                         ))
              )
              .forEach(key -> {
                // The tier suffix is extracted the same way as for Historical tiers, by splitting
                // on the MiddleManager key.
                ServiceTier serviceTier = ServiceTier.fromSuffix(key.split(
                    ServiceType.MIDDLE_MANAGER.getCustomDruidPropertiesKey())[1]
                );
                Map<String, String> middleManagerProps = getDruidPropertiesByService(
                    properties,
                    ServiceType.MIDDLE_MANAGER,
                    serviceTier
                );
                if (!middleManagerProps.isEmpty()) {
                  validateMiddleManagerProperties(
                      results,
                      MapUtils.putAll(commonMiddleManagerProps, middleManagerProps),
                      serviceTier
                  );
                }
              });

    return results;
  }

  /**
   * Deserialize properties for a specific service.
   */
  private static Map<String, String> getDruidPropertiesByService(
      Map<String, String> properties,
      ServiceType serviceType,
      ServiceTier serviceTier
  )
  {
    // Looks up the raw .properties text under the key for this service and tier, then parses it
    // into a name-to-value map.
    return (properties != null)
           ? PropertiesHelper.convertPropertiesFileToMap(properties.get(DruidConfigFile.getCustomDruidPropertiesKey(
        serviceType,
        serviceTier
    )))
           : ImmutableMap.of();
  }

  /**
   * Validates Coordinator-specific properties.
   */
  private static void validateCoordinatorProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties
  )
  {
    // Coordinator heap settings are only recommended, so a missing value or a quickstart value
    // yields a warning and never an error.
    validateServiceProperties(
        results,
        ServiceType.COORDINATOR,
        properties,
        ImmutableList.of(
            // Heap
            PropertyValidationEntry.warn("jvm.config.xms", jvmXms(DefaultsConfig.COORDINATOR_JVM_HEAP_MB)),
            PropertyValidationEntry.warn("jvm.config.xmx", jvmXmx(DefaultsConfig.COORDINATOR_JVM_HEAP_MB))
        )
    );
  }

  /**
   * Validates Overlord-specific properties.
   */
  private static void validateOverlordProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties
  )
  {
    // Overlord rules match the Coordinator's: heap settings that are only recommended, with their
    // own quickstart size.
    validateServiceProperties(
        results,
        ServiceType.OVERLORD,
        properties,
        ImmutableList.of(
            // Heap
            PropertyValidationEntry.warn("jvm.config.xms", jvmXms(DefaultsConfig.OVERLORD_JVM_HEAP_MB)),
            PropertyValidationEntry.warn("jvm.config.xmx", jvmXmx(DefaultsConfig.OVERLORD_JVM_HEAP_MB))
        )
    );
  }


  /**
   * Validates Broker-specific properties.
   */
  private static void validateBrokerProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties
  )
  {
    // Unlike Coordinator, Overlord and Router, a missing Broker heap setting is an error. The
    // processing buffer size is only recommended.
    validateServiceProperties(
        results,
        ServiceType.BROKER,
        properties,
        ImmutableList.of(
            // Heap
            PropertyValidationEntry.error("jvm.config.xms", jvmXms(DefaultsConfig.BROKER_JVM_HEAP_MB)),
            PropertyValidationEntry.error("jvm.config.xmx", jvmXmx(DefaultsConfig.BROKER_JVM_HEAP_MB)),

            // Buffer
            PropertyValidationEntry.warn("druid.processing.buffer.sizeBytes", DefaultsConfig.PROCESSING_BUFFER_BYTES)
        )
    );
  }

  /**
   * Validates Router-specific properties.
   */
  private static void validateRouterProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties
  )
  {
    // Router heap settings are only recommended, the same as for Coordinator and Overlord.
    validateServiceProperties(
        results,
        ServiceType.ROUTER,
        properties,
        ImmutableList.of(
            // Heap
            PropertyValidationEntry.warn("jvm.config.xms", jvmXms(DefaultsConfig.ROUTER_JVM_HEAP_MB)),
            PropertyValidationEntry.warn("jvm.config.xmx", jvmXmx(DefaultsConfig.ROUTER_JVM_HEAP_MB))
        )
    );
  }


  /**
   * Validates Historical-specific properties.
   */
  private static void validateHistoricalProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties,
      ServiceTier serviceTier
  )
  {
    // Heap, segment-cache locations and server maxSize are required. The segment-cache default is
    // a literal JSON string, so only text identical character for character counts as the
    // quickstart value.
    validateServiceProperties(
        results,
        ServiceType.HISTORICAL,
        serviceTier,
        properties,
        ImmutableList.of(
            // Heap
            PropertyValidationEntry.error("jvm.config.xms", jvmXms(DefaultsConfig.HISTORICAL_JVM_HEAP_MB)),
            PropertyValidationEntry.error("jvm.config.xmx", jvmXmx(DefaultsConfig.HISTORICAL_JVM_HEAP_MB)),

            // Buffers
            PropertyValidationEntry.warn("druid.processing.buffer.sizeBytes", DefaultsConfig.PROCESSING_BUFFER_BYTES),
            PropertyValidationEntry.warn("druid.processing.numThreads", DefaultsConfig.PROCESSING_THREADS),

            // Segment cache options
            PropertyValidationEntry.error(
                "druid.segmentCache.locations",
                "[{\"path\":\"/mnt/var/druid/segment-cache\",\"maxSize\":10000000000}]"
            ),
            PropertyValidationEntry.error("druid.server.maxSize", DefaultsConfig.SEGMENT_CACHE_SIZE_BYTES),

            // Cache options
            PropertyValidationEntry.warn("druid.cache.sizeInBytes", DefaultsConfig.CACHE_SIZE_BYTES)
        )
    );
  }

  /**
   * Validates MiddleManager-specific properties.
   */
  private static void validateMiddleManagerProperties(
      List<ImplyConstraintViolation> results,
      Map<String, String> properties,
      ServiceTier serviceTier
  )
  {
    // Worker capacity is required. javaOpts and numThreads have null defaults, so they can only be
    // reported as missing, never as left at a quickstart value.
    validateServiceProperties(
        results,
        ServiceType.MIDDLE_MANAGER,
        serviceTier,
        properties,
        ImmutableList.of(
            PropertyValidationEntry.error("druid.worker.capacity", DefaultsConfig.WORKER_CAPACITY),

            PropertyValidationEntry.warn("druid.indexer.runner.javaOpts", null),
            PropertyValidationEntry.warn("druid.processing.buffer.sizeBytes", DefaultsConfig.PROCESSING_BUFFER_BYTES),
            PropertyValidationEntry.warn("druid.processing.numThreads", null)
        )
    );
  }


  private static void validateServiceProperties(
      List<ImplyConstraintViolation> results,
      ServiceType serviceType,
      Map<String, String> propertiesMap,
      List<PropertyValidationEntry> validatableProperties
  )
  {
    // Untiered form; the field name in violations is then built from the service name.
    validateServiceProperties(results, serviceType, null, propertiesMap, validatableProperties);
  }

  private static void validateServiceProperties(
      List<ImplyConstraintViolation> results,
      ServiceType serviceType,
      ServiceTier serviceTier,
      Map<String,
          String> propertiesMap,
      List<PropertyValidationEntry> validatableProperties
  )
  {
    // Fails fast if results is null, before any violation is built.
    Preconditions.checkNotNull(results);

    // Untiered services produce "customDruidProperties." followed by the service name. Tiered ones
    // use the service-and-tier custom-property key instead.
    String fieldName = String.format(
        "customDruidProperties.%s",
        (serviceTier == null) ? serviceType.getName() : DruidConfigFile.getCustomDruidPropertiesKey(
            serviceType,
            serviceTier
        )
    );
    // A null map gives one required-field error for this service, and no rule is checked.
    if (propertiesMap == null) {
      results.add(
          ImplyConstraintViolation.error(fieldName, "[%s] is a required field", fieldName)
      );
      return;
    }

    // Build the sets of property names that are missing or left at their default values
    Set<String> requiredConfigs = new HashSet<>();
    // HashSets order the names in the messages by hash iteration, not by rule order.
    Set<String> recommendedConfigs = new HashSet<>();
    Set<String> defaultValueConfigs = new HashSet<>();
    for (PropertyValidationEntry entry : validatableProperties) {
      String value = propertiesMap.get(entry.name);
      // An empty string counts as missing. A missing value is never compared with the default, so
      // each rule lands in at most one set.
      if (value == null || value.isEmpty()) {
        if (entry.isError()) {
          requiredConfigs.add(entry.name);
        } else if (entry.isWarn()) {
          recommendedConfigs.add(entry.name);
        }
      } else if (value.equals(entry.defaultValue)) {
        // Only exact string equality with the stored quickstart value counts.
        defaultValueConfigs.add(entry.name);
      }
    }

    if (!requiredConfigs.isEmpty()) {
      // String.format inserts the documentation URL and turns %%s into %s. That placeholder goes
      // to ImplyConstraintViolation.error together with the joined, bolded property names. The
      // wording is singular when one name is missing and plural otherwise.
      String message = String.format(
          requiredConfigs.size() == 1
          ? "The property %%s must be set. Refer to the [tuning documentation](%s) for guidelines on suitable values."
          : "The properties %%s must be set. Refer to the [tuning documentation](%s) for guidelines on suitable values.",
          UIUrls.getDruidTuningDocUrl(serviceType)
      );
      results.add(
          ImplyConstraintViolation.error(
              fieldName,
              message,
              StringUtils.joinWithOxfordComma(StringUtils.markdownBold(requiredConfigs))
          )
      );
    }

    if (!recommendedConfigs.isEmpty()) {
      // Same two-step message building as for required properties, but reported as a warning.
      String message = String.format(
          recommendedConfigs.size() == 1
          ? "It is recommended that the property %%s be set. Refer to the [tuning documentation](%s) for guidelines on suitable values."
          : "It is recommended that the properties %%s be set. Refer to the [tuning documentation](%s) for guidelines on suitable values.",
          UIUrls.getDruidTuningDocUrl(serviceType)
      );
      results.add(
          ImplyConstraintViolation.warning(
              fieldName,
              message,
              StringUtils.joinWithOxfordComma(StringUtils.markdownBold(recommendedConfigs))
          )
      );
    }

    if (!defaultValueConfigs.isEmpty()) {
      // Quickstart-valued properties are also reported as a warning. So one service can gain up to
      // three violations: one error and two warnings.
      String message = String.format(
          defaultValueConfigs.size() == 1
          ? "The property %%s is set to the quickstart value which may not be appropriate for general usage. If this is not a quickstart cluster, refer to the [tuning documentation](%s) for guidelines on suitable values."
          : "The properties %%s are set to the quickstart values which may not be appropriate for general usage. If this is not a quickstart cluster, refer to the [tuning documentation](%s) for guidelines on suitable values.",
          UIUrls.getDruidTuningDocUrl(serviceType)
      );
      results.add(
          ImplyConstraintViolation.warning(
              fieldName,
              message,
              StringUtils.joinWithOxfordComma(StringUtils.markdownBold(defaultValueConfigs))
          )
      );
    }
  }

  /**
   * Returns a JVM heap string of the form -Xms512m
   */
  private static String jvmXms(int sizeMb)
  {
    // For example, 512 gives "-Xms512m", the form compared with the configured jvm.config.xms
    // value.
    return String.format("-Xms%dm", sizeMb);
  }

  /**
   * Returns a JVM heap string of the form -Xmx512m
   */
  private static String jvmXmx(int sizeMb)
  {
    // For example, 512 gives "-Xmx512m".
    return String.format("-Xmx%dm", sizeMb);
  }

}
