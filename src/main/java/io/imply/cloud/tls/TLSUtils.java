package io.imply.cloud.tls;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.math.BigInteger;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.crypto.AsymmetricCipherKeyPair;
import org.bouncycastle.crypto.generators.RSAKeyPairGenerator;
import org.bouncycastle.crypto.params.AsymmetricKeyParameter;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.util.PrivateKeyFactory;
import org.bouncycastle.crypto.util.PrivateKeyInfoFactory;
import org.bouncycastle.crypto.util.SubjectPublicKeyInfoFactory;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMDecryptorProvider;
import org.bouncycastle.openssl.PEMEncryptedKeyPair;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcePEMDecryptorProviderBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.bouncycastle.operator.DefaultSignatureAlgorithmIdentifierFinder;
import org.bouncycastle.operator.bc.BcRSAContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemWriter;

/**
 * Provides certificate generation and key management capabilities for TLS.
 */
public class TLSUtils {
  public static final String PEM_PRIVATE_KEY_DESCRIPTION = "PRIVATE KEY";
  public static final String PEM_PUBLIC_KEY_DESCRIPTION = "PUBLIC KEY";
  public static final String PEM_CERTIFICATE_DESCRIPTION = "CERTIFICATE";
  public static final String PEM_CRL_DESCRIPTION = "X509 CRL";

  static {
    // Registering the BouncyCastle provider once, when the class loads, makes it available to the
    // JCA lookups done by the converters used below.
    Security.addProvider(new BouncyCastleProvider());
  }

  // all certs are good for 20 years,
  private static final long CERT_LIFESPAN_MILLIS = 20 * 365 * 24 * 60 * 60 * 1000L;

  // alias to use in keystores.
  private static final String KEYSTORE_PRIVATE_KEY_ALIAS = "druid";

  /**
   * Generate a CA intermediate key and certificate.
   *
   * @param intermediateSubjectInfo Parts of the certificate subject distinguished name. Required: commonName
   * @param rootPrivateKey          Private key for the Root CA certificate, DER-encoded
   * @param rootCertificate         Certificate for the Root CA certificate, DER-encoded
   * @param keyLength               RSA key length (bits)
   * @param certainty               Prime number certainty
   * @return CertAndKeyHolder with the intermediate cert and private key, DER-encoded
   * @throws Exception
   */
  public static CertAndKeyHolder generateIntermediateKeysAndCert(
      SubjectInfo intermediateSubjectInfo,
      byte[] rootPrivateKey,
      byte[] rootCertificate,
      int keyLength,
      int certainty
  ) throws Exception
  {
    // Parsing the root certificate first makes malformed input fail before the costly key
    // generation.
    X509CertificateHolder rootCertHolder = new X509CertificateHolder(rootCertificate);

    // Generate RSA keys
    AsymmetricCipherKeyPair pair = generateKeyPair(
        keyLength,
        certainty
    );
    PrivateKeyInfo intermediatePrivateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate());
    SubjectPublicKeyInfo intermediatePublicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic());

    // Generate certificate signing request, and generate the intermediate certificate signed with the passed in
    // root certificate and private key.
    PKCS10CertificationRequest csr = generateIntermediateCSR(pair.getPrivate(), intermediatePublicKeyInfo, intermediateSubjectInfo);
    // The issuer name and authority key identifier both come from the root certificate. The root
    // private key must match that certificate's public key, or the issued certificate will not
    // verify against the root.
    X509CertificateHolder intermediateCertHolder = generateSignedIntermediateCert(
        rootCertHolder.getSubject(),
        csr,
        intermediatePublicKeyInfo,
        PrivateKeyFactory.createKey(rootPrivateKey),
        rootCertHolder.getSubjectPublicKeyInfo()
    );

    // Three DER blobs are returned in this order: PKCS#8 private key, SubjectPublicKeyInfo public
    // key, then the certificate.
    return CertAndKeyHolder.of(
        intermediatePrivateKeyInfo.toASN1Primitive().getEncoded(),
        intermediatePublicKeyInfo.toASN1Primitive().getEncoded(),
        intermediateCertHolder.toASN1Structure().getEncoded()
    );
  }

  /**
   * Generate a server key and certificate.
   *
   * @param serverSubjectInfo       Parts of the certificate subject distinguished name. Required: commonName
   * @param ipAddresses             List of IP addresses to set in the SubjectAlternativeName extension of the issued certificate.
   * @param hostnames               List of host names to set in the SubjectAlternativeName extension of the issued certificate.
   * @param signingPrivateKey       Private key to sign the new certificate with, DER-encoded
   * @param signingCertificate      Certificate to sign the new certificate with, DER-encoded
   * @param keyLength               RSA key length (bits)
   * @param certainty               Prime number certainty
   * @return CertAndKeyHolder with the new server cert and private key, DER-encoded
   * @throws Exception
   */
  public static CertAndKeyHolder generateServerKeysAndCert(
      SubjectInfo serverSubjectInfo,
      List<String> ipAddresses,
      List<String> hostnames,
      byte[] signingPrivateKey,
      byte[] signingCertificate,
      int keyLength,
      int certainty
  ) throws Exception
  {
    // Parsing the signing certificate first makes malformed input fail before the costly key
    // generation.
    X509CertificateHolder signingCertHolder = new X509CertificateHolder(signingCertificate);

    // Generate RSA keys
    AsymmetricCipherKeyPair pair = generateKeyPair(
        keyLength,
        certainty
    );
    PrivateKeyInfo serverPrivateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(pair.getPrivate());
    SubjectPublicKeyInfo serverPublicKeyInfo = SubjectPublicKeyInfoFactory.createSubjectPublicKeyInfo(pair.getPublic());

    // Generate certificate signing request, and generate the server certificate signed with the passed in
    // signing certificate and signing private key.
    GeneralNames subjectAlternativeNames = getSubjectAlternativeNames(ipAddresses, hostnames);
    // The same GeneralNames object goes both into the CSR's extension request and, directly, into
    // the certificate. The signer never reads the extensions back out of the CSR.
    PKCS10CertificationRequest csr = generateServerCSR(pair.getPrivate(), serverPublicKeyInfo, serverSubjectInfo, subjectAlternativeNames);
    X509CertificateHolder serverCertHolder = generateSignedServerCert(
        signingCertHolder.getSubject(),
        csr,
        serverPublicKeyInfo,
        subjectAlternativeNames,
        PrivateKeyFactory.createKey(signingPrivateKey),
        signingCertHolder.getSubjectPublicKeyInfo()
    );

    return CertAndKeyHolder.of(
        serverPrivateKeyInfo.toASN1Primitive().getEncoded(),
        serverPublicKeyInfo.toASN1Primitive().getEncoded(),
        serverCertHolder.toASN1Structure().getEncoded()
    );
  }

  /**
   * Convenience method to write a .pem format file from a description string (e.g., "PRIVATE KEY") and
   * an input blob.
   * @param type Description for the PEM header
   * @param content The bytes to write to the PEM file
   * @return PEM file bytes
   * @throws IOException
   */
  public static byte[] writePemBytes(String type, byte[] content) throws IOException
  {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream();
         PemWriter pemWriter = new PemWriter(new OutputStreamWriter(baos))) {
      pemWriter.writeObject(new PemObject(type, content));
      // The PEM text sits in the writer's buffers until flushed. toByteArray() runs before
      // try-with-resources closes the writer, so without this flush the result would be empty or
      // cut short.
      pemWriter.flush();
      return baos.toByteArray();
    }
  }

  /**
   * Generate a JKS keystore for a server, suitable for use by javax.net.ssl. The keystore will contain the server key and
   * certificate chain.
   *
   * @param serverCertificate           Server certificate to add to the keystore, DER-encoded
   * @param serverPrivateKey            Server private key to add to the keystore, DER-encoded
   * @param intermediateCertificates    List of intermediate certificates to add to the keystore, DER-encoded
   * @param keyManagerPassword          Key manager password
   * @param keyStorePassword            Keystore password
   * @return Keystore bytes
   * @throws Exception
   */
  public static byte[] generateServerKeystore(
      byte[] serverCertificate,
      byte[] serverPrivateKey,
      List<byte[]> intermediateCertificates,
      String keyManagerPassword,
      String keyStorePassword
  ) throws Exception
  {
    KeyStore keystore = KeyStore.getInstance("JKS");
    // A KeyStore must be loaded before use. Loading from a null stream creates an empty store;
    // skipping this makes setKeyEntry throw KeyStoreException.
    keystore.load(null, null);

    JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
    X509Certificate serverJKScert = certificateConverter.getCertificate(new X509CertificateHolder(serverCertificate));

    List<Certificate> chain = new ArrayList<>();
    // JKS needs the key entry's chain to start with the certificate that matches the private key.
    // The server certificate therefore goes first, and the intermediates follow in the caller's
    // list order, which should run from leaf toward root.
    chain.add(serverJKScert);
    // A null or empty list gives a one-certificate chain that holds only the server certificate.
    if (intermediateCertificates != null) {
      for (byte[] certBytes : intermediateCertificates) {
        chain.add(certificateConverter.getCertificate(new X509CertificateHolder(certBytes)));
      }
    }

    JcaPEMKeyConverter pemKeyConverter = new JcaPEMKeyConverter();
    // The DER private key is round-tripped through BouncyCastle's key parameters into a JCA
    // PrivateKey, which is what KeyStore accepts.
    PrivateKeyInfo serverPrivateKeyInfo = PrivateKeyInfoFactory.createPrivateKeyInfo(PrivateKeyFactory.createKey(serverPrivateKey));
    PrivateKey privateKey = pemKeyConverter.getPrivateKey(serverPrivateKeyInfo);

    // keyManagerPassword protects this key entry, while keyStorePassword protects the store as a
    // whole. A null value for either throws NullPointerException.
    keystore.setKeyEntry(
        KEYSTORE_PRIVATE_KEY_ALIAS,
        privateKey,
        keyManagerPassword.toCharArray(),
        chain.toArray(new Certificate[0])
    );

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    keystore.store(baos, keyStorePassword.toCharArray());
    return baos.toByteArray();
  }

  /**
   * Generate a JKS truststore for a client, suitable for use by javax.net.ssl.
   *
   * @param certificates               Map of alias-to-certificate entries containing the trusted certificates to add to the keystore, DER-encoded
   * @param trustStorePassword         Truststore password
   * @return Truststore bytes
   * @throws Exception
   */
  public static byte[] generateClientTruststore(
      Map<String, byte[]> certificates,
      String trustStorePassword
  ) throws Exception
  {
    KeyStore truststore = KeyStore.getInstance("JKS");
    truststore.load(null, null);

    JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
    // Map keys become aliases, so there are no duplicate aliases. An empty map yields an empty
    // truststore, and a null map throws NullPointerException.
    for (Map.Entry<String, byte[]> certificate : certificates.entrySet()) {
      X509Certificate x509Cert = certificateConverter.getCertificate(new X509CertificateHolder(certificate.getValue()));
      truststore.setCertificateEntry(certificate.getKey(), x509Cert);
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    truststore.store(baos, trustStorePassword.toCharArray());
    return baos.toByteArray();
  }

  /**
   * Generate a JKS truststore for a client, suitable for use by javax.net.ssl.
   *
   * @param pemEncoded                 String containing PEM-encoded X.509 certificates, CERT begin/end headers and newlines.
   * @param certNamePrefix             Prefix to use for the entry names for certificate entries in the truststore. Each certificate will have
   *                                  a numeric ordered suffix starting from 0.
   * @param trustStorePassword         Truststore password
   * @return Truststore bytes
   * @throws Exception
   */
  public static byte[] generateClientTruststore(
      String pemEncoded,
      String certNamePrefix,
      String trustStorePassword
  ) throws Exception
  {
    // parse out the certificates
    try (
        PEMParser pemParser = new PEMParser(new StringReader(pemEncoded))
    ) {
      Map<String, byte[]> certificates = new HashMap<>();
      Object object;
      int i = 0;
      // Objects that are not certificates, such as keys or CRLs, are skipped without using up an
      // index. The names stay contiguous: prefix "ca-" gives ca-0, ca-1, and so on, in PEM order,
      // even though the HashMap does not keep that order.
      while ((object = pemParser.readObject()) != null) {
        if (object instanceof X509CertificateHolder) {
          certificates.put(String.format("%s%d", certNamePrefix, i++), ((X509CertificateHolder) object).getEncoded());
        }
      }
      return generateClientTruststore(certificates, trustStorePassword);
    }
  }

  private static PrivateKey extractPrivateKey(String pemEncodedKey, String password) throws Exception
  {
    PrivateKey privateKey;
    try (
        PEMParser pemParser = new PEMParser(new StringReader(pemEncodedKey))
    ) {
      JcaPEMKeyConverter converter = new JcaPEMKeyConverter();

      // Only the first PEM object is read; anything after it is ignored. Empty input yields null,
      // which callers treat as "no key".
      Object keyPair = pemParser.readObject();
      if (keyPair == null) {
        return null;
      }

      PrivateKeyInfo privateKeyInfo;
      if (keyPair instanceof PEMEncryptedKeyPair) {
        // The password is only consulted when the key is encrypted. A null password with an
        // encrypted key throws NullPointerException here.
        PEMDecryptorProvider decryptionProv = new JcePEMDecryptorProviderBuilder()
            .build(password.toCharArray());
        PEMKeyPair decryptedKeyPair = ((PEMEncryptedKeyPair) keyPair).decryptKeyPair(decryptionProv);
        privateKeyInfo = decryptedKeyPair.getPrivateKeyInfo();
      } else if (keyPair instanceof PrivateKeyInfo) {
        privateKeyInfo = (PrivateKeyInfo) keyPair;
      } else {
        // A first object that is not a PEMKeyPair, PEMEncryptedKeyPair or PrivateKeyInfo makes this cast
        // throw ClassCastException.
        privateKeyInfo = ((PEMKeyPair) keyPair).getPrivateKeyInfo();
      }
      privateKey = converter.getPrivateKey(privateKeyInfo);
    }
    return privateKey;
  }

  private static Map<String, X509Certificate> extractCertificateChain(String pemEncoded, String certNamePrefix) throws Exception
  {
    Map<String, X509Certificate> certificates;
    try (
        PEMParser pemParser = new PEMParser(new StringReader(pemEncoded))
    ) {
      certificates = new LinkedHashMap<>();
      Object object;
      int i = 0;
      JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();
      while ((object = pemParser.readObject()) != null) {
        if (object instanceof X509CertificateHolder) {
          X509Certificate x509Cert = certificateConverter.getCertificate((X509CertificateHolder) object);
          certificates.put(String.format("%s%d", certNamePrefix, i++), x509Cert);
        }
      }
    }
    return certificates;
  }

  public static KeyStore createKeyStoreFromPem(String pemEncodedClientCert, String pemEncodedClientKey, String certNamePrefix, String keyStorePassword) throws Exception
  {
    Map<String, X509Certificate> certificates = extractCertificateChain(pemEncodedClientCert, certNamePrefix);
    PrivateKey privateKey = extractPrivateKey(pemEncodedClientKey, /*password*/"");
    KeyStore keystore = KeyStore.getInstance("JKS");
    keystore.load(null, null);

    for (Map.Entry<String, X509Certificate> cert : certificates.entrySet()) {
      keystore.setCertificateEntry(cert.getKey(), cert.getValue());
    }
    // With no key in the PEM, the keystore holds only trusted-certificate entries. With a key, the
    // parsed certificates are also attached as its chain.
    if (privateKey != null) {
      // The fixed alias "client-key" is protected by the same password that later protects the
      // whole store.
      keystore.setKeyEntry(
          "client-key",
          privateKey,
          keyStorePassword.toCharArray(),
          certificates.values().toArray(new Certificate[0])
      );
    }
    return keystore;
  }

  /**
   * @param pemEncodedClientCert       String containing PEM-encoded client public certificate chain, CERT begin/end headers and newlines.
   * @param pemEncodedClientKey        String containing PEM-encoded private key, PRIVATE KEY begin/end headers and newlines.
   * @param certNamePrefix             Prefix to use for the entry names for certificate entries in the keystore. Each certificate will have
   *                                   a numeric ordered suffix starting from 0.
   * @param keyStorePassword           Keystore password
   * @return Keystore bytes
   * @throws Exception
   */
  public static byte[] generateClientKeystore(String pemEncodedClientCert, String pemEncodedClientKey, String certNamePrefix, String keyStorePassword) throws Exception
  {
    try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
      KeyStore keystore = createKeyStoreFromPem(pemEncodedClientCert, pemEncodedClientKey, certNamePrefix, keyStorePassword);
      keystore.store(baos, keyStorePassword.toCharArray());
      return baos.toByteArray();
    }
  }

  /**
   * @param pemEncodedClientKey         String containing PEM-encoded private key, PRIVATE KEY begin/end headers and newlines.
   * @return client DER-encoded private key, or an empty array if the PEM holds no private key info
   * @throws Exception
   */
  public static byte[] generateClientDERFromPEM(String pemEncodedClientKey) throws Exception
  {
    try (PEMParser pemParser = new PEMParser(new StringReader(pemEncodedClientKey))) {
      Object keyPair = pemParser.readObject();
      // Only an unencrypted PKCS#8 block ("PRIVATE KEY") parses to PrivateKeyInfo. Any other first
      // object, such as a key pair or a certificate, produces the empty array. Only the first PEM
      // object is examined.
      if (keyPair == null || !(keyPair instanceof PrivateKeyInfo)) {
        return new byte[0];
      }
      PrivateKeyInfo privateKeyInfo = (PrivateKeyInfo) keyPair;
      // Forcing "DER" gives the canonical encoding, whatever form the parsed structure held.
      return privateKeyInfo.getEncoded("DER");
    }
  }

  /**
   * Generate a certificate signing request (CSR) for the given subject distinguished name (DN) and public key.
   */
  private static PKCS10CertificationRequest generateIntermediateCSR(
      AsymmetricKeyParameter intermediatePrivateKey,
      SubjectPublicKeyInfo intermediatePublicKeyInfo,
      SubjectInfo intermediateSubjectInfo
  ) throws Exception
  {
    // The CSR is signed with the new key itself, which shows that the requester holds the private
    // key for the public key it carries.
    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(intermediatePrivateKey);

    X500Name serverDN = subjectInfoToX500Name(intermediateSubjectInfo);
    PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(serverDN, intermediatePublicKeyInfo);
    return csrBuilder.build(contentSigner);
  }

  /**
   * Generate an intermediate certificate, signed with a CA certificate and private key, given a CSR and public key.
   * <p>
   * The intermediate certificate uses the basic constraints X.509 extension, setting "CA=true", which allows it to
   * be used for signing other intermediate and server certificates.
   */
  private static X509CertificateHolder generateSignedIntermediateCert(
      X500Name rootName,
      PKCS10CertificationRequest csr,
      SubjectPublicKeyInfo intermediatePublicKeyInfo,
      AsymmetricKeyParameter rootPrivateKey,
      SubjectPublicKeyInfo rootPublicKeyInfo
  ) throws Exception
  {
    // The validity starts at the current instant with no backdating. A client whose clock runs
    // behind the issuer's will see the certificate as not yet valid.
    Date startDate = new Date(System.currentTimeMillis());
    Date endDate = new Date(startDate.getTime() + CERT_LIFESPAN_MILLIS); // 20 years

    UUID serverUUID = UUID.randomUUID();
    // A random UUID has 32 hex digits once the dashes are removed. Parsed as base 16 without a
    // sign, it gives a non-negative serial of up to 128 bits. The UUID version digit is always 4,
    // so the serial is never zero.
    BigInteger certSerial = new BigInteger(serverUUID.toString().replaceAll("-", ""), 16);
    // The subject is taken from the CSR, while the public key is passed in separately and must be
    // the one from the same key pair.
    X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
        rootName,
        certSerial,
        startDate,
        endDate,
        csr.getSubject(),
        intermediatePublicKeyInfo
    );

    JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();

    // Basic Constraints (CA=true, path length 10)
    certificateBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(10));
    // The subject key identifier is derived from the intermediate's own public key. The authority
    // key identifier is derived from the issuer's public key. Together they let validators pick
    // the right issuer key when building a path.
    certificateBuilder.addExtension(
        Extension.subjectKeyIdentifier,
        false,
        extensionUtils.createSubjectKeyIdentifier(intermediatePublicKeyInfo)
    );
    certificateBuilder.addExtension(
        Extension.authorityKeyIdentifier,
        false,
        extensionUtils.createAuthorityKeyIdentifier(rootPublicKeyInfo)
    );

    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(rootPrivateKey);
    return certificateBuilder.build(contentSigner);
  }

  /**
   * Generate a certificate signing request (CSR) for a TLS server,given the server's private key and public key.
   * <p>
   * The CSR includes the subjectAlternateName X.509 extension, which Java will use to match TLS client requests
   * to hostnames and IP addresses.
   */
  private static PKCS10CertificationRequest generateServerCSR(
      AsymmetricKeyParameter serverPrivateKey,
      SubjectPublicKeyInfo serverPublicKeyInfo,
      SubjectInfo serverSubjectInfo,
      GeneralNames subjectAlternativeNames
  ) throws Exception
  {
    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(serverPrivateKey);

    X500Name serverDN = subjectInfoToX500Name(serverSubjectInfo);
    ExtensionsGenerator extGen = new ExtensionsGenerator();
    extGen.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);

    PKCS10CertificationRequestBuilder csrBuilder = new PKCS10CertificationRequestBuilder(serverDN, serverPublicKeyInfo);
    csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());

    return csrBuilder.build(contentSigner);
  }

  /**
   * Generate a server certificate, signed with a CA certificate and private key, given a CSR and public key.
   * <p>
   * The certificate includes the subjectAlternativeName extension and a basic constraints extension with CA=false.
   *
   */
  private static X509CertificateHolder generateSignedServerCert(
      X500Name signingName,
      PKCS10CertificationRequest csr,
      SubjectPublicKeyInfo serverPublicKeyInfo,
      GeneralNames subjectAlternativeNames,
      AsymmetricKeyParameter signingPrivateKey,
      SubjectPublicKeyInfo signingPublicKeyInfo
  ) throws Exception
  {
    Date startDate = new Date(System.currentTimeMillis());
    Date endDate = new Date(startDate.getTime() + CERT_LIFESPAN_MILLIS);

    UUID serverUUID = UUID.randomUUID();
    BigInteger certSerial = new BigInteger(serverUUID.toString().replaceAll("-", ""), 16);
    X509v3CertificateBuilder certificateBuilder = new X509v3CertificateBuilder(
        signingName,
        certSerial,
        startDate,
        endDate,
        csr.getSubject(),
        serverPublicKeyInfo
    );

    certificateBuilder.addExtension(Extension.subjectAlternativeName, false, subjectAlternativeNames);

    JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
    // Basic Constraints (CA=false)
    certificateBuilder.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
    certificateBuilder.addExtension(
        Extension.subjectKeyIdentifier,
        false,
        extensionUtils.createSubjectKeyIdentifier(serverPublicKeyInfo)
    );
    certificateBuilder.addExtension(
        Extension.authorityKeyIdentifier,
        false,
        extensionUtils.createAuthorityKeyIdentifier(signingPublicKeyInfo)
    );

    AlgorithmIdentifier sigAlgId = new DefaultSignatureAlgorithmIdentifierFinder().find("SHA256withRSA");
    AlgorithmIdentifier digAlgId = new DefaultDigestAlgorithmIdentifierFinder().find(sigAlgId);
    ContentSigner contentSigner = new BcRSAContentSignerBuilder(sigAlgId, digAlgId).build(signingPrivateKey);
    return certificateBuilder.build(contentSigner);
  }

  private static AsymmetricCipherKeyPair generateKeyPair(int keyLength, int certainty)
  {
    // The public exponent is 65537. Certainty bounds the chance that a generated prime is
    // composite at 2^-certainty, so higher values are slower but stricter.
    RSAKeyGenerationParameters params = new RSAKeyGenerationParameters(
        BigInteger.valueOf(0x10001),
        new SecureRandom(),
        keyLength,
        certainty
    );
    RSAKeyPairGenerator gen = new RSAKeyPairGenerator();
    gen.init(params);
    return gen.generateKeyPair();
  }

  /**
   * Common name is the only required part. Relative distinguished names are added in the order CN,
   * C, ST, L, O, and that order is part of the encoded DN.
   */
  private static X500Name subjectInfoToX500Name(SubjectInfo subjectInfo)
  {
    if (subjectInfo == null || subjectInfo.getCommonName() == null) {
      throw new IllegalArgumentException("commonName must be provided");
    }

    X500NameBuilder serverDNBuilder = new X500NameBuilder();
    serverDNBuilder.addRDN(BCStyle.CN, subjectInfo.getCommonName());
    if (subjectInfo.getCountry() != null) {
      serverDNBuilder.addRDN(BCStyle.C, subjectInfo.getCountry());
    }
    if (subjectInfo.getState() != null) {
      serverDNBuilder.addRDN(BCStyle.ST, subjectInfo.getState());
    }
    if (subjectInfo.getCity() != null) {
      serverDNBuilder.addRDN(BCStyle.L, subjectInfo.getCity());
    }
    if (subjectInfo.getOrganization() != null) {
      serverDNBuilder.addRDN(BCStyle.O, subjectInfo.getOrganization());
    }
    return serverDNBuilder.build();
  }

  /**
   * Both lists must be non-null. IP addresses come before host names in the extension. Each IP
   * string is converted to its binary form by GeneralName, which rejects strings that are not
   * valid addresses.
   */
  private static GeneralNames getSubjectAlternativeNames(List<String> ipAddresses, List<String> hostnames)
  {
    List<GeneralName> generalNameList = new ArrayList<>();
    for (String ipAddr : ipAddresses) {
      generalNameList.add(new GeneralName(GeneralName.iPAddress, ipAddr));
    }
    for (String hostname : hostnames) {
      generalNameList.add(new GeneralName(GeneralName.dNSName, hostname));
    }
    GeneralName[] generalNameArray = generalNameList.toArray(new GeneralName[0]);
    return new GeneralNames(generalNameArray);
  }
}
