/*
 * Authenticates with a signed token from ImplyTokenManager and attaches it to requests as two
 * headers. Each authenticate call asks the manager for its current token, which is reused until it
 * nears expiry. The encoded token and its signature are then wrapped together in a result.
 */
package io.imply.cloud.security;

import com.google.common.annotations.VisibleForTesting;

import org.eclipse.jetty.client.api.Request;

public class ImplyAuthentication implements Authentication
{
  private final ImplyTokenManager tokenManager;

  public ImplyAuthentication(String hmac)
  {
    this.tokenManager = new ImplyTokenManager(hmac);
  }

  @VisibleForTesting
  protected ImplyAuthentication(ImplyTokenManager tokenManager)
  {
    this.tokenManager = tokenManager;
  }

  @Override
  public ImplyAuthenticationResult authenticate()
  {
    ImplyTokenManager.ImplyTokenResult tokenResult = tokenManager.getToken();
    return new ImplyAuthenticationResult(tokenResult.getEncodedToken(), tokenResult.getTokenSignature());
  }

  @Override
  public void logout()
  {
  }

  public static class ImplyAuthenticationResult implements Result
  {
    private final String token;
    /**
     * Holds the token's signature as passed from authenticate, not the signing key, and is sent as
     * the Imply-HMAC header.
     */
    private final String hmac;

    public ImplyAuthenticationResult(String token, String hmac)
    {
      this.token = token;
      this.hmac = hmac;
    }

    @Override
    public void apply(Request request)
    {
      // Skips a header already present with this exact value, so applying the same result to a
      // request twice leaves one copy.
      if (!request.getHeaders().contains("Imply-Token", token)) {
        request.header("Imply-Token", token);
      }
      if (!request.getHeaders().contains("Imply-HMAC", hmac)) {
        request.header("Imply-HMAC", hmac);
      }
    }
  }
}
