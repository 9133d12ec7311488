/*
 * Runs SecurityConfig checks once the managed lifecycle starts.
 */
package io.imply.cloud.config;

import com.google.inject.Inject;

import io.imply.cloud.guice.annotations.ManageLifecycle;
import io.imply.cloud.lifecycle.LifecycleStart;

import lombok.RequiredArgsConstructor;

@ManageLifecycle
@RequiredArgsConstructor(onConstructor = @__(@Inject))
public class ConfigValidator
{
  private final SecurityConfig securityConfig;

  @LifecycleStart
  public void start()
  {
    securityConfig.validate();
    // The return values are discarded, and any exception from these getters propagates out of
    // start.
    securityConfig.getRootCertificate();
    securityConfig.getSigningPrivateKey();
  }
}
