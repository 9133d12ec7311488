/*
 * Signs encoded tokens and checks a token against a given signature.
 */
package io.imply.cloud.security;

public interface ImplyTokenValidator
{
  boolean validate(String encodedToken, String signature);

  String getSignature(String encodedToken);
}
