package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;

/**
 * Jackson fills the fields through the private no-argument constructor; code builds instances with
 * the Lombok builder.
 */
@lombok.Builder(builderClassName = "Builder")
@Getter
@EqualsAndHashCode
@NoArgsConstructor(access = AccessLevel.PRIVATE)
@AllArgsConstructor
public class ClusterSizeDetails {
    @JsonProperty
    private ComparableVersion minImplyVersion;

    @JsonProperty
    private String masterInstanceType;

    @JsonProperty
    private Integer masterInstanceCount;

    @JsonProperty
    private String queryInstanceType;

    @JsonProperty
    private Integer queryInstanceCount;

    /**
     * Keyed by tier number. Matching against a cluster only looks up odd keys, because even
     * cluster tiers map to the tier below them.
     */
    @JsonProperty
    Map<Integer, InstanceTier> dataInstanceTiers;

    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("minImplyVersion", minImplyVersion)
                .append("masterInstanceType", masterInstanceType)
                .append("masterInstanceCount", masterInstanceCount)
                .append("queryInstanceType", queryInstanceType)
                .append("queryInstanceCount", queryInstanceCount)
                .append("dataInstanceTiers", dataInstanceTiers)
                .toString();
    }

    /**
     * Get the {@link ClusterSizeDetails} the specified {@link ComparableVersion} and project size maps to.
     *
     * @param projectSize       the project size name to look up
     * @param comparableVersion the provided comparable version
     * @param refreshableConstants   constants providing the map of project size to versioned details
     * @return the details with the highest minimum version not above the given version, or null
     */
    public static ClusterSizeDetails getForComparableImplyVersion(
            String projectSize, ComparableVersion comparableVersion, RefreshableConstants refreshableConstants
    ) {
        // A blank size or a missing version gives null without any lookup.
        if (StringUtils.isBlank(projectSize) || comparableVersion == null) {
            return null;
        }

        Map<String, List<ClusterSizeDetails>> projectSizeMap = refreshableConstants.getProjectSizeMap();

        // An unknown size returns null instead of streaming a null list.
        if (!projectSizeMap.containsKey(projectSize)) {
            return null;
        }

        final List<ClusterSizeDetails> versionedSizeDetails = projectSizeMap.get(projectSize);

        // Every detail needs a non-null minImplyVersion or the sort fails. Descending order makes
        // the first passing entry the highest minimum not above the version: with minimums 2.0,
        // 2.5 and 3.0, version 2.7 picks 2.5 and version 1.9 gives null.
        return versionedSizeDetails
                .stream()
                .sorted(Comparator.comparing(ClusterSizeDetails::getMinImplyVersion).reversed())
                .filter(x -> comparableVersion.compareTo(x.getMinImplyVersion()) >= 0)
                .findFirst()
                .orElse(null);
    }

    /**
     * Determine the project size of an existing cluster based on its current sizing and version.
     *
     * Within each size, the details are checked in descending order of minimum Imply version. A size matches
     * when the cluster's master, query and data tiers equal one of its details and the cluster's version is
     * greater than or equal to that detail's minimum version.
     *
     * @param cluster the cluster to match
     * @param refreshableConstants constants providing the map of project size to versioned details
     * @return the project size of the provided cluster based on the specifics of its configuration
     */
    public static Optional<String> getProjectSizeFromCluster(Cluster cluster, RefreshableConstants refreshableConstants) {
        if (cluster == null) {
            return Optional.empty();
        }

        final Map<String, List<ClusterSizeDetails>> projectSizeMap = refreshableConstants.getProjectSizeMap();

        // The first size in the map's iteration order with any matching detail wins, so
        // overlapping sizes depend on that order.
        for (Map.Entry<String, List<ClusterSizeDetails>> projectSizeAndDetails : projectSizeMap.entrySet()) {
            String size = projectSizeAndDetails.getKey();
            Optional<ClusterSizeDetails> matchingDetails = projectSizeAndDetails.getValue().stream()
                    .sorted(Comparator.comparing(ClusterSizeDetails::getMinImplyVersion).reversed())
                    .filter(s -> s.equalAndVersionLessOrEqual(cluster))
                    .findFirst();
            if (matchingDetails.isPresent()) {
                return Optional.of(size);
            }
        }

        return Optional.empty();
    }

    private boolean equalAndVersionLessOrEqual(Cluster cluster)
    {
        // The detail's own fields must be non-null. Null fields on the cluster just fail the
        // equals checks.
        return equalDataInstanceTiers(cluster)
                && getMasterInstanceCount().equals(cluster.getMasterInstanceCount())
                && getMasterInstanceType().equals(cluster.getMasterInstanceType())
                && getQueryInstanceCount().equals(cluster.getQueryInstanceCount())
                && getQueryInstanceType().equals(cluster.getQueryInstanceType())
                && getMinImplyVersion().compareTo(new ComparableVersion(cluster.getImplyVersion())) <= 0;
    }

    public boolean equalDataInstanceTiers(Cluster cluster)
    {
        // A cluster without tier data never matches any size.
        if (cluster.getDataInstanceTiers() == null) {
            return false;
        }

        // Only cluster tiers with a positive count are checked, and detail tiers absent from the
        // cluster are ignored. If no cluster tier has a positive count, allMatch on the empty
        // stream returns true.
        return cluster.getDataInstanceTiers().entrySet()
                .stream()
                .filter(e -> e.getValue().getInstanceCount() > 0)
                .allMatch(
                        e -> {
                            // even tier numbers are compared against the preceding odd tier
                            final int expectedTier = e.getKey() % 2 == 0 ? e.getKey() - 1 : e.getKey();
                            // Cluster tiers 1 and 2 both look up detail tier 1; tier 4 looks up
                            // tier 3.
                            final InstanceTier currentTier = getDataInstanceTiers().get(expectedTier);
                            if (currentTier == null) {
                                return false;
                            }

                            return currentTier.getInstanceCount().equals(e.getValue().getInstanceCount())
                                    && currentTier.getInstanceType().equals(e.getValue().getInstanceType());
                        }
                );
    }
}
