/*
 * Read-only snapshot of one worker as the overlord reports it, built by Jackson through the
 * annotated constructor and written back under the same property names. Equality covers every
 * field, so two snapshots match only when the worker, its used capacity, groups, running tasks and
 * last completion time all match.
 */
package io.imply.cloud.model.druid;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.util.ToStringBuilder;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;

import org.joda.time.DateTime;

/**
 * One entry of the overlord's worker list (/druid/indexer/v1/workers): the worker with its used
 * capacity, availability groups, running task ids and the time its last task completed.
 */
public class ImmutableWorkerInfo
{
  private final Worker worker;
  /**
   * A primitive: when the JSON leaves it out, Jackson passes 0.
   */
  private final int currCapacityUsed;
  private final Set<String> availabilityGroups;
  /**
   * Kept as given, not copied. Jackson fills a Collection with a list, so equality here depends on
   * the order of the tasks.
   */
  private final Collection<String> runningTasks;
  /**
   * Joda DateTime equality also compares the chronology, so the same instant in two time zones
   * makes two snapshots unequal.
   */
  private final DateTime lastCompletedTaskTime;

  @JsonCreator
  public ImmutableWorkerInfo(
      @JsonProperty("worker") Worker worker,
      @JsonProperty("currCapacityUsed") int currCapacityUsed,
      @JsonProperty("availabilityGroups") Set<String> availabilityGroups,
      @JsonProperty("runningTasks") Collection<String> runningTasks,
      @JsonProperty("lastCompletedTaskTime") DateTime lastCompletedTaskTime
  )
  {
    this.worker = worker;
    this.currCapacityUsed = currCapacityUsed;
    // Set equality ignores order, unlike the comparison of runningTasks.
    this.availabilityGroups = availabilityGroups;
    this.runningTasks = runningTasks;
    this.lastCompletedTaskTime = lastCompletedTaskTime;
  }

  @JsonProperty
  public Worker getWorker()
  {
    return worker;
  }

  @JsonProperty
  public int getCurrCapacityUsed()
  {
    return currCapacityUsed;
  }

  @JsonProperty
  public Set<String> getAvailabilityGroups()
  {
    return availabilityGroups;
  }

  @JsonProperty
  public Collection<String> getRunningTasks()
  {
    return runningTasks;
  }

  @JsonProperty
  public DateTime getLastCompletedTaskTime()
  {
    return lastCompletedTaskTime;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("worker", worker)
        .append("currCapacityUsed", currCapacityUsed)
        .append("availabilityGroups", availabilityGroups)
        .append("runningTasks", runningTasks)
        .append("lastCompletedTaskTime", lastCompletedTaskTime)
        .toString();
  }

  @Override
  public boolean equals(Object o)
  {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    ImmutableWorkerInfo that = (ImmutableWorkerInfo) o;
    return currCapacityUsed == that.currCapacityUsed
           && Objects.equals(worker, that.worker)
           && Objects.equals(availabilityGroups, that.availabilityGroups)
           && Objects.equals(runningTasks, that.runningTasks)
           && Objects.equals(lastCompletedTaskTime, that.lastCompletedTaskTime);
  }

  @Override
  public int hashCode()
  {
    return Objects.hash(worker, currCapacityUsed, availabilityGroups, runningTasks, lastCompletedTaskTime);
  }
}
