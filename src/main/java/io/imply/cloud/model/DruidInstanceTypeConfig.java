/*
 * Represents per-instance-type Druid settings that take effect from a minimum Imply version
 * onward, as a list of items keyed by instance type and service type. Configurations are layered
 * rather than picked singly: the static lookup sorts all configurations from RefreshableConstants
 * by minimum version and merges every one that applies, oldest first. A newer configuration
 * therefore overrides matching items and adds new ones, while items it does not mention carry
 * forward. getForServiceType then picks one item out of that merged result.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class DruidInstanceTypeConfig
{
  private final ComparableVersion minImplyVersion;
  private final List<DruidInstanceTypeConfigItem> configSet;

  @JsonCreator
  public DruidInstanceTypeConfig(
      @JsonProperty("minImplyVersion") ComparableVersion minImplyVersion,
      @JsonProperty("configSet") List<DruidInstanceTypeConfigItem> configSet
  )
  {
    this.minImplyVersion = minImplyVersion;
    this.configSet = configSet;
  }

  @JsonProperty
  public ComparableVersion getMinImplyVersion()
  {
    return minImplyVersion;
  }

  @JsonProperty
  public List<DruidInstanceTypeConfigItem> getConfigSet()
  {
    return configSet;
  }
  
  /**
   * Returns a new configuration layering other on top of this one; neither input list is modified,
   * though when one side has no list the other's list object is reused as is.
   */
  public DruidInstanceTypeConfig merge(DruidInstanceTypeConfig other)
  {
    if (other == null) {
      return this;
    }
    
    // The other's minimum version wins when present, so a chain of merges ends with the newest
    // applied version.
    ComparableVersion minImplyVersion = other.minImplyVersion != null ? other.minImplyVersion : this.minImplyVersion;
    
    List<DruidInstanceTypeConfigItem> configSet;
    if (this.configSet == null) {
      configSet = other.configSet;
    } else if (other.configSet == null) {
      configSet = this.configSet;
    } else {
      configSet = new ArrayList<>(this.configSet);
      // Items match on exact, case-sensitive instance type and service type. The search runs over
      // the growing result, so two items in other with the same key are merged into each other as
      // well.
      for (DruidInstanceTypeConfigItem newItem : other.configSet) {
        DruidInstanceTypeConfigItem originalItem = configSet
            .stream()
            .filter(x -> x.getInstanceType().equals(newItem.getInstanceType()) && x.getServiceType().equals(newItem.getServiceType()))
            .findFirst()
            .orElse(null);
        
        if (originalItem == null) {
          configSet.add(newItem);
        } else {
          // Removing then appending moves a merged item to the end; for example [A, B] merged with
          // a new B' gives [A, merged B].
          configSet.remove(originalItem);
          configSet.add(originalItem.merge(newItem));
        }
      }
    }
    
    return new DruidInstanceTypeConfig(minImplyVersion, configSet);

  }

  /**
   * False when either field is missing or the list is empty.
   */
  public boolean isNotEmpty()
  {
    return minImplyVersion != null && configSet != null && !configSet.isEmpty();
  }
  
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("configSet", configSet)
        .toString();
  }
  
  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    DruidInstanceTypeConfig that = (DruidInstanceTypeConfig) o;
    return Objects.equals(minImplyVersion, that.minImplyVersion) && Objects.equals(configSet, that.configSet);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(minImplyVersion, configSet);
  }
  
  
  /**
   * Returns null for a null version or when no configuration's minimum is at or below it; with
   * exactly one match, that instance itself is returned.
   */
  public static DruidInstanceTypeConfig getForComparableImplyVersion(ComparableVersion comparableVersion, RefreshableConstants refreshableConstants)
  {
    if (comparableVersion == null) {
      return null;
    } else {
      List<DruidInstanceTypeConfig> configSets = refreshableConstants.getDruidInstanceTypeConfigurations()
                                                                     .stream()
                                                                     .sorted(Comparator.comparing(DruidInstanceTypeConfig::getMinImplyVersion))
                                                                     .collect(Collectors.toList());
      DruidInstanceTypeConfig mergedConfiguration = null;
      for (DruidInstanceTypeConfig configuration : configSets) {
        // Ascending order makes later merges override earlier ones. With configurations for 1.0,
        // 2.0 and 3.0 and version 2.5, 1.0 is merged with 2.0 and 3.0 is skipped.
        if (configuration.getMinImplyVersion().compareTo(comparableVersion) <= 0) {
          if (mergedConfiguration == null) {
            mergedConfiguration = configuration;
          } else {
            mergedConfiguration = mergedConfiguration.merge(configuration);
          }
        }
      }
      return mergedConfiguration;
    }
  }

  /**
   * Expects getForComparableImplyVersion to find a configuration for the version. Instance type
   * must match exactly, while the service type is mapped through
   * DruidConfigFile.getCustomDruidPropertiesKey and compared case-insensitively; a service type
   * with no key matches nothing, and no match yields null.
   */
  public static DruidInstanceTypeConfigItem getForServiceType(
      String instanceType,
      ServiceType serviceType,
      ComparableVersion comparableVersion,
      RefreshableConstants refreshableConstants
  )
  {
    DruidInstanceTypeConfig configSet = getForComparableImplyVersion(comparableVersion, refreshableConstants);
    return configSet.getConfigSet()
        .stream()
        .filter(x -> instanceType.equals(x.getInstanceType())
            && DruidConfigFile.getCustomDruidPropertiesKey(serviceType) != null && DruidConfigFile.getCustomDruidPropertiesKey(serviceType)
                                                                                                  .toLowerCase()
                                                                                                  .equals(x.getServiceType()
                                                                                                         .toLowerCase()))
        .findFirst()
        .orElse(null);
  }
  
}
