/*
 * Creates, checks and deletes Mapbox access tokens through the Mapbox tokens HTTP API, with one
 * blocking Jetty request per call. createToken and deleteToken authenticate with the configured
 * account token and do nothing when isConfigured is false. isValid instead authenticates with the
 * token being checked and never consults the configuration. Transport failures and non-2xx
 * statuses become an ISE, except that deleteToken accepts 404.
 */
package io.imply.cloud.util;

import com.google.common.collect.ImmutableMap;

import io.imply.cloud.config.MapboxConfig;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Mapbox;

import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import javax.inject.Inject;

import lombok.RequiredArgsConstructor;

import org.apache.commons.collections4.CollectionUtils;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;

@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class MapboxClient
{
  /**
   * Upper bound on the note sent with a new token; longer notes are cut to their first 127
   * characters.
   */
  private static final int MAX_NOTE_LENGTH = 127;
  private static final String TOKEN_BASE = "https://api.mapbox.com/tokens/v2";

  private final JSON json;
  private final MapboxConfig mapboxConfig;
  private final HttpClientProvider httpClientProvider;

  public Optional<Mapbox> createToken(Account account, Cluster cluster)
  {
    if (!isConfigured()) {
      // this is a noop
      return Optional.empty();
    }

    // The POST goes to TOKEN_BASE plus a slash and the account name, with the account token as the
    // access_token query parameter. Its JSON body holds the note and the configured scopes. The
    // note is built from the account name, account id and cluster name and cut to at most
    // MAX_NOTE_LENGTH characters: a 150-character note keeps its first 127, while a shorter one
    // passes unchanged.
    final Request request = httpClientProvider.get()
                                              .newRequest(TOKEN_BASE + "/" + mapboxConfig.getAccountName())
                                              .method(HttpMethod.POST)
                                              .param("access_token", mapboxConfig.getToken())
                                              .content(new StringContentProvider(
                                                  MimeTypes.Type.APPLICATION_JSON.asString(),
                                                  json.toJson(ImmutableMap.of(
                                                      "note", org.apache.commons.lang3.StringUtils.substring(
                                                          String.format(
                                                              "Account [%s] id [%s] cluster [%s]",
                                                              account.getName(),
                                                              account.getAccountId(),
                                                              cluster.getName()
                                                          ),
                                                          0,
                                                          MAX_NOTE_LENGTH
                                                      ),
                                                      "scopes", mapboxConfig.getScopes()
                                                  )),
                                                  StandardCharsets.UTF_8
                                              ))
                                              .header(
                                                  HttpHeader.ACCEPT,
                                                  MimeTypes.Type.APPLICATION_JSON.asString()
                                              );

    final ContentResponse response;

    try {
      response = request.send();
    }
    catch (InterruptedException e) {
      // Restores the interrupt flag before wrapping, so callers further up still see that the
      // thread was interrupted.
      Thread.currentThread().interrupt();
      throw new ISE(e, "Failed to create a mapbox token");
    }
    catch (TimeoutException | ExecutionException e) {
      throw new ISE(e, "Failed to create a mapbox token");
    }

    // Integer division groups statuses by the hundred: 200 and 201 give 2 and pass, while 302
    // gives 3 and 404 gives 4, and both throw.
    if (response.getStatus() / 100 != 2) {
      throw new ISE("Status code [%d] calling mapbox", response.getStatus());
    }

    // The body is parsed into a Mapbox; a null parse result yields an empty Optional rather than
    // null.
    return Optional.ofNullable(json.fromJson(
        response.getContentAsString(),
        Mapbox.class
    ));
  }

  public boolean isValid(final Mapbox mapbox)
  {
    // Null, empty or tokenless values are reported invalid without any HTTP call.
    if (mapbox == null || mapbox.isEmpty() || org.apache.commons.lang3.StringUtils.isBlank(mapbox.getToken())) {
      return false;
    }

    // The token under test is itself the access_token, so this check works even when isConfigured
    // is false.
    final Request request = httpClientProvider.get()
                                              .newRequest(TOKEN_BASE)
                                              .method(HttpMethod.GET)
                                              .param("access_token", mapbox.getToken())
                                              .header(
                                                  HttpHeader.ACCEPT,
                                                  MimeTypes.Type.APPLICATION_JSON.asString()
                                              );

    final ContentResponse response;

    try {
      response = request.send();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ISE(e, "Failed to query a mapbox token");
    }
    catch (TimeoutException | ExecutionException e) {
      throw new ISE(e, "Failed to query a mapbox token");
    }

    if (response.getStatus() / 100 != 2) {
      throw new ISE("Status code [%d] querying mapbox", response.getStatus());
    }

    // Validity rests only on the body's code field, compared case-insensitively with TokenValid; a
    // 2xx response with any other code returns false.
    return "TokenValid".equalsIgnoreCase(json.fromJson(response.getContentAsString())
                                             .get("code")
                                             .toString());
  }

  public void deleteToken(Mapbox mapbox)
  {
    // Without configuration or a token id there is nothing to address, so deletion quietly does
    // nothing.
    if (!isConfigured() || mapbox == null || org.apache.commons.lang3.StringUtils.isBlank(mapbox.getId())) {
      // this is a noop
      return;
    }

    final Request request = httpClientProvider.get()
                                              .newRequest(TOKEN_BASE + "/" + mapboxConfig.getAccountName() + "/" + mapbox.getId())
                                              .method(HttpMethod.DELETE)
                                              .param("access_token", mapboxConfig.getToken())
                                              .header(
                                                  HttpHeader.ACCEPT,
                                                  MimeTypes.Type.APPLICATION_JSON.asString()
                                              );

    final ContentResponse response;

    try {
      response = request.send();
    }
    catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ISE(e, "Failed to delete a mapbox token");
    }
    catch (TimeoutException | ExecutionException e) {
      throw new ISE(e, "Failed to delete a mapbox token");
    }

    // 404 is also ok, a token that is already gone counts as deleted
    if (response.getStatus() == 404) {
      return;
    }

    // Any status outside 200 to 299 other than 404 throws.
    if (response.getStatus() / 100 != 2) {
      throw new ISE("Status code [%d] deleting mapbox token", response.getStatus());
    }

  }

  public boolean isConfigured()
  {
    // All four settings are required: a non-null config, a non-blank token, a non-blank account
    // name and at least one scope.
    return mapboxConfig != null
           && org.apache.commons.lang3.StringUtils.isNotBlank(mapboxConfig.getToken())
           && org.apache.commons.lang3.StringUtils.isNotBlank(mapboxConfig.getAccountName())
           && CollectionUtils.isNotEmpty(mapboxConfig.getScopes());
  }
}
