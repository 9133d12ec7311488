/*
 * Builds one Jetty SslContextFactory at construction. It accepts a certificate chain if either the
 * JVM's default trust material or an in-memory key store of configured root certificates accepts
 * it. The constructor creates an empty key store, adds the primary root under the configured
 * signing alias and any alternates under alt0, alt1 and so on. It then builds a TLS SSLContext
 * around CompositeTrustManager. The certificates must be loaded first, because the trust manager
 * reads the key store's entries when it is created.
 */
package io.imply.cloud.security;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.SecurityUtil;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class SSLCertificateManager implements CertificateManager
{
  private static final Logger log = new Logger(SSLCertificateManager.class);
  private final SecurityConfig securityConfig;
  private final KeyStore keyStore;
  private final SslContextFactory sslContextFactory;
  private final JcaX509CertificateConverter certificateConverter = new JcaX509CertificateConverter();


  @Inject
  public SSLCertificateManager(SecurityConfig securityConfig) throws Exception
  {
    this.securityConfig = securityConfig;
    this.keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
    // load(null) initialises an empty key store; adding entries before a KeyStore is loaded throws
    // KeyStoreException.
    keyStore.load(null);
    loadAllCertificates();

    this.sslContextFactory = new SslContextFactory();
    sslContextFactory.setSslContext(getSslContext());
  }

  @Override
  public SslContextFactory getSslContextFactory()
  {
    return sslContextFactory;
  }

  private void loadAllCertificates() throws Exception
  {
    try {
      if (!keyStore.containsAlias(securityConfig.getSigningKeyStoreAlias())) {
        X509Certificate cert =
            certificateConverter.getCertificate(new X509CertificateHolder(securityConfig.getRootCertificate()));
        keyStore.setCertificateEntry(
            securityConfig.getSigningKeyStoreAlias(),
            cert
        );
        log.info("Added root certificate for Imply Cloud");
      }

      if (securityConfig.getAlternateRootCertificates() != null) {
        for (int i = 0; i < securityConfig.getAlternateRootCertificates().size(); i++) {
          X509Certificate cert =
              certificateConverter.getCertificate(new X509CertificateHolder(securityConfig.getAlternateRootCertificates().get(i)));
          // Alternates get aliases by list index, so a two-entry list adds alt0 and alt1; these
          // collide with the primary root only if the signing alias is itself configured as altN.
          String certAlias = String.format("alt%d", i);
          keyStore.setCertificateEntry(
              certAlias,
              cert
          );
          log.info("Added alternate root certificate [%s] for Imply Cloud", certAlias);
        }
      }
    }
    catch (Exception e) {
      // Any certificate that fails to parse or store aborts construction after logging, so no
      // manager is built with a partial set of roots.
      log.error(e, "Exception adding root certificate to keystore");
      throw e;
    }
  }

  private SSLContext getSslContext()
  {
    try {
      TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      trustManagerFactory.init(keyStore);
      SSLContext sslContext = SSLContext.getInstance("TLS");
      // Null key managers leave the platform's default key-manager lookup in place; trust
      // decisions come only from the composite manager.
      sslContext.init(null, CompositeTrustManager.getTrustManagers(keyStore), SecurityUtil.SECURE_RANDOM);
      return sslContext;
    }
    catch (Exception e) {
      // Unchecked exceptions propagate as they are, and checked ones are wrapped in
      // RuntimeException.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
  }

  /**
   * Trusts a chain if any wrapped manager does, trying them in order: JVM defaults first, then the
   * configured roots.
   */
  private static class CompositeTrustManager implements X509TrustManager
  {
    private final List<X509TrustManager> trustManagers;

    private CompositeTrustManager(KeyStore keyStore) throws Exception
    {
      trustManagers = ImmutableList.of(getDefaultTrustManager(), getTrustManager(keyStore));
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      // The first manager that doesn't throw accepts the chain; only when every one rejects is a
      // new exception thrown, and the individual causes are not kept.
      for (X509TrustManager trustManager : trustManagers) {
        try {
          trustManager.checkClientTrusted(chain, authType);
          return;
        }
        catch (CertificateException ce) {
          // Try the next one
        }
      }
      throw new CertificateException("No trust managers trust this chain");
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
    {
      // Server chains follow the same rule; this is the check JSSE makes when this process
      // connects as a TLS client.
      for (X509TrustManager trustManager : trustManagers) {
        try {
          trustManager.checkServerTrusted(chain, authType);
          return;
        }
        catch (CertificateException ce) {
          // Try the next one
        }
      }
      throw new CertificateException("No trust managers trust this chain");
    }

    @Override
    public X509Certificate[] getAcceptedIssuers()
    {
      // Union of both managers' issuers, defaults first, with duplicates kept.
      return trustManagers.stream()
          .flatMap(x -> Arrays.stream(x.getAcceptedIssuers()))
          .toArray(X509Certificate[]::new);
    }

    static public TrustManager[] getTrustManagers(KeyStore keyStore) throws Exception
    {
      return new TrustManager[]{new CompositeTrustManager(keyStore)};
    }

    private static X509TrustManager getDefaultTrustManager() throws Exception
    {
      // A null key store makes TrustManagerFactory fall back to the JVM's default trust store.
      return getTrustManager(null);
    }

    private static X509TrustManager getTrustManager(KeyStore keyStore) throws Exception
    {
      return getTrustManager(TrustManagerFactory.getDefaultAlgorithm(), keyStore);
    }

    private static X509TrustManager getTrustManager(String algorithm, KeyStore keyStore) throws Exception
    {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(algorithm);
      factory.init(keyStore);
      // Takes the first X509TrustManager the factory produces; get() throws NoSuchElementException
      // if there is none.
      return Arrays.stream(factory.getTrustManagers())
          .filter(X509TrustManager.class::isInstance)
          .map(X509TrustManager.class::cast)
          .findFirst()
          .get();
    }
  }
}
