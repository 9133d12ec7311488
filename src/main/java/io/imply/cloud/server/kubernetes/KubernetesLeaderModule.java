/*
 * Guice module whose single binding registers KubernetesLeaderConfig with JsonConfigProvider under
 * the "k8s.service" key.
 */
package io.imply.cloud.server.kubernetes;

import com.google.inject.Binder;
import com.google.inject.Module;

import io.imply.cloud.guice.JsonConfigProvider;

public class KubernetesLeaderModule implements Module
{
  @Override
  public void configure(Binder binder)
  {
    JsonConfigProvider.bind(binder, "k8s.service", KubernetesLeaderConfig.class);
  }
}
