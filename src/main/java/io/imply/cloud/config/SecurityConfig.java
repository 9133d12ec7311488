package io.imply.cloud.config;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.model.SecurityConfiguration;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.ToStringBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PublicKeyFactory;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/**
 * The certificate authority that signs each cluster's intermediate certificate, bound from the
 * "security" prefix. Each setting names a PEM file:
 * <ul>
 *   <li>rootCertificatePath: the root CA certificate that clusters and clients trust;</li>
 *   <li>signingCertificatePath and signingPrivateKeyPath: the CA certificate and its unencrypted
 *   RSA key ("PRIVATE KEY" or "RSA PRIVATE KEY") that sign the cluster intermediates; this may be
 *   the root itself;</li>
 *   <li>intermediateCertificatePaths: the chain from the signing certificate up to, not including,
 *   the root, when the signing certificate is not the root;</li>
 *   <li>alternateRootCertificatePaths: further roots to trust.</li>
 * </ul>
 * signingKeyStoreAlias is the alias of the root in the manager's trust store. Files may hold
 * several certificates, which are read in order. The material is read once, on first use, and
 * handed out DER-encoded: certificates as X.509, the key as PKCS#8.
 */
public class SecurityConfig
{
  @JsonProperty
  private String rootCertificatePath;

  @JsonProperty
  private String signingCertificatePath;

  @JsonProperty
  private String signingPrivateKeyPath;

  @JsonProperty
  private String signingKeyStoreAlias = "root";

  @JsonProperty
  private List<String> intermediateCertificatePaths;

  @JsonProperty
  private List<String> alternateRootCertificatePaths;

  private final Supplier<byte[]> rootCertificate =
      Suppliers.memoize(() -> readCertificates(rootCertificatePath).get(0));
  private final Supplier<byte[]> signingCertificate =
      Suppliers.memoize(() -> readCertificates(signingCertificatePath).get(0));
  private final Supplier<byte[]> signingPrivateKey =
      Suppliers.memoize(() -> readPrivateKey(signingPrivateKeyPath));
  private final Supplier<List<byte[]>> intermediateCertificates =
      Suppliers.memoize(() -> readAllCertificates(intermediateCertificatePaths));
  private final Supplier<List<byte[]>> alternateRootCertificates =
      Suppliers.memoize(() -> readAllCertificates(alternateRootCertificatePaths));

  public byte[] getRootCertificate()
  {
    return rootCertificate.get();
  }

  public byte[] getSigningCertificate()
  {
    return signingCertificate.get();
  }

  public byte[] getSigningPrivateKey()
  {
    return signingPrivateKey.get();
  }

  public String getSigningKeyStoreAlias()
  {
    return signingKeyStoreAlias;
  }

  /**
   * Empty when none are configured.
   */
  public List<byte[]> getIntermediateCertificates()
  {
    return intermediateCertificates.get();
  }

  public List<byte[]> getAlternateRootCertificates()
  {
    return alternateRootCertificates.get();
  }

  /**
   * Fails when a required setting is missing, a file cannot be read or holds no certificate or
   * key, or the signing key does not belong to the signing certificate.
   */
  public void validate()
  {
    final List<String> missing = new ArrayList<>();
    if (rootCertificatePath == null) {
      missing.add("security.rootCertificatePath");
    }
    if (signingCertificatePath == null) {
      missing.add("security.signingCertificatePath");
    }
    if (signingPrivateKeyPath == null) {
      missing.add("security.signingPrivateKeyPath");
    }
    if (!missing.isEmpty()) {
      throw new ISE("Missing security settings %s", missing);
    }

    rootCertificate.get();
    intermediateCertificates.get();
    alternateRootCertificates.get();

    final RSAKeyParameters publicKey;
    final AsymmetricKeyParameter privateKey;
    try {
      publicKey = (RSAKeyParameters) PublicKeyFactory.createKey(
          new X509CertificateHolder(signingCertificate.get()).getSubjectPublicKeyInfo()
      );
      privateKey = PrivateKeyFactory.createKey(signingPrivateKey.get());
    }
    catch (IOException | ClassCastException e) {
      throw new ISE(e, "The signing certificate [%s] and key [%s] must be RSA", signingCertificatePath, signingPrivateKeyPath);
    }
    if (!(privateKey instanceof RSAKeyParameters)
        || !((RSAKeyParameters) privateKey).getModulus().equals(publicKey.getModulus())) {
      throw new ISE("The signing key [%s] does not belong to the signing certificate [%s]", signingPrivateKeyPath, signingCertificatePath);
    }
  }

  /**
   * True when a cluster's TLS material comes from this authority: the same root and chain of
   * intermediates, and an intermediate certificate signed by the current signing certificate. A
   * cluster without security configuration never matches.
   */
  public boolean hasSameCertificates(SecurityConfiguration securityConfiguration)
  {
    if (securityConfiguration == null
        || !Arrays.equals(rootCertificate.get(), securityConfiguration.getRootCertificate())
        || !sameCertificates(intermediateCertificates.get(), securityConfiguration.getParentIntermediateCertificates())
        || securityConfiguration.getIntermediateCertificate() == null) {
      return false;
    }
    try {
      return new X509CertificateHolder(securityConfiguration.getIntermediateCertificate()).isSignatureValid(
          new JcaContentVerifierProviderBuilder().build(new X509CertificateHolder(signingCertificate.get()))
      );
    }
    catch (Exception e) {
      return false;
    }
  }

  // A null list counts as empty; otherwise the lists must hold the same certificates in order.
  private static boolean sameCertificates(List<byte[]> first, List<byte[]> second)
  {
    final List<byte[]> a = first == null ? ImmutableList.of() : first;
    final List<byte[]> b = second == null ? ImmutableList.of() : second;
    if (a.size() != b.size()) {
      return false;
    }
    for (int i = 0; i < a.size(); i++) {
      if (!Arrays.equals(a.get(i), b.get(i))) {
        return false;
      }
    }
    return true;
  }

  private static List<byte[]> readAllCertificates(List<String> paths)
  {
    final ImmutableList.Builder<byte[]> certificates = ImmutableList.builder();
    if (paths != null) {
      for (String path : paths) {
        certificates.addAll(readCertificates(path));
      }
    }
    return certificates.build();
  }

  // DER encodings of every certificate in the PEM file, in file order; at least one.
  private static List<byte[]> readCertificates(String path)
  {
    final List<byte[]> certificates = new ArrayList<>();
    try (PEMParser parser = new PEMParser(new StringReader(readFile(path)))) {
      Object object;
      while ((object = parser.readObject()) != null) {
        if (object instanceof X509CertificateHolder) {
          certificates.add(((X509CertificateHolder) object).getEncoded());
        }
      }
    }
    catch (IOException e) {
      throw new ISE(e, "Cannot read certificates from [%s]", path);
    }
    if (certificates.isEmpty()) {
      throw new ISE("No certificate found in [%s]", path);
    }
    return certificates;
  }

  // PKCS#8 DER encoding of the first private key in the PEM file.
  private static byte[] readPrivateKey(String path)
  {
    try (PEMParser parser = new PEMParser(new StringReader(readFile(path)))) {
      Object object;
      while ((object = parser.readObject()) != null) {
        if (object instanceof PrivateKeyInfo) {
          return ((PrivateKeyInfo) object).getEncoded("DER");
        }
        if (object instanceof PEMKeyPair) {
          return ((PEMKeyPair) object).getPrivateKeyInfo().getEncoded("DER");
        }
      }
    }
    catch (IOException e) {
      throw new ISE(e, "Cannot read the private key from [%s]", path);
    }
    throw new ISE("No unencrypted private key found in [%s]", path);
  }

  private static String readFile(String path)
  {
    if (path == null) {
      throw new ISE("A security file path is not set");
    }
    try {
      return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
    catch (IOException e) {
      throw new ISE(e, "Cannot read [%s]", path);
    }
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("rootCertificatePath", rootCertificatePath)
        .append("signingCertificatePath", signingCertificatePath)
        .append("signingPrivateKeyPath", signingPrivateKeyPath)
        .append("signingKeyStoreAlias", signingKeyStoreAlias)
        .append("intermediateCertificatePaths", intermediateCertificatePaths)
        .append("alternateRootCertificatePaths", alternateRootCertificatePaths)
        .toString();
  }
}
