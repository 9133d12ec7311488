/*
 * Carries three byte arrays together and can be built only through the static factory, because the
 * constructor is private. The arrays are kept and returned as given, with no copy or null check,
 * so a change to one is seen by every holder user.
 */
package io.imply.cloud.tls;

/**
 * DER-encoded key pair and certificate: PKCS#8 private key, SubjectPublicKeyInfo public key and
 * X.509 certificate.
 */
public class CertAndKeyHolder
{
  private final byte[] privateKey;
  private final byte[] publicKey;
  private final byte[] certificate;

  private CertAndKeyHolder(byte[] privateKey, byte[] publicKey, byte[] certificate)
  {
    this.privateKey = privateKey;
    this.publicKey = publicKey;
    this.certificate = certificate;
  }

  public static CertAndKeyHolder of(byte[] privateKey, byte[] publicKey, byte[] certificate)
  {
    return new CertAndKeyHolder(privateKey, publicKey, certificate);
  }

  public byte[] getPrivateKey()
  {
    return privateKey;
  }

  public byte[] getPublicKey()
  {
    return publicKey;
  }

  public byte[] getCertificate()
  {
    return certificate;
  }
}
