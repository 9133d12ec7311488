/*
 * Lists the kinds of service in a cluster, each with a lower camel case name, an abbreviation and
 * a display label, plus NONE as the fallback, which has no name. The name is the JSON value and
 * doubles as the key for custom properties, and fromString maps a key back to a constant by
 * prefix.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonValue;

import org.apache.commons.lang3.StringUtils;

public enum ServiceType
{
  COMMON("common", "COM", "Common"),
  BROKER("broker", "BKR", "Broker"),
  COORDINATOR("coordinator", "COR", "Coordinator"),
  HISTORICAL("historical", "HIS", "Historical"),
  MIDDLE_MANAGER("middleManager", "MM", "Middle Manager"),
  INDEXER("indexer", "IDX", "Indexer"),
  OVERLORD("overlord", "OVR", "Overlord"),
  ROUTER("router","ROU", "Router"),
  PIVOT("pivot", "PIV", "Pivot"),
  PEON("peon", "PEON","Peon"),
  COLD_BROKER("coldBroker", "CBK", "Cold Broker"),
  COLD_HISTORICAL("coldHistorical", "CHI", "Cold Historical"),
  NONE(null, null, "Unknown");

  private final String name;

  private final String shortName;
  private final String label;

  ServiceType(final String name, final String shortName, final String label)
  {
    this.name = name;
    this.shortName = shortName;
    this.label = label;
  }

  @JsonValue
  public String getName()
  {
    return name;
  }

  public String getCustomDruidPropertiesKey()
  {
    return getName();
  }

  public String getShortName()
  {
    return shortName;
  }

  public String getLabel()
  {
    return label;
  }

  /**
   * Returns the first constant, in declaration order, whose name is a case-insensitive prefix of
   * the key, so "brokerTier2" gives BROKER; NONE's null name never matches, and blank or unmatched
   * keys give NONE.
   */
  public static ServiceType fromString(String key)
  {
    if (StringUtils.isBlank(key)) {
      return NONE;
    }

    for (ServiceType serviceType : values()) {
      if (StringUtils.startsWithIgnoreCase(key, serviceType.getName())) {
        return serviceType;
      }
    }

    return NONE;
  }
}
