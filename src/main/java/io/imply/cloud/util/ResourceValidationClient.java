package io.imply.cloud.util;

import io.imply.cloud.Constants;
import io.imply.cloud.config.RefreshableConstantsConfig;
import io.imply.cloud.http.HttpClientProvider;

import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;

/**
 * Remote existence checks behind the ImplyBundleExists and DockerImageExists validators, each an
 * HTTP HEAD that must answer 2xx: a bundle is looked up in the HTTP repository of the refreshable
 * constants config ({@code <httpRepositoryHost>/<bundleId>}), a docker image through the registry
 * named in its reference (Docker Registry HTTP API v2, anonymous). A request that fails counts as
 * "does not exist".
 */
public class ResourceValidationClient
{
  private static final Logger log = new Logger(ResourceValidationClient.class);

  private static final String DEFAULT_REGISTRY = "registry-1.docker.io";
  private static final String MANIFEST_TYPES = String.join(
      ", ",
      "application/vnd.oci.image.index.v1+json",
      "application/vnd.oci.image.manifest.v1+json",
      "application/vnd.docker.distribution.manifest.list.v2+json",
      "application/vnd.docker.distribution.manifest.v2+json"
  );

  private final HttpClientProvider httpClientProvider;
  private final RefreshableConstantsConfig refreshableConstantsConfig;

  @Inject
  public ResourceValidationClient(
      HttpClientProvider httpClientProvider,
      RefreshableConstantsConfig refreshableConstantsConfig
  )
  {
    this.httpClientProvider = httpClientProvider;
    this.refreshableConstantsConfig = refreshableConstantsConfig;
  }

  public boolean bundleExists(String bundleId)
  {
    return exists(String.format("%s/%s", refreshableConstantsConfig.getHttpRepositoryHost(), bundleId), null);
  }

  /**
   * The image is [registry/]repository[:tag|@digest]. Without a registry (a first path part with
   * no "." or ":" and not "localhost") it is Docker Hub, where a one-part name lives under
   * "library/"; without a tag or digest the tag is "latest".
   */
  public boolean dockerImageExists(String image)
  {
    String name = image;
    String reference = "latest";
    final int at = name.indexOf('@');
    if (at >= 0) {
      reference = name.substring(at + 1);
      name = name.substring(0, at);
    } else {
      final int colon = name.lastIndexOf(':');
      if (colon > name.lastIndexOf('/')) {
        reference = name.substring(colon + 1);
        name = name.substring(0, colon);
      }
    }

    String registry = DEFAULT_REGISTRY;
    final int slash = name.indexOf('/');
    if (slash < 0) {
      name = "library/" + name;
    } else {
      final String first = name.substring(0, slash);
      if (first.contains(".") || first.contains(":") || "localhost".equals(first)) {
        registry = first;
        name = name.substring(slash + 1);
      }
    }

    return exists(String.format("https://%s/v2/%s/manifests/%s", registry, name, reference), MANIFEST_TYPES);
  }

  private boolean exists(String url, String accept)
  {
    try {
      final Request request = httpClientProvider.get()
                                                .newRequest(url)
                                                .method(HttpMethod.HEAD)
                                                .timeout(Constants.HTTP_CLIENT_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
      if (accept != null) {
        request.header(HttpHeader.ACCEPT, accept);
      }
      final ContentResponse response = request.send();
      log.debug("HEAD %s returned [%d]", url, response.getStatus());
      return response.getStatus() / 100 == 2;
    }
    catch (Exception e) {
      log.warn(e, "HEAD %s failed", url);
      return false;
    }
  }
}
