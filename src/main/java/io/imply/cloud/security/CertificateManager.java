/*
 * Exposes a single Jetty SslContextFactory to callers that open TLS connections.
 */
package io.imply.cloud.security;

import org.eclipse.jetty.util.ssl.SslContextFactory;

public interface CertificateManager
{
  SslContextFactory getSslContextFactory();
}
