/*
 * Moves entities toward their desired state by queueing the matching notice for each one. With no
 * entity set, it loads every entity in a transition state; otherwise it reloads just that entity.
 * For each entity, StateActionTable maps the entity type and its current and desired states to a
 * notice class. The injector builds that notice, the entity's info is attached, and it is queued,
 * at the head of the queue if withAddToQueueHead(true) was called.
 */
package io.imply.cloud.manager.notice.operations;

import com.google.common.collect.ImmutableList;
import com.google.inject.Injector;
import com.google.inject.Key;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.StateActionTable;
import io.imply.cloud.manager.notice.Notice;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.State;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import java.util.List;

import javax.inject.Inject;

import org.joda.time.DateTime;

public class ProcessEntitiesNotice extends OperationsNotice
{
  private static final Logger log = new Logger(ProcessEntitiesNotice.class);

  private final Injector injector;

  /**
   * This flag is used for every notice queued in a run. Its default is the normal queue position.
   */
  private boolean addToQueueHead = false;

  @Inject
  public ProcessEntitiesNotice(ManagerToolbox toolbox, Injector injector)
  {
    super(toolbox);
    this.injector = injector;
  }

  @Override
  public void innerHandle()
  {
    List<Info> infos;
    // When no entity, or no entity key, was attached with withInfo, the notice processes all
    // transitioning entities.
    if (this.info == null || this.info.getKey() == null) {
      infos = toolbox.getEntityStateDataManager().getAllInTransitionStates();
    } else {
      // The entity is read again so that the decision uses its current stored state rather than
      // the copy it was given.
      infos = ImmutableList.of(toolbox.getEntityStateDataManager().get(this.info));
    }

    for (Info info : infos) {
      ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());
      // The value is -1 when no state change has been recorded. It is used only in the debug log
      // below.
      long secondsSinceLastStateChange = info.getLastStateChange() == null
                                         ? -1
                                         : (DateTime.now().getMillis() - info.getLastStateChange().getMillis()) / 1000;

      log.debug(
          "entityId [%s] actualState [%s] desiredState [%s] secondsSinceLastStateChange [%d]",
          info.getEntityId(),
          info.getState(),
          info.getDesiredState(),
          secondsSinceLastStateChange
      );

      Class<? extends Notice> clazz;
      switch (info.getEntityType()) {
        case ACCOUNT:
          clazz = StateActionTable.getAccountNoticeClass(info.getState(), info.getDesiredState());
          break;
        case CLUSTER:
          clazz = StateActionTable.getClusterNoticeClass(info.getState(), info.getDesiredState());
          break;
        default:
          // The loop has no try block, so an unsupported entity type stops the whole run and
          // leaves later entities unqueued.
          throw new ISE("Don't know how to handle entityType [%s]", info.getEntityType());
      }

      // A null class means the table has no action for this pair of states, so nothing is queued.
      if (clazz != null) {
        // When the entity has an annotated type, the notice is taken from the binding qualified by
        // that annotation instead of the plain class binding.
        if (info.getAnnotatedType() != null) {
          toolbox.getNoticeManager().queueNotice(
              injector.getInstance(Key.get(clazz, info.getAnnotatedType())).withInfo(info),
              addToQueueHead
          );
        } else {
          toolbox.getNoticeManager().queueNotice(injector.getInstance(clazz).withInfo(info), addToQueueHead);
        }
      }
    }
  }

  @Override
  protected State getTimeoutState()
  {
    // This notice has no timeout state, so calling this method throws.
    throw new ISE("getTimeoutState() should not be getting called for ProcessEntitiesNotice");
  }

  /**
   * This setter returns the notice itself, so it can be chained before the notice is queued.
   */
  public ProcessEntitiesNotice withAddToQueueHead(boolean addToQueueHead)
  {
    this.addToQueueHead = addToQueueHead;

    return this;
  }
}
