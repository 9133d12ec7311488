/*
 * Issues a Base64-encoded JSON token granting read and write on the resource types listed in
 * grantToken under the name pattern ".*". The token is signed with a SymmetricTokenValidator built
 * from the given key, and the pair is cached. getToken refreshes the cache under tokenLock when no
 * token exists yet or it is within 20 minutes of expiry. It then returns token and signature
 * together, so a caller never pairs a token with another grant's signature.
 */
package io.imply.cloud.security;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.security.druid.Action;
import io.imply.cloud.security.druid.Resource;
import io.imply.cloud.security.druid.ResourceAction;
import io.imply.cloud.security.druid.ResourceType;
import io.imply.cloud.util.Logger;

import java.security.GeneralSecurityException;
import java.util.Base64;

import lombok.Getter;

import org.joda.time.DateTime;

public class ImplyTokenManager
{
  private static final Logger log = new Logger(ImplyTokenManager.class);
  /**
   * Guards encodedToken, tokenSignature and tokenExpiry; Java monitors are reentrant, so the
   * nested synchronized calls made from getToken don't deadlock.
   */
  private final Object tokenLock = new Object();
  private final ObjectMapper objectMapper = new ObjectMapper();
  /**
   * Minutes added to the current time when a token is granted.
   */
  private final int tokenLifetime;
  private final SymmetricTokenValidator tokenValidator;

  private DateTime tokenExpiry;
  private String encodedToken;
  private String tokenSignature;

  public ImplyTokenManager(String hmac)
  {
    this.tokenValidator = getSymmetricTokenValidator(hmac);
    this.tokenLifetime = 60;
  }

  @VisibleForTesting
  protected ImplyTokenManager(String hmac, int tokenExpiry)
  {
    this.tokenValidator = getSymmetricTokenValidator(hmac);
    this.tokenLifetime = tokenExpiry;
  }

  public ImplyTokenResult getToken()
  {
    synchronized (tokenLock) {
      updateTokensIfNeeded();
      // Built while still holding the lock, so the token and signature come from the same grant.
      return new ImplyTokenResult(encodedToken, tokenSignature);
    }
  }

  public void updateTokensIfNeeded()
  {
    synchronized (tokenLock) {
      // encodedToken is tested first because tokenExpiry stays null until the first grant, and
      // isTokenExpired would throw on null.
      if (encodedToken == null || isTokenExpired()) {
        grantToken();
      }
    }
  }

  private void grantToken()
  {
    // Example: with the default 60-minute lifetime, a token granted at minute 0 expires at minute
    // 60 and is replaced on the first request after minute 40.
    DateTime expiry = DateTime.now().plusMinutes(tokenLifetime);
    ImplyToken token = new ImplyToken(
        "IMPLY_CLOUD_BACKEND",
        expiry.getMillis(),
        ImmutableList.of(
            new ResourceAction(new Resource(".*", ResourceType.DATASOURCE), Action.READ),
            new ResourceAction(new Resource(".*", ResourceType.DATASOURCE), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.CONFIG), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.CONFIG), Action.READ),
            new ResourceAction(new Resource(".*", ResourceType.STATE), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.STATE), Action.READ),
            new ResourceAction(new Resource(".*", ResourceType.SYSTEM_TABLE), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.SYSTEM_TABLE), Action.READ),
            new ResourceAction(new Resource(".*", ResourceType.EXTERNAL), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.EXTERNAL), Action.READ),
            new ResourceAction(new Resource(".*", ResourceType.QUERY_CONTEXT), Action.WRITE),
            new ResourceAction(new Resource(".*", ResourceType.QUERY_CONTEXT), Action.READ)
        )
    );

    String tokenString = "";

    try {
      // A serialization failure is rethrown unchecked, so getToken fails rather than signing an
      // empty token.
      tokenString = objectMapper.writeValueAsString(token);
    }
    catch (JsonProcessingException e) {
      log.error(e, "Failed to serialize token");
      throw new RuntimeException(e);
    }

    String encodedToken = Base64.getEncoder().encodeToString(tokenString.getBytes());
    // The signature is computed over the Base64 string, the same text that goes out as the token.
    String tokenSignature = tokenValidator.getSignature(encodedToken);
    updateToken(encodedToken, tokenSignature, expiry);
  }

  private void updateToken(String encodedToken, String tokenSignature, DateTime expiry)
  {
    synchronized (tokenLock) {
      this.encodedToken = encodedToken;
      this.tokenSignature = tokenSignature;
      this.tokenExpiry = expiry;
    }
  }

  private boolean isTokenExpired()
  {
    // With a lifetime of 20 minutes or less, possible through the test constructor, a freshly
    // granted token already counts as expired, so every call grants a new one.
    synchronized (tokenLock) {
      // Treat the token as expired 20 minutes before its actual expiry
      return tokenExpiry.minusMinutes(20).isBeforeNow();
    }
  }

  private SymmetricTokenValidator getSymmetricTokenValidator(String hmac)
  {
    try {
      // A key the validator rejects surfaces as an unchecked exception from the constructor, so no
      // manager exists without a working signer.
      return new SymmetricTokenValidator(hmac);
    }
    catch (GeneralSecurityException e) {
      log.error(e, "Failed to create token validator");
      throw new RuntimeException(e);
    }
  }

  /**
   * Immutable pair returned to callers, so later refreshes don't change a result already handed
   * out.
   */
  @Getter
  public static class ImplyTokenResult
  {
    private final String encodedToken;
    private final String tokenSignature;

    public ImplyTokenResult(String encodedToken, String tokenSignature)
    {
      this.encodedToken = encodedToken;
      this.tokenSignature = tokenSignature;
    }
  }
}
