/*
 * Abstract query unit sizing, read from JSON where the "scaling" property chooses the horizontal
 * or vertical subclass, with each subclass supplying cpu, memory, count bounds and instance type.
 * Entries are kept per unit type in RefreshableConstants, each carrying the lowest version it
 * applies to, and getForComparableImplyVersion picks the matching entry for a given version.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.SuperBuilder;

import org.apache.commons.lang3.StringUtils;

@Getter
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@EqualsAndHashCode
@JsonTypeInfo(
    use = JsonTypeInfo.Id.NAME,
    property = "scaling")
@JsonSubTypes(
    {
        @JsonSubTypes.Type(name = "horizontal", value = HorizontalQueryUnitType.class),
        @JsonSubTypes.Type(name = "vertical", value = VerticalQueryUnitType.class),
    }
)
public abstract class QueryUnitType implements Scalable
{
  @JsonProperty
  private ComparableVersion minImplyVersion;

  @JsonProperty
  private Integer instanceCount;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("instanceCount", instanceCount)
        .toString();
  }

  public abstract Integer getCpu(InstanceTypeHelper instanceTypeHelper);
  public abstract Integer getMemory(InstanceTypeHelper instanceTypeHelper);
  public abstract Integer getMinCount();
  public abstract Integer getMaxCount();
  public abstract String getInstanceType();

  public static QueryUnitType getForComparableImplyVersion(
      String unitType,
      ComparableVersion comparableVersion,
      RefreshableConstants refreshableConstants
  )
  {
    // A blank unit type or a missing version yields null rather than an error, as does an unknown
    // unit type below.
    if (StringUtils.isBlank(unitType) || comparableVersion == null) {
      return null;
    }
    final Map<String, List<QueryUnitType>> unitTypeMap = refreshableConstants.getQueryUnitTypeMap();
    if (!unitTypeMap.containsKey(unitType)) {
      return null;
    }

    // Sorting newest first means the first passing entry is the right one: with entries at 1.0,
    // 2.0 and 3.0 and version 2.5, the order is 3.0, 2.0, 1.0, so 3.0 fails and 2.0 is returned; a
    // version below 1.0 gives null.
    final List<QueryUnitType> versionedSizeDetails = unitTypeMap.get(unitType);

    // newest entry whose minimum version the given version satisfies
    return versionedSizeDetails.stream()
                               .sorted(
                                   Comparator.comparing(QueryUnitType::getMinImplyVersion)
                                             .reversed()
                               )
                               .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
                               .findFirst()
                               .orElse(null);
  }
}
