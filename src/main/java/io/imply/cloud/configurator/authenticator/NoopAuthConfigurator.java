/*
 * Configurator that is never enabled: isEnabled is false for every cluster, so
 * ClusterAuthConfigurator filters it out before calling anything else. Its null and empty returns
 * are therefore never read on that path.
 */
package io.imply.cloud.configurator.authenticator;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.security.Authentication;

import java.util.Optional;
import java.util.Properties;

/**
 * {@link AuthConfigurator} implementation when no authenticator/authorizer settings are required or applicable.
 */
public class NoopAuthConfigurator implements AuthConfigurator
{
  @Override
  public String getAuthenticatorType()
  {
    return null;
  }

  @Override
  public String getAuthorizerType()
  {
    return null;
  }

  @Override
  public Properties getAuthenticatorProperties(final Cluster cluster)
  {
    return null;
  }

  @Override
  public Optional<Properties> getEscalatorProperties(final Cluster cluster)
  {
    return Optional.empty();
  }

  @Override
  public String getExtension(final Cluster cluster)
  {
    return null;
  }

  @Override
  public Optional<Authentication> getAuthentication(final Cluster cluster)
  {
    return Optional.empty();
  }

  @Override
  public boolean isEnabled(final Cluster cluster)
  {
    // False even for a null cluster, so no input can enable it.
    return false;
  }
}
