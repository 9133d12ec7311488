/*
 * Holds what every cluster stage shares: the cluster id, an optional node type, the toolbox of
 * managers and clients, and mutable run data (execution count, completion time, stage number, last
 * state). run stores the given state and the concrete class in a thread-local context, logs, then
 * hands off to the subclass's innerRun, whose boolean becomes run's result. Execution count,
 * completion time and stage number are only stored by their setters and read back here. The
 * defaults are 5 consecutive exceptions, a 30-minute completion timeout and no execution delay,
 * and subclasses override any of them.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Stage;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;

import org.joda.time.DateTime;

public abstract class BaseStage implements Stage
{
  private static final Logger log = new Logger(BaseStage.class);

  private final String clusterId;
  private final ImplyNodeType nodeType;

  protected final ManagerToolbox toolbox;
  private DateTime completionTime;
  private Integer stageNumber;

  private Integer executionCount;
  private State state;

  public BaseStage(ManagerToolbox toolbox, String clusterId)
  {
    this(toolbox, clusterId, null);
  }

  public BaseStage(ManagerToolbox toolbox, String clusterId, ImplyNodeType nodeType)
  {
    this.toolbox = toolbox;
    this.clusterId = clusterId;
    this.nodeType = nodeType;
  }

  @JsonProperty
  public String getClusterId()
  {
    return clusterId;
  }

  @JsonProperty
  public ImplyNodeType getNodeType()
  {
    return nodeType;
  }

  public String getNodeTypeAsString()
  {
    // A stage built with the two-argument constructor has a null node type and yields an empty
    // string here, not null.
    return nodeType == null ? "" : nodeType.camelCasedName();
  }

  @JsonProperty
  public DateTime getCompletionTime()
  {
    return completionTime;
  }

  @Override
  @JsonProperty
  public Integer getStageNumber()
  {
    return stageNumber;
  }

  @Override
  public boolean run(State state) throws Exception
  {
    // Puts the concrete subclass in the thread-local context before innerRun, so code running on
    // this thread during the stage can read it.
    ThreadLocalContext.setStageClass(this.getClass());
    // Stored before innerRun so that getState returns this run's state while the subclass works.
    this.state = state;

    log.debug(
        "Processing stage [%s] for cluster [%s], executionCount [%d]",
        getClass().getSimpleName(),
        getClusterId(),
        getExecutionCount()
    );
    // run adds nothing to the result; true or false comes straight from the subclass.
    return innerRun();
  }

  @Override
  public Integer getMaxConsecutiveExceptions()
  {
    return 5;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 30;
  }

  @Override
  public Integer getExecutionDelayInSeconds()
  {
    return 0;
  }

  @Override
  public String getName()
  {
    return getClass().getSimpleName();
  }

  @Override
  public void setExecutionCount(Integer executionCount)
  {
    this.executionCount = executionCount;
  }

  /**
   * @param completionTime the completion time to set
   */
  public void setCompletionTime(DateTime completionTime)
  {
    this.completionTime = completionTime;
  }

  /**
   * @param stageNumber the stage number
   */
  public void setStageNumber(Integer stageNumber)
  {
    this.stageNumber = stageNumber;
  }

  /**
   * run calls this after the state and context are set; the returned flag is passed back
   * unchanged.
   */
  public abstract boolean innerRun() throws Exception;

  protected Info getInfo()
  {
    // Reads the cluster record by id on every call, then the entity-state record for that cluster;
    // nothing is cached between calls.
    return toolbox.getEntityStateDataManager().get(toolbox.getClusterDataManager().get(clusterId));
  }

  protected Account getAccount()
  {
    // Two lookups: the cluster by id, then the account under that cluster's account id.
    Cluster cluster = toolbox.getClusterDataManager().get(clusterId);
    return toolbox.getAccountDataManager().get(cluster.getAccountId());
  }

  protected Integer getExecutionCount()
  {
    return executionCount;
  }

  protected State getState()
  {
    return state;
  }

  @Override
  public String toString()
  {
    return getName();
  }
}
