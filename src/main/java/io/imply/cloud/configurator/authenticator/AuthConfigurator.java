package io.imply.cloud.configurator.authenticator;

import com.fasterxml.jackson.core.JsonProcessingException;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.security.Authentication;

import java.util.Optional;
import java.util.Properties;

/**
 * Configure Druid's authentication/authorization on a {@link io.imply.cloud.model.Cluster}.
 */
public interface AuthConfigurator
{
  /**
   * The %s takes the authenticator or authorizer type, so "basic" yields
   * "druid.auth.authenticator.basic.type".
   */
  String AUTHENTICATOR_TYPE = "druid.auth.authenticator.%s.type";
  String AUTHENTICATOR_NAME = "druid.auth.authenticator.%s.authenticatorName";
  String AUTHENTICATOR_AUTHORIZER_NAME = "druid.auth.authenticator.%s.authorizerName";
  String AUTHENTICATOR_SCOPE = "druid.auth.authenticator.%s.scope";
  String AUTHORIZER_TYPE = "druid.auth.authorizer.%s.type";

  /**
   * Escalator keys have no placeholder, so only one configurator's escalator settings can apply to
   * a cluster.
   */
  String ESCALATOR_TYPE = "druid.escalator.type";
  String ESCALATOR_AUTHORIZER_NAME = "druid.escalator.authorizerName";

  /**
   * Returns {@link AuthConfigurator}'s authenticator type.
   */
  String getAuthenticatorType();

  /**
   * Returns {@link AuthConfigurator}'s authorizer type.
   */
  String getAuthorizerType();

  /**
   * Returns {@link Properties} of authenticator settings for the supplied {@link io.imply.cloud.model.Cluster}.
   */
  Properties getAuthenticatorProperties(Cluster cluster) throws JsonProcessingException;

  /**
   * Returns {@link Properties} of escalator settings for the supplied {@link io.imply.cloud.model.Cluster}.
   */
  Optional<Properties> getEscalatorProperties(Cluster cluster) throws JsonProcessingException;

  /**
   * Returns the extension used by this authenticator.
   */
  String getExtension(Cluster cluster);

  /**
   * Returns an implementation of the authentication method.
   */
  Optional<Authentication> getAuthentication(Cluster cluster) throws JsonProcessingException;

  /**
   * Returns true if this {@link AuthConfigurator} needs to be enabled based on {@link io.imply.cloud.model.Cluster}.
   */
  boolean isEnabled(Cluster cluster);
}
