/*
 * Shared base for the configuration and authentication resources, holding the cluster store, the
 * instance-type helper and one request check. validateRequest first runs the caller's field
 * validator. It then checks any instance type against the supported master, query and data types,
 * and checks each service type against a fixed list. Finally it admits the request only when the
 * named cluster exists and its config-server key equals the request key.
 */
package io.imply.cloud.configurator.resources;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ConfigRequestBody;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Logger;

import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class BaseResource
{
  private static final Logger log = new Logger(BaseResource.class);

  /**
   * Incoming values are lowercased before this lookup, so QUERY and Query both pass.
   */
  private static final Set<String> SUPPORTED_SERVICE_TYPES = ImmutableSet.of(
      "master", "query", "data", "ingest", "coldtierquery", "coldtierdata"
  );

  /**
   * Default field check for the config routes: a null field or an empty service list throws
   * IllegalArgumentException.
   */
  protected static final Consumer<ConfigRequestBody> DEFAULT_VALIDATOR = x -> {
    if (x.getClusterId() == null
        || x.getInstanceType() == null
        || x.getServiceTypes() == null || x.getServiceTypes().isEmpty()
        || x.getKey() == null) {
      throw new IllegalArgumentException("Fields [clusterId], [instanceType], [serviceType], and [key] required");
    }
  };


  protected final ClusterDataManager clusterDataManager;
  protected final InstanceTypeHelper instanceTypeHelper;

  @Inject
  public BaseResource(
      ClusterDataManager clusterDataManager,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    this.clusterDataManager = clusterDataManager;
    this.instanceTypeHelper = instanceTypeHelper;
  }

  protected void validateRequest(
      ConfigRequestBody body,
      Consumer<ConfigRequestBody> validator
  )
  {
    validator.accept(body);

    if (body.getInstanceType() != null) {
      // This set is rebuilt from the helper on every request that carries an instance type.
      final Set<String> supportedInstanceTypes = Stream.concat(
          instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.MASTER).stream(),
          Stream.concat(
              instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.QUERY).stream(),
              instanceTypeHelper.getSupportedInstanceTypes(ImplyNodeType.DATA).stream()
          )
      ).map(InstanceType::getInstanceType).collect(Collectors.toSet());

      // The type check is skipped for onprem in any letter case, or when the service types include
      // the middle manager name. Otherwise, for example, instanceType m5 with serviceTypes [data]
      // passes only if the set holds m5.
      if (!"onprem".equals(body.getInstanceType().toLowerCase())
          && (body.getServiceTypes() == null
              || !body.getServiceTypes().contains(ServiceType.MIDDLE_MANAGER.getName()))
          && !supportedInstanceTypes.contains(body.getInstanceType().toLowerCase())
      ) {
        log.warn("Received instanceType [%s], was expecting one of %s", body.getInstanceType(), supportedInstanceTypes);
        throw new IAE("[instanceType] must be one of %s", supportedInstanceTypes);
      }
    }

    if (body.getServiceTypes() != null) {
      body.getServiceTypes().forEach(x -> {
        if (!SUPPORTED_SERVICE_TYPES.contains(x.toLowerCase())) {
          log.warn("Received serviceType [%s], expecting one of %s", x, SUPPORTED_SERVICE_TYPES);
          throw new IAE("[serviceType] must be one of %s", SUPPORTED_SERVICE_TYPES);
        }
      });
    }

    // An unknown cluster and a wrong key both end in AccessDeniedException, so the caller cannot
    // tell them apart.
    final Cluster cluster = clusterDataManager.getOrNull(body.getClusterId());
    if (cluster != null && cluster.getConfigServerKey().equals(body.getKey())) {
      return;
    }

    throw new AccessDeniedException();
  }
}
