/*
 * Defines one step of a staged process and the JSON form used to show it. A caller builds a State
 * holding the stage's start time and passes it to run, which reports whether the stage has
 * finished. A stage can throw FailedException, which records which notification source the failure
 * is attributed to. The getters supply per-stage limits for exceptions, completion time and
 * execution delay, while stripInternalFields gives a view for serialization.
 */
package io.imply.cloud.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import org.joda.time.DateTime;

/**
 * Jackson stores the subtype's registered name in a "type" property, and a missing or unknown name
 * resolves to Void, so that value reads as null instead of failing.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type", defaultImpl = Void.class)
public interface Stage
{
  /**
   *
   * @return true if the stage completed or false otherwise
   * @throws Exception if an exception occurred while running this stage
   */
  boolean run(State state) throws Exception;

  Integer getMaxConsecutiveExceptions();
  Integer getCompletionTimeoutInMinutes();
  Integer getExecutionDelayInSeconds();

  String getName();
  String getDescription();
  Integer getStageNumber();

  void setExecutionCount(Integer executionCount);

  /**
   * The returned view asks the original for name, description and stage number on each call rather
   * than copying them. Its run always returns false, its limits are null and execution counts are
   * ignored.
   */
  default Stage stripInternalFields()
  {
    final Stage self = this;
    return new Stage()
    {
      @Override
      public boolean run(State state)
      {
        return false;
      }

      @Override
      public Integer getMaxConsecutiveExceptions()
      {
        return null;
      }

      @Override
      public Integer getCompletionTimeoutInMinutes()
      {
        return null;
      }

      @Override
      public Integer getExecutionDelayInSeconds()
      {
        return null;
      }

      @JsonProperty
      @Override
      public String getName()
      {
        return self.getName();
      }

      @JsonProperty
      @Override
      public String getDescription()
      {
        return self.getDescription();
      }

      @JsonProperty
      @Override
      public Integer getStageNumber()
      {
        return self.getStageNumber();
      }

      @Override
      public void setExecutionCount(Integer executionCount)
      {
      }
    };
  }

  class State
  {
    private final DateTime stageStartTime;

    public State(DateTime stageStartTime)
    {
      this.stageStartTime = stageStartTime;
    }

    public DateTime getStageStartTime()
    {
      return stageStartTime;
    }
  }

  class FailedException extends Exception
  {
    private final Notification.Source source;

    /**
     * Failures built without an explicit source are attributed to MANAGER.
     */
    public FailedException(String message)
    {
      super(message);
      this.source = Notification.Source.MANAGER;
    }

    public FailedException(Notification.Source source, String message)
    {
      super(message);
      this.source = source;
    }

    public Notification.Source getSource()
    {
      return source;
    }
  }
}
