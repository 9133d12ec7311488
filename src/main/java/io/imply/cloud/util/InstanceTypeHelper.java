/*
 * Answers instance-type questions from the lists held by RefreshableConstants. It maps a node's
 * service type to the matching supported list, finds entries by name or predicate, and picks a
 * default type per node type or for the metadata database using preferred, fallback and
 * feature-flagged internal defaults. It also finds the Druid config item for an instance type,
 * service and Imply version, and derives a Zookeeper heap size from an instance type. The methods
 * that take a Cluster return the same results as their "Supported" counterparts.
 */
package io.imply.cloud.util;

import com.google.inject.Inject;

import io.imply.cloud.RefreshableConstants;
import io.imply.cloud.guice.annotations.LazySingleton;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ComparableVersion;
import io.imply.cloud.model.DruidConfigFile;
import io.imply.cloud.model.DruidInstanceTypeConfig;
import io.imply.cloud.model.DruidInstanceTypeConfigItem;
import io.imply.cloud.model.FeatureFlag;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.ServiceType;

import java.util.Comparator;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;

@LazySingleton
@AllArgsConstructor(onConstructor = @__(@Inject))
public class InstanceTypeHelper
{
  private final RefreshableConstants refreshableConstants;

  public InstanceType lookupInstanceType(
      final Cluster cluster,
      final ImplyNodeType nodeType,
      final String instanceType
  )
  {
    // The result comes from the node type's supported list, matched by name.
    return lookupSupportedInstanceType(nodeType, instanceType);
  }

  public InstanceType lookupSupportedInstanceType(
      final ImplyNodeType nodeType,
      final String instanceType
  )
  {
    List<InstanceType> instanceTypes = getSupportedInstanceTypes(nodeType);

    // The name match is exact and case-sensitive, and the first match wins. An unknown name throws
    // ISE rather than returning null.
    return instanceTypes.stream()
                        .filter(x -> x.getInstanceType()
                                      .equals(instanceType))
                        .findFirst()
                        .orElseThrow(() -> new ISE("Unable to lookup instance type [%s]", instanceType));
  }

  public List<InstanceType> lookupInstanceTypes(
      final Cluster cluster,
      final ImplyNodeType nodeType,
      final Predicate<InstanceType> predicate
  )
  {
    return lookupSupportedInstanceTypes(nodeType, predicate);
  }

  public List<InstanceType> lookupSupportedInstanceTypes(
      final ImplyNodeType nodeType,
      final Predicate<InstanceType> predicate
  )
  {
    return getSupportedInstanceTypes(nodeType).stream()
                                              .filter(predicate)
                                              .collect(Collectors.toList());
  }

  public DruidInstanceTypeConfigItem getDruidInstanceTypeConfigItem(
      final Cluster cluster,
      final String instanceType,
      final ServiceType serviceType
  )
  {
    // The cluster must have a full Imply version, since its comparable version picks the config
    // set.
    return getSupportedDruidInstanceTypeConfigItem(instanceType, serviceType, cluster.getImplyVersionFull().getComparableVersion());
  }

  public DruidInstanceTypeConfigItem getSupportedDruidInstanceTypeConfigItem(
      final String instanceType,
      final ServiceType serviceType,
      final ComparableVersion comparableVersion
  )
  {
    DruidInstanceTypeConfig configSet = DruidInstanceTypeConfig.getForComparableImplyVersion(
        comparableVersion,
        refreshableConstants
    );
    // With no config set for this version, or one without entries, the result is null rather than
    // an exception.
    if (configSet == null || configSet.getConfigSet() == null) {
      return null;
    }

    // A service type with no custom-properties key has no per-instance config, so it yields null.
    final String serviceKey = DruidConfigFile.getCustomDruidPropertiesKey(serviceType);
    if (serviceKey == null) {
      return null;
    }
    // Unlike the instance-type lookup, both names here are compared ignoring case. instanceType
    // must be non-null.
    return configSet.getConfigSet()
                    .stream()
                    .filter(
                        x -> instanceType.equalsIgnoreCase(x.getInstanceType()) &&
                             serviceKey.equalsIgnoreCase(x.getServiceType()))
                    .findFirst()
                    .orElse(null);
  }

  public String getDefaultInstanceTypeForNodeType(final ImplyNodeType nodeType)
  {
    // Uses a freshly built Account with builder defaults, so the internal-default feature flag is
    // evaluated for that empty account.
    return getDefaultInstanceTypeForNodeType(nodeType, Account.builder().build());
  }

  public String getDefaultInstanceTypeForNodeType(final ImplyNodeType nodeType, final Account account)
  {
    return filterInstanceTypes(
        getSupportedInstanceTypes(nodeType),
        account
    );
  }

  public String getDefaultInstanceTypeForMetadata(final Account account)
  {
    return filterInstanceTypes(refreshableConstants.getSupportedDbInstanceTypes(), account);
  }

  private String filterInstanceTypes(List<InstanceType> nodes, final Account account)
  {
    // Internal defaults qualify only when the account has the flag. Booleans sort false before
    // true, so non-fallback entries come first, then non-preferred ones. Take A preferred, B
    // fallback and C internal with the flag on: they sort C, A, B, so C wins. With the flag off C
    // is filtered out and A wins. No candidates gives null.
    return nodes.stream()
                .filter(x -> (x.isImplyInternalInstanceDefault()
                              && FeatureFlag.enabledForAccount(
                    account,
                    "_implyInternalInstanceDefaults_"
                )) || x.isPreferredDefault() || x.isFallbackDefault())
                .sorted(Comparator
                            .comparing(InstanceType::isFallbackDefault)
                            .thenComparing(InstanceType::isPreferredDefault)
                            .thenComparing(InstanceType::isImplyInternalInstanceDefault))
                .findFirst().map(InstanceType::getInstanceType).orElse(null);
  }

  /**
   * Get instance types.
   */
  public List<InstanceType> getInstanceTypes(
      final Cluster cluster,
      final ImplyNodeType nodeType
  )
  {
    return getSupportedInstanceTypes(nodeType);
  }

  /**
   * Get all instance types for a node type that are currently supported.
   */
  public List<InstanceType> getSupportedInstanceTypes(
      final ImplyNodeType nodeType
  )
  {
    final List<InstanceType> instanceTypes;

    // Cold-tier query and data nodes share the regular query and data lists, and peon nodes use
    // the ingest list. Any other service type throws ISE.
    switch (nodeType.getNodeServiceType()) {
      case MASTER:
        instanceTypes = refreshableConstants.getSupportedMasterInstanceTypes();
        break;

      case QUERY:
      case COLD_TIER_QUERY:
        instanceTypes = refreshableConstants.getSupportedQueryInstanceTypes();
        break;

      case DATA:
      case COLD_TIER_DATA:
        instanceTypes = refreshableConstants.getSupportedDataInstanceTypes();
        break;

      case PEON:
        instanceTypes = refreshableConstants.getSupportedIngestInstanceTypes();
        break;
      default:
        throw new ISE("Unsupported nodeType [%s]", nodeType);
    }
    return instanceTypes;
  }

  public Integer getZookeeperHeapSize(InstanceType instanceType)
  {
    if (instanceType == null) {
      return 512;
    }

    if (instanceType.getZkHeap() != null) {
      return instanceType.getZkHeap();
    }

    // A null memory size counts as 0, which yields the 512 minimum.
    int memory = (int) ObjectUtils.defaultIfNull(instanceType.getMemoryInGb(), 0);
    // Rounds up to 512 per started 16 GB, with a floor of 512. For example, 64 GB gives 2048, 20
    // GB gives ceil(1.25) × 512 = 1024, and 8 GB gives 512.
    return (int) Math.max(Math.ceil(memory / 16d) * 512, 512);
  }
}
