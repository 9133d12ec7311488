package io.imply.cloud.manager;

import io.imply.cloud.model.Account;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Instance;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Describes the infrastructure a cluster runs on: its hosts by node type, their state and its
 * load balancers. The stack and instance queries serve cloud platforms that build clusters from
 * stacks.
 */
public interface ClusterStackHelper
{
  /**
   * Describes the cluster's resources with the implementation's default refresh period.
   *
   * @return the details, or null if the cluster is not found
   */
  CloudResources getClusterDetails(
      String clusterId,
      boolean throwExceptions,
      boolean skipHostAndLoadBalancerInfo,
      boolean forceRefresh
  );

  /**
   * @param refreshPeriodInSeconds how old cached details may be before they are fetched again
   */
  CloudResources getClusterDetails(
      String clusterId,
      boolean throwExceptions,
      boolean skipHostAndLoadBalancerInfo,
      boolean forceRefresh,
      int refreshPeriodInSeconds
  );

  /**
   * Fetches the cluster's details again, discarding what is cached.
   */
  void refreshClusterDetails(String clusterId);

  Map<String, ImplyNodeType> getAutoScalingGroupsFromCfStack(CloudResources stackInfo);

  List<Instance> describeInstances(
      Collection<String> instanceIds,
      Set<String> preferredAddresses,
      Account account,
      String requestId
  );

  Map<String, String> getStackParameters(String stackName, String requestId, Account account);

  boolean stackExists(String stackName, String requestId, Account account);
}
