/*
 * Adds a cluster's internal query load balancer address to a config request's private IP list. It
 * fetches the cluster's cloud resources through the Kubernetes stack helper and requires a
 * "queryInternal" load balancer entry. It returns a rebuilt copy with that address after the
 * existing ones, and throws ISE when resources or the entry are missing.
 */
package io.imply.cloud.onprem.util;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.util.ISE;

import java.util.Map;

import javax.inject.Inject;

import org.apache.commons.collections4.MapUtils;

public class OnPremKubernetesConfigRequestBodyHelper
{
  private final OnPremKubernetesClusterStackHelper onPremKubernetesClusterStackHelper;

  @Inject
  public OnPremKubernetesConfigRequestBodyHelper(
      final OnPremKubernetesClusterStackHelper onPremKubernetesClusterStackHelper
  )
  {
    this.onPremKubernetesClusterStackHelper = onPremKubernetesClusterStackHelper;
  }

  /**
   * The input must be non-null and is not modified; a new body is built through toBuilder.
   */
  public ConfigRequestBody withPrivateLoadBalancerIp(ConfigRequestBody configRequestBody)
  {
    Preconditions.checkNotNull(configRequestBody);

    final CloudResources resources = onPremKubernetesClusterStackHelper.getClusterDetails(
        configRequestBody.getClusterId(),
        true,
        false,
        true
    );

    if (resources == null) {
      throw new ISE("Could not fetch Cloud Resources for [%s]", configRequestBody.getClusterId());
    }

    // A null load balancer map is treated as empty, so it ends in the missing-address ISE below.
    final Map<String, String> lbs = MapUtils.emptyIfNull(resources.getLoadBalancers());
    if (!lbs.containsKey("queryInternal")) {
      throw new ISE("Internal LoadBalancer address not yet available for [%s]", configRequestBody.getClusterId());
    }

    // ImmutableList rejects null elements, so a "queryInternal" key mapped to null still fails
    // here, after the key check passed.
    return configRequestBody.toBuilder()
                            .privateIpAddresses(
                                ImmutableList.<String>builder()
                                             .addAll(configRequestBody.getPrivateIpAddresses())
                                             .add(lbs.get("queryInternal"))
                                             .build()
                            )
                            .build();
  }
}
