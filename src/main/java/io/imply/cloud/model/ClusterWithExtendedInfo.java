package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonUnwrapped;

/**
 * Serializes a {@link Cluster} with its fields unwrapped, alongside its
 * {@link ExtendedInfo} under "info".
 */
public class ClusterWithExtendedInfo {

    private final Cluster cluster;
    private final ExtendedInfo extendedInfo;

    /**
     * Instances come only from build, which applies the stripping rules.
     */
    private ClusterWithExtendedInfo(Cluster cluster, ExtendedInfo extendedInfo) {
        this.cluster = cluster;
        this.extendedInfo = extendedInfo;
    }

    @JsonProperty("info")
    public ExtendedInfo getExtendedInfo() {
        return extendedInfo;
    }

    /**
     * The cluster's properties are written at the top level, next to "info".
     */
    @JsonUnwrapped
    public Cluster getCluster() {
        return cluster;
    }

    /**
     * Default build method, which uses `stripInternalFields` for the `useExternalState` flag as well.
     * @param cluster instance of {@link Cluster}
     * @param extendedInfo extendedInfo for given cluster
     * @param stripInternalFields whether internal fields are removed from the cluster and extended info
     * @return built {@link ClusterWithExtendedInfo}
     */
    public static ClusterWithExtendedInfo build(Cluster cluster, ExtendedInfo extendedInfo, boolean stripInternalFields) {
        // Both flags get the same value, so the external-state switch never applies through this
        // overload.
        return build(cluster, extendedInfo, stripInternalFields, stripInternalFields);
    }

    /**
     * Build method to provide the additional `useExternalState` flag, which switches the
     * extended info to its external state when internal fields are not stripped.
     * @param cluster instance of {@link Cluster}
     * @param extendedInfo extendedInfo for given cluster
     * @param stripInternalFields whether internal fields are removed from the cluster and extended info
     * @param useExternalState whether the extended info should use the external state
     * @return built {@link ClusterWithExtendedInfo}
     */
    public static ClusterWithExtendedInfo build(Cluster cluster, ExtendedInfo extendedInfo, boolean stripInternalFields, boolean useExternalState) {
        // Changes are made on the builder from cloner(); the wrapper holds what that builder
        // produces.
        Cluster.Builder clusterBuilder = cluster.cloner();
        if (stripInternalFields) {
            clusterBuilder.withImplyBundleId(null)
                    .withImplyVersionFull(null);
            if (cluster.getSecurityConfiguration() != null) {
                clusterBuilder.withSecurityConfiguration(
                        cluster.getSecurityConfiguration().stripInternalFields()
                );
            }
        }

        ExtendedInfo info = (extendedInfo != null && stripInternalFields)
                ? extendedInfo.stripInternalFields()
                : extendedInfo;
        // External state applies only when fields are kept, so stripping takes precedence. A null
        // extendedInfo stays null on every path.
        if (!stripInternalFields && useExternalState) {
            info = info != null ? info.useExternalState() : info;
        }
        return new ClusterWithExtendedInfo(clusterBuilder.build(), info);
    }
}
