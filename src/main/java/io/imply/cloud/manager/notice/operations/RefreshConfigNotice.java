/*
 * Handles an operations notice by calling the injected updater's refresh with false, so the
 * refreshable constants are re-read each time the notice is handled. It reports no timeout state:
 * getTimeoutState returns null.
 */
package io.imply.cloud.manager.notice.operations;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.State;
import io.imply.cloud.util.RefreshableConstantsUpdater;

import javax.inject.Inject;

public class RefreshConfigNotice extends OperationsNotice
{

  private final RefreshableConstantsUpdater refreshableConstantsUpdater;

  @Inject
  public RefreshConfigNotice(ManagerToolbox toolbox, RefreshableConstantsUpdater refreshableConstantsUpdater)
  {
    super(toolbox);
    this.refreshableConstantsUpdater = refreshableConstantsUpdater;
  }

  @Override
  protected void innerHandle()
  {
    refreshableConstantsUpdater.refresh(false);
  }

  @Override
  protected State getTimeoutState()
  {
    return null;
  }
}
