/*
 * Holds an immutable snapshot of an update's progress and serializes it to JSON, leaving out null
 * fields and adding the derived stage number, total count and current stage. Rolling stages live
 * in two deques: the head of the pending deque is the stage in progress, and the completed deque
 * records finished ones. Partial records are applied with merge, where a null field means "keep
 * the old value". Clearing therefore takes sentinel values (NOT_SET, CLEAR_FIELD constants, empty
 * strings), which removeClearedFields turns back into nulls after merging. stripInternalFields
 * yields a reduced copy with internal bookkeeping removed.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.Constants;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;

/**
 * Contains the current state of the update process.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@Builder(toBuilder = true, builderClassName = "Builder")
@Getter
@AllArgsConstructor(access = AccessLevel.PRIVATE)
@NoArgsConstructor(staticName = "empty", force = true, access = AccessLevel.PRIVATE)
public class UpdateState
{
  /**
   * UpdateType.NOT_SET here acts as a clear marker that removeClearedFields converts to null.
   */
  @JsonProperty
  private final UpdateType type;
  @JsonProperty
  private final List<UpdateType> supportedTypes;
  /**
   * The head of this deque is returned by getCurrentStage, and its size counts toward
   * getTotalStageCount.
   */
  @JsonProperty
  private final Deque<Stage> pendingRollingStages;
  @JsonProperty
  private final Deque<Stage> completedRollingStages;
  /**
   * Set to Constants.CLEAR_FIELD_DATETIME by the builder's clearTimerAndCounters so that a merge
   * can wipe it.
   */
  @JsonProperty
  private final DateTime rollingStageStartTime;
  @JsonProperty
  private final Integer rollingStageConsecutiveExceptions;
  @JsonProperty
  private final Integer rollingStageExecutionCount;
  /**
   * An empty string is treated as cleared by removeClearedFields.
   */
  @JsonProperty
  private final String coordinatorDynamicConfiguration;
  // Hosts as they were before the update
  @JsonProperty
  private final List<Host> preUpdateHosts;
  /**
   * State.CLEAR_FIELD is the clear marker for this field.
   */
  @JsonProperty
  private final State currentState;
  @JsonProperty
  private final Integer rollbackAttemptCount;
  @JsonProperty
  private final Map<String, Object> originalParameters;
  @JsonProperty
  private final Map<String, Object> modifiedParameters;
  @JsonProperty
  private final Boolean waitingForRetryOrRollback;
  @JsonProperty
  private final Boolean cancelAllowed;
  @JsonProperty
  private final Boolean performingRollback;
  @JsonProperty
  private final Boolean switchToHardUpdateAllowed;
  @JsonProperty
  private final UpdatePhase phase;
  @JsonProperty
  private final List<String> hosts;
  @JsonProperty
  private final String rdsInstanceId;

  public static Builder builder()
  {
    return new Builder();
  }

  public static Builder builder(UpdateState updateState)
  {
    // With a null input, empty() builds an instance whose fields are all null, so the returned
    // builder starts blank instead of failing.
    return updateState == null ? empty().toBuilder() : updateState.toBuilder();
  }

  /**
   * Serialized as a JSON property although it is computed. For example, 2 completed and 3 pending
   * give min(5, 3) = 3, and 5 completed with none pending gives min(5, 6) = 5, so the number never
   * exceeds the total.
   */
  @JsonProperty
  public Integer getCurrentStageNumber()
  {
    // A null completed deque counts as stage 1, but if both deques are null the total is 0 and the
    // result is 0.
    return Math.min(getTotalStageCount(), completedRollingStages == null ? 1 : completedRollingStages.size() + 1);
  }

  @JsonProperty
  public Integer getTotalStageCount()
  {
    // A null deque counts as zero stages, so this never throws and returns 0 when no stages are
    // set.
    return (pendingRollingStages == null ? 0 : pendingRollingStages.size())
           + (completedRollingStages == null ? 0 : completedRollingStages.size());
  }

  @JsonProperty
  public Stage getCurrentStage()
  {
    // Returns null both when the deque is null and when it is empty, since peekFirst does not
    // throw.
    return pendingRollingStages == null ? null : pendingRollingStages.peekFirst();
  }

  /**
   * Builds a new instance field by field, taking the partial record's value when non-null and this
   * instance's value otherwise. A null in the partial record can never erase a value, which is why
   * sentinels exist. Collections are taken as whole references, not merged element by element.
   */
  public UpdateState merge(UpdateState partialRecord)
  {
    if (partialRecord == null) {
      return this;
    }
    return new UpdateState(
        ObjectUtils.defaultIfNull(partialRecord.type, type),
        ObjectUtils.defaultIfNull(partialRecord.supportedTypes, supportedTypes),
        ObjectUtils.defaultIfNull(partialRecord.pendingRollingStages, pendingRollingStages),
        ObjectUtils.defaultIfNull(partialRecord.completedRollingStages, completedRollingStages),
        ObjectUtils.defaultIfNull(partialRecord.rollingStageStartTime, rollingStageStartTime),
        ObjectUtils.defaultIfNull(
            partialRecord.rollingStageConsecutiveExceptions,
            rollingStageConsecutiveExceptions
        ),
        ObjectUtils.defaultIfNull(partialRecord.rollingStageExecutionCount, rollingStageExecutionCount),
        ObjectUtils.defaultIfNull(
            partialRecord.coordinatorDynamicConfiguration,
            coordinatorDynamicConfiguration
        ),
        ObjectUtils.defaultIfNull(partialRecord.preUpdateHosts, preUpdateHosts),
        ObjectUtils.defaultIfNull(partialRecord.currentState, currentState),
        ObjectUtils.defaultIfNull(partialRecord.rollbackAttemptCount, rollbackAttemptCount),
        ObjectUtils.defaultIfNull(partialRecord.originalParameters, originalParameters),
        ObjectUtils.defaultIfNull(partialRecord.modifiedParameters, modifiedParameters),
        ObjectUtils.defaultIfNull(partialRecord.waitingForRetryOrRollback, waitingForRetryOrRollback),
        ObjectUtils.defaultIfNull(partialRecord.cancelAllowed, cancelAllowed),
        ObjectUtils.defaultIfNull(partialRecord.performingRollback, performingRollback),
        ObjectUtils.defaultIfNull(partialRecord.switchToHardUpdateAllowed, switchToHardUpdateAllowed),
        ObjectUtils.defaultIfNull(partialRecord.phase, phase),
        ObjectUtils.defaultIfNull(partialRecord.hosts, hosts),
        ObjectUtils.defaultIfNull(partialRecord.rdsInstanceId, rdsInstanceId)
    );
  }

  /**
   * Replaces each sentinel with null, so run it after merge. Only the fields listed here are
   * checked, and a field that holds no sentinel keeps its value.
   */
  public UpdateState removeClearedFields()
  {
    Builder updateState = this.toBuilder();
    updateState.type(UpdateType.NOT_SET.equals(type) ? null : type);
    updateState.rollingStageStartTime(
        Constants.CLEAR_FIELD_DATETIME.equals(rollingStageStartTime) ? null : rollingStageStartTime);
    updateState.rollingStageConsecutiveExceptions(
        Constants.CLEAR_FIELD_INT.equals(rollingStageConsecutiveExceptions) ? null : rollingStageConsecutiveExceptions);
    updateState.rollingStageExecutionCount(
        Constants.CLEAR_FIELD_INT.equals(rollingStageExecutionCount) ? null : rollingStageExecutionCount);
    // An empty string is the clear marker for the string fields, here and for rdsInstanceId below.
    updateState.coordinatorDynamicConfiguration(
        "".equals(coordinatorDynamicConfiguration) ? null : coordinatorDynamicConfiguration);
    updateState.currentState(State.CLEAR_FIELD.equals(currentState) ? null : currentState);
    updateState.rollbackAttemptCount(
        Constants.CLEAR_FIELD_INT.equals(rollbackAttemptCount) ? null : rollbackAttemptCount);
    updateState.phase(UpdatePhase.NOT_SET.equals(phase) ? null : phase);
    updateState.rdsInstanceId("".equals(rdsInstanceId) ? null : rdsInstanceId);
    return updateState.build();
  }

  /**
   * Drops the exception counter, coordinator configuration, pre-update hosts, state and rollback
   * count. Both stage deques are rebuilt with each stage reduced by Stage.stripInternalFields.
   */
  public UpdateState stripInternalFields()
  {
    return this.toBuilder()
               .rollingStageConsecutiveExceptions(null)
               .coordinatorDynamicConfiguration(null)
               .preUpdateHosts(null)
               .currentState(null)
               .rollbackAttemptCount(null)
               .pendingRollingStages(generateSimplifiedStages(pendingRollingStages))
               .completedRollingStages(generateSimplifiedStages(completedRollingStages))
               .build();
  }

  /**
   * Keeps deque order by mapping each stage in turn into a new ArrayDeque. A null input stays
   * null, so the JSON field stays omitted.
   */
  private Deque<Stage> generateSimplifiedStages(Deque<Stage> stages)
  {
    if (stages == null) {
      return null;
    }
    return stages.stream()
                 .map(Stage::stripInternalFields)
                 .collect(Collectors.toCollection(ArrayDeque::new));
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("cancelAllowed", cancelAllowed)
        .append("completedRollingStages", completedRollingStages)
        .append("coordinatorDynamicConfiguration", coordinatorDynamicConfiguration)
        .append("currentState", currentState)
        .append("hosts", hosts)
        .append("modifiedParameters", modifiedParameters)
        .append("originalParameters", originalParameters)
        .append("pendingRollingStages", pendingRollingStages)
        .append("performingRollback", performingRollback)
        .append("phase", phase)
        .append("preUpdateHosts", preUpdateHosts)
        .append("rdsInstanceId", rdsInstanceId)
        .append("rollbackAttemptCount", rollbackAttemptCount)
        .append("rollingStageConsecutiveExceptions", rollingStageConsecutiveExceptions)
        .append("rollingStageExecutionCount", rollingStageExecutionCount)
        .append("rollingStageStartTime", rollingStageStartTime)
        .append("supportedTypes", supportedTypes)
        .append("switchToHardUpdateAllowed", switchToHardUpdateAllowed)
        .append("type", type)
        .append("waitingForRetryOrRollback", waitingForRetryOrRollback)
        .toString();
  }

  /**
   * NOT_SET is the clear marker for phase, which removeClearedFields turns into null.
   */
  public enum UpdatePhase
  {
    PENDING,
    CREATING_SNAPSHOT,
    UPDATING_CF_STACK,
    UPDATING_CLUSTER,
    UNKNOWN,
    NOT_SET
  }

  /**
   * Extends the Lombok-generated builder, whose setters and fields it shares, with one helper.
   */
  public static class Builder
  {
    /**
     * Marks the stage timer and execution counters as cleared, so that the next stage execution starts fresh.
     *
     * @return Builder
     */
    public Builder clearTimerAndCounters()
    {
      // Sentinels, not nulls, are stored because merge ignores nulls; removeClearedFields later
      // turns these into null.
      this.rollingStageStartTime = Constants.CLEAR_FIELD_DATETIME;
      this.rollingStageConsecutiveExceptions = Constants.CLEAR_FIELD_INT;
      this.rollingStageExecutionCount = Constants.CLEAR_FIELD_INT;
      return this;
    }
  }
}
