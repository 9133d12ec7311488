/*
 * Guice singleton operations notice with empty handling. It has no timeout state: asking for one
 * throws ISE.
 */
package io.imply.cloud.manager.notice.operations;

import com.google.inject.Singleton;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;

import javax.inject.Inject;

@Singleton
public class CheckGroveAgentsNotice extends OperationsNotice
{
  @Inject
  public CheckGroveAgentsNotice(final ManagerToolbox toolbox)
  {
    super(toolbox);
  }

  @Override
  public void innerHandle()
  {
    // No operation
  }

  @Override
  protected State getTimeoutState()
  {
    // This throws instead of returning a state, so any timeout handling that reaches this notice
    // fails here.
    throw new ISE("getTimeoutState() should not be getting called for CheckGroveAgentsNotice");
  }
}
