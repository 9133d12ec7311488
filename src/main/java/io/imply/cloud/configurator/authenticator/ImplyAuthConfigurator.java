/*
 * Builds Druid settings for the Imply security extension, enabled when the cluster's security
 * configuration carries a non-blank HMAC secret. That one secret becomes the authenticator secret,
 * the escalator secret and the key of the returned ImplyAuthentication, so all three always agree.
 * The property, escalator, extension and authentication methods each check isEnabled first and
 * throw IllegalArgumentException for a cluster that fails it.
 */
package io.imply.cloud.configurator.authenticator;

import com.google.common.base.Preconditions;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.security.Authentication;
import io.imply.cloud.security.ImplyAuthentication;

import java.util.Optional;
import java.util.Properties;

import org.apache.commons.lang3.StringUtils;

/**
 * {@link AuthConfigurator} implementation for the Imply Druid security extension authenticator/authorizer.
 */
public class ImplyAuthConfigurator implements AuthConfigurator
{
  @Override
  public String getAuthenticatorType()
  {
    return "imply";
  }

  @Override
  public String getAuthorizerType()
  {
    return "imply";
  }

  @Override
  public Properties getAuthenticatorProperties(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));

    final Properties props = new Properties();
    props.setProperty(String.format(AUTHENTICATOR_TYPE, getAuthenticatorType()), getAuthenticatorType());
    props.setProperty(String.format(AUTHENTICATOR_AUTHORIZER_NAME, getAuthenticatorType()), getAuthorizerType());
    props.setProperty(String.format(AUTHORIZER_TYPE, getAuthorizerType()), getAuthorizerType());

    props.setProperty("druid.auth.authenticator.imply.secret", cluster.getSecurityConfiguration().getHmacSecret());
    return props;
  }

  @Override
  public Optional<Properties> getEscalatorProperties(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));

    final Properties props = new Properties();
    props.setProperty(ESCALATOR_TYPE, getAuthenticatorType());
    // The escalator also names its authorizer and carries the shared secret.
    props.setProperty(ESCALATOR_AUTHORIZER_NAME, getAuthorizerType());
    props.setProperty("druid.escalator.secret", cluster.getSecurityConfiguration().getHmacSecret());

    return Optional.of(props);
  }

  @Override
  public String getExtension(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));
    return "imply-druid-security";
  }

  @Override
  public Optional<Authentication> getAuthentication(final Cluster cluster)
  {
    Preconditions.checkArgument(isEnabled(cluster));
    // A new ImplyAuthentication is created on each call.
    return Optional.of(new ImplyAuthentication(cluster.getSecurityConfiguration().getHmacSecret()));
  }

  @Override
  public boolean isEnabled(final Cluster cluster)
  {
    // A null cluster or null security configuration gives false, and an empty or whitespace-only
    // secret also disables this configurator.
    return cluster != null &&
           cluster.getSecurityConfiguration() != null &&
           StringUtils.isNotBlank(cluster.getSecurityConfiguration().getHmacSecret());
  }

}
