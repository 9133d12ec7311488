/*
 * Tunes the inherited instance health check for on-prem by overriding its three check periods: 50
 * seconds for failing and updating instances, and 110 seconds for running ones.
 */
package io.imply.cloud.onprem.notice.operations;

import com.codahale.metrics.MetricRegistry;
import com.google.inject.Singleton;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.notice.operations.CheckInstanceHealthNotice;
import io.imply.cloud.onprem.util.OnPremHelpers;

import javax.inject.Inject;

/**
 * Guice keeps one shared instance of this notice.
 */
@Singleton
public class OnPremCheckInstanceHealthNotice extends CheckInstanceHealthNotice implements OnPremHelpers
{
  @Inject
  public OnPremCheckInstanceHealthNotice(
      ManagerToolbox toolbox,
      MetricRegistry registry
  )
  {
    super(toolbox, registry);
  }

  @Override
  protected int getFailingInstanceHealthCheckPeriodInSeconds()
  {
    return 50;
  }

  @Override
  protected int getUpdatingInstanceHealthCheckPeriodInSeconds()
  {
    return 50;
  }

  /**
   * Running instances are checked less often than failing or updating ones.
   */
  @Override
  protected int getRunningInstanceHealthCheckPeriodInSeconds()
  {
    return 110;
  }
}
