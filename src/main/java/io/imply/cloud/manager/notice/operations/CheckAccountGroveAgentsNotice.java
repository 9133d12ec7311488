/*
 * Operations notice with empty handling. It treats a timeout as an error: asking it for a timeout
 * state throws instead of returning one.
 */
package io.imply.cloud.manager.notice.operations;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;

import javax.inject.Inject;

public class CheckAccountGroveAgentsNotice extends OperationsNotice
{
  @Inject
  public CheckAccountGroveAgentsNotice(final ManagerToolbox toolbox)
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
    // There is no timeout state to give, so this throws ISE rather than returning a value.
    throw new ISE("getTimeoutState() should not be getting called for CheckAccountGroveAgentsNotice");
  }
}
