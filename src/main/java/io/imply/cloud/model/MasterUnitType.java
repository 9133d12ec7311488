/*
 * Describes one versioned variant of a named master unit type: a unit spread over instanceCount
 * instances, each unit worth cpu and memory. The constants map (name to list of variants) is
 * searched for the newest variant whose minImplyVersion the target version reaches. The static
 * methods infer a MasterUnitSpec from a running cluster's master instances, pick the smallest
 * supported instance type that meets a spec, and predict a unit count from total storage. Every
 * instance type choice requires the same cpu-to-memory ratio as the variant, checked by
 * proportionalCPUMemory.
 */
package io.imply.cloud.model;

import static io.imply.cloud.model.ImplyNodeType.MASTER;
import static io.imply.cloud.util.DiskSizeUtils.REPLICATION_FACTOR;
import static java.lang.Math.ceil;
import static java.util.Comparator.comparing;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Pair;
import io.imply.cloud.util.ToStringBuilder;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

@Builder(builderClassName = "Builder")
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
@EqualsAndHashCode
@Getter
public class MasterUnitType
{
  @JsonProperty
  private ComparableVersion minImplyVersion;

  @JsonProperty
  private Integer instanceCount;

  @JsonProperty
  private Integer cpu;

  @JsonProperty
  private Integer memory;

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("minImplyVersion", minImplyVersion)
        .append("cpu", cpu)
        .append("memory", memory)
        .append("instanceCount", instanceCount)
        .toString();
  }

  /**
   * This is the lower of 2 and the maximum, so a type whose maximum is 1 gets a minimum of 1.
   */
  public Integer getMinCount(InstanceTypeHelper instanceTypeHelper)
  {
    return Math.min(2, getMaxCount(instanceTypeHelper));
  }

  /**
   * Takes the supported master type with the most vCPUs among those with a matching ratio and
   * converts it to units using integer division. For example, cpu=4, instanceCount=2 and a largest
   * type of 16 vCPUs gives 16*2/4 = 8. Optional.get throws if no proportional type exists.
   */
  public Integer getMaxCount(InstanceTypeHelper instanceTypeHelper)
  {

    return instanceTypeHelper.lookupSupportedInstanceTypes(ImplyNodeType.MASTER, this::proportionalCPUMemory)
            .stream()
            .sorted(comparing(InstanceType::getvCpu).reversed())
            .findFirst()

            // translate this to number of master units instead of physical instances!
            .map(instanceType -> instanceType.getvCpu() * getInstanceCount() / getCpu())
            .get();
  }

  /**
   * Find a master unit instance type that hosts the targeted master unit count inline with the provided values such
   * that the provided {@link InstanceType#getvCpu()} and {@link InstanceType#getMemoryInGb()} values are the smallest
   * such that they equal or exceed the target
   *
   * @param unitSpec master unit type
   */
  public static Optional<Pair<String, Integer>> getMasterInstanceTypeCount(
      MasterUnitSpec unitSpec,
      ComparableVersion comparableVersion,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper)
  {
    return Optional.ofNullable(getForComparableImplyVersion(unitSpec.getType(), comparableVersion, refreshableConstants))
        .map(masterUnitType -> {
          // The per-instance target is unit cpu times count divided by instanceCount, rounded up;
          // for example cpu=4, count=3, instanceCount=2 gives ceil(6.0) = 6 vCPUs, and memory is
          // worked out the same way.
          final double desiredCPU = ceil(masterUnitType.getCpu() * unitSpec.getCount() / (double) masterUnitType.getInstanceCount());
          final double desiredMemory = ceil(masterUnitType.getMemory() * unitSpec.getCount() / (double) masterUnitType.getInstanceCount());

          // Candidates must match the ratio and meet both targets; sorting by ascending vCPU makes
          // the first one the smallest that fits.
          Optional<InstanceType> instanceType = instanceTypeHelper.lookupSupportedInstanceTypes(MASTER,
                  i -> masterUnitType.proportionalCPUMemory(i) &&
                          i.getvCpu() >= desiredCPU &&
                          i.getMemoryInGb() >= desiredMemory)
                  .stream()
                  .sorted(comparing(InstanceType::getvCpu))
                  .findFirst();

          // The pair carries the variant's instanceCount, not the unit count. A null here turns
          // the outer Optional empty, and so does an unknown type or version.
          return (Pair<String, Integer>) instanceType
              .map(i -> Pair.of(i.getInstanceType(), masterUnitType.getInstanceCount()))
              .orElse(null);
        });
  }

  public static Optional<MasterUnitSpec> getUnitSpecFromCluster(
      Cluster cluster,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    // The count comes from the cluster's actual master vCPUs, so the spec reflects what is
    // deployed, not a stored value.
    return getUnitTypeFromCluster(cluster, refreshableConstants, instanceTypeHelper)
        .map(p -> MasterUnitSpec.builder()
            .type(p.lhs)
            .count(p.rhs.getUnitCountFromCluster(cluster, instanceTypeHelper))
            .build());
  }

  /**
   * Returns the newest master unit type of the given name whose minimum version is not above the given version.
   */
  public static MasterUnitType getForComparableImplyVersion(
      final String unitType,
      final ComparableVersion comparableVersion,
      RefreshableConstants refreshableConstants
  )
  {
    // A blank name, a null version and an unknown name all give null rather than an exception.
    if (StringUtils.isBlank(unitType) || comparableVersion == null) {
      return null;
    }

    Map<String, List<MasterUnitType>> unitTypeMap = refreshableConstants.getMasterUnitTypeMap();

    if (!unitTypeMap.containsKey(unitType)) {
      return null;
    }

    List<MasterUnitType> versionedSizeDetails = unitTypeMap.get(unitType);

    // Newest first, then the first variant at or below the version: with variants at 1.0, 2.0 and
    // 3.0, version 2.5 picks 2.0. It gives null if every variant is newer.
    return versionedSizeDetails.stream()
        .sorted(comparing(MasterUnitType::getMinImplyVersion).reversed())
        .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
        .findFirst()
        .orElse(null);
  }

  public static Optional<Pair<String, Integer>> predictMasterInstanceTypeCount(final Integer totalStorageGb,
                                                                               final ComparableVersion comparableVersion,
                                                                               final RefreshableConstants refreshableConstants,
                                                                               final InstanceTypeHelper instanceTypeHelper)
  {
    final Integer averageSegmentSizeMb = 50;
    final Integer averageMetadataSizePerSegmentKb = 10;
    final Integer memoryCpuRatio = 4;

    // Find the master unit type the corresponds to the desired version with a memory to cpu ratio
    final Pair<String, MasterUnitType> desiredMasterUnitTypePair = refreshableConstants.getMasterUnitTypeMap().entrySet().stream()
            .map(e -> Pair.of(
                    e.getKey(),
                    e.getValue().stream()
                            .sorted(comparing(MasterUnitType::getMinImplyVersion).reversed())
                            .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
                            .filter(ut -> ((ut.getCpu() * memoryCpuRatio) == ut.getMemory()))
                            .findAny()))
            .filter(p -> p.rhs.isPresent())
            .map(p -> Pair.of(p.lhs, p.rhs.get()))
            .findAny()
            .orElseThrow(() -> new ISE("could not find a valid master unit type"));
    final MasterUnitType unitType = desiredMasterUnitTypePair.rhs;

    // compute the cpu required to support master unit
    final double totalSegmentCount = totalStorageGb * 1000.0
            * REPLICATION_FACTOR
            / (double) averageSegmentSizeMb;
    final double totalMetadataSizeKb = averageMetadataSizePerSegmentKb * totalSegmentCount;
    final double calculatedMemoryPerMasterKb = totalMetadataSizeKb * memoryCpuRatio;
    final double calculatedMemoryPerMasterGb = calculatedMemoryPerMasterKb / 1000000d;
    final double calculatedCPUPerMaster = calculatedMemoryPerMasterGb / memoryCpuRatio;
    // The per-master CPU never drops below the variant's cpu, so calculatedUnitCount is at least
    // instanceCount. For example, cpu=4 and instanceCount=2 with a small storage figure gives
    // desiredCPU=8 and 2 units.
    final double desiredCPUPerMaster = Math.max(unitType.getCpu(), calculatedCPUPerMaster);
    final double desiredCPU = desiredCPUPerMaster * unitType.getInstanceCount();

    double calculatedUnitCount = Math.ceil(desiredCPU / unitType.getCpu());
    // Clamps into [getMinCount, getMaxCount]. Since the minimum is min(2, max), the range is never
    // inverted.
    int desiredUnitCount = (int) Math.min(
            Math.max(
                    unitType.getMinCount(instanceTypeHelper),
                    calculatedUnitCount),
            unitType.getMaxCount(instanceTypeHelper)
    );

    // Delegates to getMasterInstanceTypeCount, so the result pairs an instance type with the
    // variant's instanceCount.
    return getMasterInstanceTypeCount(MasterUnitSpec.builder().type(desiredMasterUnitTypePair.lhs).count(desiredUnitCount).build(), comparableVersion, refreshableConstants, instanceTypeHelper);
  }

  private static Optional<Pair<String, MasterUnitType>> getUnitTypeFromCluster(
      Cluster cluster,
      RefreshableConstants refreshableConstants,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    // A null cluster gives an empty result before the constants map is touched.
    if (cluster == null) {
      return Optional.empty();
    }

    // For each name it keeps the newest variant allowed by the cluster's version whose ratio
    // matches the cluster's master instance type, then returns the first name with a match in map
    // iteration order.
    return refreshableConstants.getMasterUnitTypeMap()
        .entrySet().stream()
        .map(details -> Pair.of(details.getKey(), details.getValue()
            .stream()
            .sorted(comparing(MasterUnitType::getMinImplyVersion).reversed())
            // only unit types supported by the cluster's version
            .filter(s -> s.getMinImplyVersion().compareTo(new ComparableVersion(cluster.getImplyVersion())) <= 0)
            // ensure unit type is proportional to whatever exists
            .filter(s -> s.proportionalMasterInstanceType(cluster, instanceTypeHelper))
            .findFirst()))
        .filter(p -> p.rhs.isPresent())
        .map(p -> Pair.of(p.lhs, p.rhs.get()))
        .findFirst();
  }

  private Integer getUnitCountFromCluster(Cluster cluster, InstanceTypeHelper instanceTypeHelper)
  {
    // Integer division: 8 vCPUs times 3 instances divided by cpu=4 gives 6 units, and any
    // remainder is dropped.
    InstanceType instanceType = instanceTypeHelper.lookupInstanceType(cluster, MASTER, cluster.getMasterInstanceType());

    return instanceType.getvCpu() * cluster.getMasterInstanceCount() / getCpu();
  }

  private boolean proportionalMasterInstanceType(Cluster cluster, InstanceTypeHelper instanceTypeHelper)
  {
    final InstanceType instanceType;
    // A failed lookup counts as not proportional, so getUnitTypeFromCluster skips this variant
    // instead of aborting the whole search.
    try {
      instanceType = instanceTypeHelper.lookupInstanceType(cluster, MASTER, cluster.getMasterInstanceType());
    }
    catch (ISE e) {
      return false;
    }

    return proportionalCPUMemory(instanceType);
  }

  private boolean proportionalCPUMemory(InstanceType instanceType)
  {
    // Cross-multiplying avoids division: cpu=2, memory=8 matches a 4-vCPU, 16 GB type because 2*16
    // == 4*8.
    return getCpu() * instanceType.getMemoryInGb() == instanceType.getvCpu() * getMemory();
  }

}
