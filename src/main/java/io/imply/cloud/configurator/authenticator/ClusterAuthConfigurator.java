/*
 * Merges every injected AuthConfigurator into one set of Druid security settings for a cluster.
 * Each public method first filters the configurators with isEnabled(cluster), keeping the order
 * fixed when the list was built. Authenticator properties and extensions are gathered from every
 * enabled configurator, while escalator properties and the Authentication come from the first
 * enabled one that supplies them. Disabled configurators are never asked anything else, which
 * matters because the basic and imply configurators throw when called for a cluster they don't
 * support.
 */
package io.imply.cloud.configurator.authenticator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.model.Cluster;
import io.imply.cloud.security.Authentication;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A {@link ClusterAuthConfigurator} generates authentication and authorization configuration on the supplied
 * {@link io.imply.cloud.model.Cluster} using the injected {@link AuthConfigurator}(s).
 */
public class ClusterAuthConfigurator
{
  private static final Logger log = Logger.from(ClusterAuthConfigurator.class);

  /**
   * Built once from the injected set, so every call walks configurators in the same order; "first
   * enabled" in the escalator and authentication lookups depends on it.
   */
  private final ImmutableList<AuthConfigurator> authConfigurators;
  private final ObjectMapper objectMapper;

  @Inject
  public ClusterAuthConfigurator(final Set<AuthConfigurator> authConfigurators, final ObjectMapper objectMapper)
  {
    this.authConfigurators = ImmutableList.copyOf(authConfigurators);
    this.authConfigurators.stream().forEach(authConfigurator -> log.info("Registered [%s]", authConfigurator));
    this.objectMapper = objectMapper;
  }

  /**
   * Returns authenticator/authorizer {@link Properties} of all eligible {@link AuthConfigurator}(s).
   */
  public Properties getAuthenticatorProperties(final Cluster cluster) throws JsonProcessingException
  {
    final Properties props = new Properties();

    List<AuthConfigurator> enabledConfigurators = authConfigurators
        .stream()
        .filter(authConfigurator -> authConfigurator.isEnabled(cluster))
        .collect(Collectors.toList());

    // If no enabled configurators, simply return empty props, no need for further processing
    if (enabledConfigurators.isEmpty()) {
      // Returning here means no chain keys are written at all, not empty JSON arrays.
      return props;
    }

    // authenticatorChain
    String authenticatorChain = objectMapper.writeValueAsString(
        enabledConfigurators.stream()
                    .map(AuthConfigurator::getAuthenticatorType)
                    .collect(Collectors.toList())
    );

    // Authorizer types are de-duplicated but authenticator types are not; with basic and imply
    // enabled, both keys get the JSON array string ["basic","imply"], and two configurators
    // sharing one authorizer type would list it once.
    String authorizerChain = objectMapper.writeValueAsString(
        enabledConfigurators.stream()
                    .map(AuthConfigurator::getAuthorizerType)
                    .distinct()
                    .collect(Collectors.toList())
    );

    props.setProperty("druid.auth.authenticatorChain", authenticatorChain);
    props.setProperty("druid.auth.authorizers", authorizerChain);

    // Properties are merged in list order, so if two configurators write the same key the later
    // value replaces the earlier one; a null result is skipped.
    for (AuthConfigurator authConfigurator : enabledConfigurators) {
      Properties properties = authConfigurator.getAuthenticatorProperties(cluster);
      if (properties != null) {
        props.putAll(authConfigurator.getAuthenticatorProperties(cluster));
      }
    }

    return props;
  }

  /**
   * Returns escalator {@link Properties} of the {@link AuthConfigurator} that can configure the escalator.
   */
  public Properties getEscalatorProperties(final Cluster cluster) throws JsonProcessingException
  {
    // Only the first enabled configurator returning a present value counts; with none, an empty
    // Properties is returned.
    for (final AuthConfigurator authConfigurator : authConfigurators) {
      if (!authConfigurator.isEnabled(cluster)) {
        continue;
      }
      Optional<Properties> properties = authConfigurator.getEscalatorProperties(cluster);
      if (properties.isPresent()) {
        return properties.get();
      }
    }
    return new Properties();
  }

  /**
   * Returns the extensions of all the enabled {@link AuthConfigurator}(s).
   */
  public List<String> getExtensions(final Cluster cluster)
  {
    // One entry per enabled configurator, in list order, with duplicates kept.
    return authConfigurators
        .stream()
        .filter(authConfigurator -> authConfigurator.isEnabled(cluster))
        .map(authConfigurator -> authConfigurator.getExtension(cluster))
        .collect(Collectors.toList());
  }

  /**
   * Returns {@link Authentication} extension implementation of the first enabled {@link AuthConfigurator} that
   * implements an {@link Authentication}.
   */
  public Authentication getAuthentication(final Cluster cluster) throws JsonProcessingException
  {
    for (final AuthConfigurator authConfigurator : authConfigurators) {
      if (!authConfigurator.isEnabled(cluster)) {
        continue;
      }
      Optional<Authentication> authentication = authConfigurator.getAuthentication(cluster);
      if (authentication.isPresent()) {
        return authentication.get();
      }
    }
    // Null, not an exception, signals that no enabled configurator supplies an Authentication, so
    // callers must check for it.
    return null;
  }
}
