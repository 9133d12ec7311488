/*
 * Turns a rolling update plan into a hard update plan in a single pass over the input deque.
 * Configuration-changing stages keep their input order; known waiting and draining stages are
 * dropped, and any other stage is logged as unknown and dropped. The last await-available stage of
 * each kind is held back and appended at the end. The plan is then renumbered from the lowest
 * stage number seen in the input.
 */
package io.imply.cloud.manager.stage;

import com.google.common.collect.ImmutableList;

import io.imply.cloud.model.Stage;
import io.imply.cloud.util.Logger;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

public class StageHelper
{
  private static final Logger log = new Logger(StageHelper.class);

  public Deque<Stage> convertRollingToHardUpdate(Deque<Stage> stages)
  {
    Deque<Stage> plan = new ArrayDeque<>();
    Stage finalAwaitMasterInstancesAvailableStage = null;
    Stage finalAwaitQueryInstancesAvailableStage = null;
    Stage finalAwaitDataInstancesAvailableStage = null;

    // A null input yields an empty plan without logging anything.
    if (stages == null) {
      return plan;
    }

    // The minimum is taken over every input stage, dropped ones included, so the plan starts at
    // the original first number. For example, input stages numbered 4 to 9 give a plan numbered 4,
    // 5, 6 and so on.
    Integer lowestStageNumber = null;
    for (Stage stage : stages) {
      if (stage.getStageNumber() != null &&
          (lowestStageNumber == null || stage.getStageNumber() < lowestStageNumber)) {
        lowestStageNumber = stage.getStageNumber();
      }

      // only the last await-available stage of each kind is kept; these are appended at the end of the plan
      if (AwaitMasterInstancesAvailableStage.class.isAssignableFrom(stage.getClass())) {
        finalAwaitMasterInstancesAvailableStage = stage;
        continue;
      }
      
      if (AwaitDataInstancesAvailableStage.class.isAssignableFrom(stage.getClass())) {
        finalAwaitDataInstancesAvailableStage = stage;
        continue;
      }

      if (AwaitQueryInstancesAvailableStage.class.isAssignableFrom(stage.getClass())) {
        finalAwaitQueryInstancesAvailableStage = stage;
        continue;
      }

      // we want to keep any stages that contribute to configuration changes
      if (getIncludedStages()
          .stream()
          .anyMatch(c -> c.isAssignableFrom(stage.getClass()))) {
        plan.add(stage);
        continue;
      }

      // any stages that are excluded should be known
      if (getExcludedStages()
          .stream()
          .anyMatch(c -> c.isAssignableFrom(stage.getClass()))
      ) {
        continue;
      }

      // unknown should always be noted
      log.error(
          "Found unknown stage [%s] while converting from ROLLING to HARD update plan",
          stage.getClass().getSimpleName()
      );
    }

    // add these back in so that we wait for the new cluster to start back up
    if (finalAwaitMasterInstancesAvailableStage != null) {
      // Appended in the order master, data, query, whatever their order in the input.
      plan.add(finalAwaitMasterInstancesAvailableStage);
    }
    if (finalAwaitDataInstancesAvailableStage != null) {
      plan.add(finalAwaitDataInstancesAvailableStage);
    }
    if (finalAwaitQueryInstancesAvailableStage != null) {
      plan.add(finalAwaitQueryInstancesAvailableStage);
    }

    // If no input stage carried a number, the kept stages keep whatever numbers they already had.
    if (lowestStageNumber != null) {
      tagWithStageNumbers(plan, lowestStageNumber);
    }
    log.info("Converted ROLLING update plan to HARD: %s -> %s", stages, plan);
    return plan;
  }

  /**
   * Matching uses isAssignableFrom, so subclasses match too. The included list is checked first,
   * so a class matching both lists is kept.
   */
  protected List<Class<? extends Stage>> getExcludedStages()
  {
    return ImmutableList.of(
        AwaitInstanceTerminationStage.class,
        AwaitMiddleManagerIdleStage.class,
        AwaitMiddleManagerTaskStatusStage.class,
        AwaitSegmentsAvailableStage.class,
        DisableMiddleManagerStage.class
    );
  }

  protected List<Class<? extends Stage>> getIncludedStages()
  {
    return ImmutableList.of(
        ModifyCoordinatorDynamicConfigurationStage.class,
        SetAutoscalingDesiredCapacityStage.class,
        SetAutoscalingInstanceProtectionStage.class,
        SetConfigServerClusterVersionStage.class,
        TerminateInstanceStage.class
    );
  }

  /**
   * Renumbers in place and returns the same deque.
   */
  public Deque<Stage> tagWithStageNumbers(Deque<Stage> stages, int startingNumber)
  {
    int i = startingNumber;
    for (Stage stage : stages) {
      if (stage instanceof BaseStage) {
        ((BaseStage) stage).setStageNumber(i);
      }
      // The counter also advances for stages that are not BaseStage, so those leave a gap in the
      // numbering and keep their old number.
      i += 1;
    }
    return stages;
  }
}
