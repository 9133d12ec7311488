/*
 * Builds signed license strings of the form JSON|issueDate|signature. The JSON holds the name, the
 * expiry date and the features, and the issue date comes from the injected clock provider. The RSA
 * private key is read once in the constructor from the classpath resource pivot-key.pem, and each
 * generate call signs the JSON and issue date with SHA256withRSA. A missing or unreadable key
 * makes construction fail with an unchecked exception.
 */
package io.imply.cloud.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Inject;
import com.google.inject.Provider;

import java.io.InputStreamReader;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.Collection;

import org.bouncycastle.util.io.pem.PemReader;
import org.joda.time.DateTime;
import org.joda.time.format.ISODateTimeFormat;

public class ImplyLicenseGenerator
{
  private final ObjectMapper mapper;
  private final Provider<DateTime> currentDateTimeProvider;
  private final PrivateKey privateKey;

  @Inject
  public ImplyLicenseGenerator(ObjectMapper mapper, Provider<DateTime> currentDateTimeProvider)
  {
    this.mapper = mapper;
    this.currentDateTimeProvider = currentDateTimeProvider;

    try {
      try (PemReader in = new PemReader(
          new InputStreamReader(ImplyLicenseGenerator.class.getClassLoader().getResourceAsStream("pivot-key.pem")))) {
        // Only the first PEM object is read, and its content must be a PKCS#8-encoded RSA private
        // key.
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(in.readPemObject().getContent());

        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(spec);
      }
    }
    catch (Exception e) {
      // Unchecked exceptions propagate unchanged. Checked ones are wrapped, so callers never
      // declare them.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public String generate(String name, DateTime expiry, Collection<String> features)
  {
    try {
      // Both dates use the date-only ISO format (year-month-day), so the time of day is dropped.
      // The issue date is part of the signed payload, so the same inputs give different licenses
      // on different days.
      String payload = String.format("%s|%s",
                                     mapper.writeValueAsString(ImmutableMap.of("name", name,
                                                                               "expiryDate", ISODateTimeFormat.date().print(expiry),
                                                                               "features", features)),
                                     ISODateTimeFormat.date().print(currentDateTimeProvider.get()));
      // The signature covers exactly the payload text before the last separator, so a verifier
      // must split on the last '|'.
      return String.format("%s|%s", payload, sign(payload));
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  public String generate(String name, DateTime expiry, String... features)
  {
    return generate(name, expiry, ImmutableList.copyOf(features));
  }

  private String sign(String data)
  {
    try {
      Signature signature = Signature.getInstance("SHA256withRSA");
      signature.initSign(privateKey);
      // getBytes() uses the platform default charset, so non-ASCII names sign differently on
      // platforms with different defaults.
      signature.update(data.getBytes());
      return Base64.getEncoder().encodeToString(signature.sign());
    }
    catch (Exception e) {
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }
}
