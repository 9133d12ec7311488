/*
 * Builds Druid basic-security settings for a cluster whose security configuration holds a
 * non-blank initial admin password. isEnabled is the gate: the property, escalator and extension
 * methods check it through Preconditions, so calling them for a cluster that fails it throws
 * IllegalArgumentException. The authenticator and authorizer are both named "basic", and no
 * Authentication is ever offered.
 */
package io.imply.cloud.configurator.authenticator;

import com.google.common.base.Preconditions;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.security.Authentication;

import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link AuthConfigurator} implementation for the Druid basic authenticator/authorizer.
 */
public class BasicAuthConfigurator implements AuthConfigurator
{
  @Override
  public String getAuthenticatorType()
  {
    return "basic";
  }

  @Override
  public String getAuthorizerType()
  {
    return "basic";
  }

  @Override
  public Properties getAuthenticatorProperties(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));

    final Properties props = new Properties();
    // The type string fills the %s in each key template, giving keys such as
    // druid.auth.authenticator.basic.type, so the authenticator's name and the authorizer it
    // points to both resolve to "basic".
    props.setProperty(String.format(AuthConfigurator.AUTHENTICATOR_TYPE, getAuthenticatorType()), getAuthenticatorType());
    props.setProperty(String.format(AuthConfigurator.AUTHENTICATOR_AUTHORIZER_NAME, getAuthenticatorType()), getAuthorizerType());
    props.setProperty(String.format(AuthConfigurator.AUTHORIZER_TYPE, getAuthorizerType()), getAuthorizerType());

    props.setProperty("druid.auth.authenticator.basic.initialAdminPassword",
                      cluster.getSecurityConfiguration().getInitialDruidAdminPassword());
    return props;
  }

  @Override
  public Optional<Properties> getEscalatorProperties(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));

    final Properties props = new Properties();
    // Only the escalator type is written here; no escalator authorizer name or secret is set.
    props.setProperty(ESCALATOR_TYPE, getAuthenticatorType());

    return Optional.of(props);
  }

  @Override
  public String getExtension(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));
    return "druid-basic-security";
  }

  @Override
  public Optional<Authentication> getAuthentication(final Cluster cluster)
  {
    return Optional.empty();
  }

  @Override
  public boolean isEnabled(final Cluster cluster)
  {
    // A null cluster or null security configuration gives false rather than throwing, and an empty
    // or whitespace-only password also disables this configurator.
    return cluster != null &&
           cluster.getSecurityConfiguration() != null &&
           StringUtils.isNotBlank(cluster.getSecurityConfiguration().getInitialDruidAdminPassword());
  }
}
