/*
 * Abstract, versioned definition of a data unit type. The JSON "scaling" property selects which
 * subclass is built, and each subclass reports CPU, memory, disk-ratio bounds and count limits.
 * The static lookup picks, from the definitions registered under a type name, the newest one that
 * a given Imply version satisfies. The total instance count sums the counts of all instance tiers.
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

/**
 * The {@link JsonTypeInfo} and {@link JsonSubTypes} configuration below does the following.
 * It provides a way to specify a `scaling` property in the json-object which will
 * specify precisely which implementation of the abstract class {@link DataUnitType}
 * should be instantiated. For example, if scaling is set to "horizontal" then the
 * {@link HorizontalDataUnitType} class will be instantiated.
 */
@SuperBuilder
@AllArgsConstructor
@NoArgsConstructor(access = AccessLevel.PROTECTED)
@Getter
@EqualsAndHashCode
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "scaling")
@JsonSubTypes({
    @JsonSubTypes.Type(value = HorizontalDataUnitType.class, name = "horizontal"),
    @JsonSubTypes.Type(value = VerticalDataUnitType.class, name = "vertical")
})
public abstract class DataUnitType implements Scalable
{
  @JsonProperty
  private ComparableVersion minImplyVersion;
  // Instance tiers keyed by an integer tier number. getTotalInstanceCount sums the counts across
  // every entry.
  @JsonProperty
  private Map<Integer, InstanceTier> instanceTiers;

  public abstract Integer getCpu(InstanceTypeHelper instanceTypeHelper);

  public abstract Integer getMemory(InstanceTypeHelper instanceTypeHelper);

  public abstract Integer getMaxCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper);

  public abstract Integer getMinCPUToDiskGBRatio(InstanceTypeHelper instanceTypeHelper);

  public abstract Integer getMinCount();

  public abstract Integer getMaxCount();

  // Returns null when the type name is blank, the version is null, the name is not in the map, or
  // no definition qualifies.
  public static DataUnitType getForComparableImplyVersion(
      String unitType,
      ComparableVersion comparableVersion,
      RefreshableConstants refreshableConstants
  )
  {
    if (StringUtils.isBlank(unitType) || comparableVersion == null) {
      return null;
    }

    final Map<String, List<DataUnitType>> unitTypeMap = refreshableConstants.getDataUnitTypeMap();
    if (!unitTypeMap.containsKey(unitType)) {
      return null;
    }

    List<DataUnitType> versionedSizeDetails = unitTypeMap.get(unitType);
    // Sorting by minImplyVersion in descending order and then taking the first definition that
    // passes the filter yields the highest minimum version not above the requested one. For
    // example, with minimums 1.0, 2.0 and 3.0 and a requested 2.5, the order is 3.0, 2.0, 1.0; 3.0
    // fails the filter, so 2.0 is returned. A requested 0.5 matches nothing and returns null.
    return versionedSizeDetails.stream()
                               .sorted(Comparator.comparing(DataUnitType::getMinImplyVersion).reversed())
                               .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
                               .findFirst().orElse(null);
  }

  // An empty tier map gives a total of 0.
  public Integer getTotalInstanceCount()
  {
    return getInstanceTiers().entrySet().stream()
        .mapToInt(e -> e.getValue().getInstanceCount())
        .sum();
  }


  // Prints only the two base-class fields; anything a subclass adds does not appear.
  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("instanceTiers", instanceTiers)
        .toString();
  }
}
