package io.imply.cloud.manager;

import com.google.common.base.Strings;

import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

/**
 * Some helpful utilities for REST endpoints
 */
public class RestUtils
{
  private RestUtils()
  {

  }


  /**
   * Creates a {@link UriBuilder} from either the {@link UriInfo} or the provided {@param forwardedPath}.
   *
   * The path of the {@link UriInfo} is used if {@param forwardedPath} is null or empty.
   *
   * @param uriInfo a {@link UriInfo} instance
   * @param forwardedPath the forwarded path
   *
   * @return a {@link UriBuilder} constructed from the either the {@link UriInfo} or the provided {@param forwardedPath}
   */
  public static UriBuilder getUriBuilderFromUriAndForwardedPath(UriInfo uriInfo, String forwardedPath)
  {
    // A null or empty forwarded path falls back to the request's absolute path. Otherwise only the
    // forwarded path is used, with no scheme or host.
    if (Strings.isNullOrEmpty(forwardedPath)) {
      return uriInfo.getAbsolutePathBuilder();
    }
    return UriBuilder.fromPath(forwardedPath);
  }
}
