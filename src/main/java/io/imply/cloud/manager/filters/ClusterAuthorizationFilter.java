/*
 * Rejects a request when the cluster named in its path belongs to an account the calling user is
 * not a member of. filter gets the parameter name from getPathParam, looks the cluster up through
 * the ClusterDataManager, and throws AccessDeniedException when the cluster's account id is not
 * among the user's account ids. A path without that parameter passes unchecked.
 */
package io.imply.cloud.manager.filters;

import io.imply.cloud.exception.AccessDeniedException;
import io.imply.cloud.manager.ClusterAuthorization;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.util.ISE;

import java.io.IOException;
import java.lang.reflect.Method;

import javax.inject.Inject;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.ext.Provider;

import lombok.AllArgsConstructor;
import lombok.RequiredArgsConstructor;

@ClusterAuthorization
@Provider
@RequiredArgsConstructor(onConstructor = @__(@Inject))
@AllArgsConstructor
public class ClusterAuthorizationFilter implements ContainerRequestFilter
{

  private final ClusterDataManager clusterDataManager;

  /**
   * Injected by the JAX-RS runtime, while the all-args constructor lets it be passed in directly.
   */
  @Context
  private ResourceInfo resourceInfo;

  @Override
  public void filter(ContainerRequestContext containerRequestContext) throws IOException
  {
    User user = (User) containerRequestContext.getSecurityContext().getUserPrincipal();

    String pathParam = getPathParam();
    MultivaluedMap<String, String> pathParams = containerRequestContext.getUriInfo().getPathParameters();
    // Only a present parameter triggers the check, and when it has several values getFirst uses
    // the first.
    if (pathParams.containsKey(pathParam)) {
      Cluster cluster = clusterDataManager.get(pathParams.getFirst(pathParam));

      // For example, a user in accounts a1 and a2 asking for a cluster owned by a3 is denied,
      // while a cluster owned by a1 passes.
      if (!user.getAccountIds().contains(cluster.getAccountId())) {
        throw new AccessDeniedException(
            String.format("Authorization failed: principal [%s] is not allowed to perform this action", user.getUserId())
        );
      }
    }
  }

  /**
   * Get the path parameter that the cluster id is expected to be passed in. This can be specified
   * on the Resource or the Method level. The Method takes precedence.
   * @return the path parameter name for the cluster id
   */
  private String getPathParam()
  {
    // When both carry the annotation, a method value "id" wins over a class value "clusterId".
    Method method = resourceInfo.getResourceMethod();
    ClusterAuthorization annotation = method.getAnnotation(ClusterAuthorization.class);
    if (annotation != null) {
      return annotation.value();
    }
    Class<?> clazz = resourceInfo.getResourceClass();
    annotation = clazz.getAnnotation(ClusterAuthorization.class);
    if (annotation != null) {
      return annotation.value();
    }
    // When neither the method nor the class is annotated, this ISE propagates out of filter.
    throw new ISE("An unexpected error occurred during authentication");
  }
}
