package io.imply.cloud.util;

import java.security.SecureRandom;

/**
 * The shared SecureRandom and random secrets (keys and passwords) drawn from it.
 */
public class SecurityUtil
{
  public static final SecureRandom SECURE_RANDOM = new SecureRandom();

  /**
   * Letters and digits only, so a secret can go into properties files, JSON, URLs and shell
   * commands without escaping.
   */
  private static final char[] SECRET_CHARS =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

  /**
   * A random secret of exactly length characters, e.g. 32 for a cluster's configServerKey.
   */
  public static String generateSecret(int length)
  {
    final char[] secret = new char[length];
    for (int i = 0; i < length; i++) {
      secret[i] = SECRET_CHARS[SECURE_RANDOM.nextInt(SECRET_CHARS.length)];
    }
    return new String(secret);
  }
}
