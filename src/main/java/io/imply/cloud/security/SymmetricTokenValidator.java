package io.imply.cloud.security;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs encoded tokens with HMAC-SHA256 under a shared secret; the signature is the base64 of the
 * MAC over the token's UTF-8 bytes.
 */
public class SymmetricTokenValidator implements ImplyTokenValidator
{
  private static final String ALGORITHM = "HmacSHA256";

  /**
   * A Mac is not thread-safe, so every use holds its monitor.
   */
  private final Mac mac;

  public SymmetricTokenValidator(String secret) throws GeneralSecurityException
  {
    this.mac = Mac.getInstance(ALGORITHM);
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), ALGORITHM));
  }

  @Override
  public boolean validate(String encodedToken, String signature)
  {
    if (encodedToken == null || signature == null) {
      return false;
    }
    // Constant-time comparison, so the check reveals nothing about how much of a guess matched.
    return MessageDigest.isEqual(
        getSignature(encodedToken).getBytes(StandardCharsets.UTF_8),
        signature.getBytes(StandardCharsets.UTF_8)
    );
  }

  @Override
  public String getSignature(String encodedToken)
  {
    final byte[] digest;
    synchronized (mac) {
      digest = mac.doFinal(encodedToken.getBytes(StandardCharsets.UTF_8));
    }
    return Base64.getEncoder().encodeToString(digest);
  }
}
