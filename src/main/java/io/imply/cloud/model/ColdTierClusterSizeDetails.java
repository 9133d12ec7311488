/*
 * Holds one cold tier size configuration: data and query instance types and counts, a description
 * and a list of excluded regions. Jackson binds it from JSON through the annotated constructor,
 * and null fields are left out when it is serialized. isNotEmpty reports whether every field was
 * supplied, and a static lookup picks the entry for a size name from a configured list.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.Getter;

import org.apache.commons.lang3.StringUtils;

@Getter
@EqualsAndHashCode
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ColdTierClusterSizeDetails {

  @JsonProperty
  private final ColdTierClusterSize size;

  @JsonProperty
  private final String dataInstanceType;

  @JsonProperty
  private final Integer dataInstanceCount;

  @JsonProperty
  private final String queryInstanceType;

  @JsonProperty
  private final Integer queryInstanceCount;

  @JsonProperty
  private final String description;

  @JsonProperty
  private final List<Region> regionBlacklist;

  /**
   * Jackson creates instances through this constructor. By default a property missing from the
   * JSON arrives as null, which isNotEmpty can then detect.
   */
  @JsonCreator
  public ColdTierClusterSizeDetails(
      @JsonProperty("size") ColdTierClusterSize size,
      @JsonProperty("dataInstanceType") String dataInstanceType,
      @JsonProperty("dataInstanceCount") Integer dataInstanceCount,
      @JsonProperty("queryInstanceType") String queryInstanceType,
      @JsonProperty("queryInstanceCount") Integer queryInstanceCount,
      @JsonProperty("description") String description,
      @JsonProperty("regionBlacklist") List<Region> regionBlacklist
  ) {
    this.size = size;
    this.dataInstanceType = dataInstanceType;
    this.dataInstanceCount = dataInstanceCount;
    this.queryInstanceType = queryInstanceType;
    this.queryInstanceCount = queryInstanceCount;
    this.description = description;
    this.regionBlacklist = regionBlacklist;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this)
        .append("size", size)
        .append("dataInstanceType", dataInstanceType)
        .append("dataInstanceCount", dataInstanceCount)
        .append("queryInstanceType", queryInstanceType)
        .append("queryInstanceCount", queryInstanceCount)
        .append("description", description)
        .append("regionBlacklist", regionBlacklist)
        .toString();
  }

  /**
   * Only null is checked, so an empty regionBlacklist list still counts as set.
   */
  public boolean isNotEmpty() {
    // True only when every field is set
    return this.size != null
        && this.dataInstanceType != null
        && this.dataInstanceCount != null
        && this.queryInstanceType != null
        && this.queryInstanceCount != null
        && this.description != null
        && this.regionBlacklist != null;
  }

  /**
   * A null or empty size returns null before the list is read. Otherwise size is compared with
   * each entry's ColdTierClusterSize name, such as "x_small" and not X_SMALL. The first entry in
   * list order wins, and null is returned when nothing matches.
   */
  public static ColdTierClusterSizeDetails getColdTierClusterDetailsForSize(
      String size,
      List<ColdTierClusterSizeDetails> clusterSizeDetailsConfig
  ) {
    if (StringUtils.isEmpty(size)) {
      return null;
    }
    return clusterSizeDetailsConfig
        .stream()
        .filter(coldTierClusterSizeDetails -> size.equals(coldTierClusterSizeDetails.getSize().getName()))
        .findFirst()
        .orElse(null);
  }
}
