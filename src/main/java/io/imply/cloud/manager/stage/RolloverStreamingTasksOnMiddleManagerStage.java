/*
 * Stage that asks the cluster to hand off streaming ingestion tasks early for one middle manager
 * host. It lists the tasks running on that host and fetches each task's payload from the master
 * hosts. It keeps Kafka and Kinesis indexing tasks and groups their task group ids by datasource.
 * Then it sends one early-handoff request per datasource, retrying on IllegalStateException. Any
 * exception is logged and the run still returns true, so a failed handoff never makes this stage
 * report failure.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.druid.TaskPayload;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.RetryUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RolloverStreamingTasksOnMiddleManagerStage extends MasterHostsStage
{
  private static final Logger log = new Logger(RolloverStreamingTasksOnMiddleManagerStage.class);

  private final String host;
  private final Set<String> masterHosts;

  @JsonCreator
  public RolloverStreamingTasksOnMiddleManagerStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("host") String host,
      @JsonProperty("masterHosts") Set<String> masterHosts
  )
  {
    // Unlike the other stages here, no node type is passed to the parent.
    super(toolbox, clusterId);
    this.host = host;
    this.masterHosts = masterHosts;
  }

  @Override
  public boolean innerRun()
  {

    log.info("Triggering early handoff of streaming tasks on mm [%s]", host);

    try {
      List<String> runningTasksOnMM = toolbox.getDruidApiClient().getMiddleManagerTasks(host, getClusterId());
      // Copied into a List because the payload and handoff calls take a List rather than a Set.
      List<String> masterHostsList = new ArrayList<>(findMasterHosts());
      Map<String, List<Integer>> tasksToHandoff = new HashMap<>();

      // group all the streaming task by dataSource and collect the task groupIds
      for (String taskId : runningTasksOnMM) {
        TaskPayload taskPayload = toolbox.getDruidApiClient().getTaskPayload(
            getClusterId(),
            masterHostsList,
            taskId
        ).getPayload();

        // Exact string comparison on the task type; every other task type on the host is skipped.
        if (!taskPayload.getType().equals("index_kafka") && !taskPayload.getType().equals("index_kinesis")) {
          continue;
        }

        // Duplicates are kept: two tasks in the same group on this host add the same group id
        // twice.
        if (tasksToHandoff.containsKey(taskPayload.getDataSource())) {
          tasksToHandoff.get(taskPayload.getDataSource()).add(taskPayload.getIoConfig().getTaskGroupId());
        } else {
          tasksToHandoff.put(
              taskPayload.getDataSource(),
              new ArrayList<>(ImmutableList.of(taskPayload.getIoConfig().getTaskGroupId()))
          );
        }
      }

      // trigger early handoff of the collected task groups for each dataSource
      for (Map.Entry<String, List<Integer>> entryPair : tasksToHandoff.entrySet()) {

        // Only IllegalStateException is retried, with a count of 3. If the retry gives up by
        // throwing, the catch below ends the loop, and datasources not yet reached get no handoff
        // request.
        RetryUtils.retry(() -> toolbox.getDruidApiClient().handoffSupervisorTasksEarly(
            getClusterId(),
            masterHostsList,
            entryPair.getKey(),
            entryPair.getValue()
        ), t -> t instanceof IllegalStateException, 3);
      }
    }
    catch (Exception e) {
      log.error(e, "Failed to trigger early handoff for running streaming tasks on mm [%s]. continuing.", host);
    }
    // Returns true even after a caught failure, so the stage never reports failure.
    return true;
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return String.format("Triggering early handoff of streaming tasks on mm [%s]", host);
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // Shorter 15-minute allowance than the 20 used by the configuration stages.
    return 15;
  }

  @JsonProperty
  @Override
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @Override
  public Integer getExecutionDelayInSeconds()
  {
    // Start delay comes from application config rather than a constant.
    return toolbox.getApplicationConfig().getEarlyHandoffDelay();
  }
}
