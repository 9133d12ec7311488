/*
 * Binds SecurityConfig from the "security" JSON section and makes the certificate and Druid auth
 * managers lazily created singletons. The certificate manager is also registered with
 * LifecycleModule.
 */
package io.imply.cloud.security;

import com.google.inject.Binder;

import io.imply.cloud.config.SecurityConfig;
import io.imply.cloud.guice.JsonConfigProvider;
import io.imply.cloud.guice.LifecycleModule;
import io.imply.cloud.guice.annotations.LazySingleton;

public class SecurityModule implements com.google.inject.Module
{

  @Override
  public void configure(Binder binder)
  {
    JsonConfigProvider.bind(binder, "security", SecurityConfig.class);
    binder.bind(CertificateManager.class).to(SSLCertificateManager.class).in(LazySingleton.class);
    binder.bind(DruidAuthManager.class).in(LazySingleton.class);

    LifecycleModule.register(binder, CertificateManager.class);
  }
}
