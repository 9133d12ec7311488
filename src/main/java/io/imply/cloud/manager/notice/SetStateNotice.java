/*
 * Writes the state given at construction into entity state for the notice's info, once the base
 * handle's state-table and timeout checks pass.
 */
package io.imply.cloud.manager.notice;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;

/**
 * This notice will set the entity state to the given state
 */
public class SetStateNotice extends Notice
{
  private State state;

  public SetStateNotice(ManagerToolbox toolbox, EntityType expectedEntityType, State state)
  {
    super(toolbox, expectedEntityType);
    this.state = state;
  }

  @Override
  protected void innerHandle()
  {
    entityStateDataManager.insert(info, Info.builder().withState(state).build());
  }

  @Override
  protected State getTimeoutState()
  {
    // A timed-out run also lands in this target state, because the base handle inserts the timeout
    // state.
    return state;
  }
}
