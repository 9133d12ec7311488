/*
 * Polls one middle manager's task list on each run and finishes once the list is empty. A null
 * list causes an ISE to be thrown. When the call fails with a cause that is a TimeoutException or
 * ExecutionException, the overlord is asked, through the master hosts, whether the worker is still
 * online: if it is, the stage keeps waiting; if not, it assumes the middle manager is down and
 * finishes. Any other failure is rethrown.
 */
package io.imply.cloud.manager.stage;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

public class AwaitMiddleManagerIdleStage extends MasterHostsStage
{
  private static final Logger log = new Logger(AwaitMiddleManagerIdleStage.class);
  private final String host;
  private final Set<String> masterHosts;

  @JsonCreator
  public AwaitMiddleManagerIdleStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId,
      @JsonProperty("nodeType") ImplyNodeType nodeType,
      @JsonProperty("host") String host,
      @JsonProperty("masterHosts") Set<String> masterHosts
  )
  {
    super(toolbox, clusterId, nodeType);
    this.host = host;
    this.masterHosts = masterHosts;
  }

  @Override
  public boolean innerRun()
  {
    try {
      List<String> tasks = toolbox.getDruidApiClient().getMiddleManagerTasks(host, getClusterId());

      if (tasks == null) {
        // This ISE is thrown inside the try, so it passes through the catch below like any other
        // exception.
        throw new ISE("Middle manager [%s] returned empty response", host);
      }

      log.info("Middle manager [%s] reports running [%d] tasks", host, tasks.size());
      return tasks.isEmpty();
    }
    catch (Exception e) {
      // Only the cause is inspected, so a TimeoutException thrown directly rather than wrapped
      // does not lead to the overlord check and is rethrown.
      if (e.getCause() != null
          && (e.getCause() instanceof TimeoutException || e.getCause() instanceof ExecutionException)) {
        log.info("No response from middle manager [%s], checking if node is still registered with overlord", host);

        // if the overlord still thinks the worker is available, keep waiting for a status response.
        if (toolbox.getDruidApiClient().isWorkerOnline(host, findMasterHosts(), getClusterId())) {
          log.info("Overlord still reports [%s] as available, waiting for a status change", host);
          return false;
        } else {
          log.info(
              "Overlord no longer reports [%s] as available, continuing assuming middle manager is down",
              host
          );
          // Finishing here lets the stage move on without ever getting an empty task list from the
          // host.
          return true;
        }
      }

      throw e;
    }
  }

  @JsonProperty
  public String getHost()
  {
    return host;
  }

  @Override
  @JsonProperty
  public Set<String> getMasterHosts()
  {
    return masterHosts;
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    // One day plus ten minutes, that is 1450 minutes.
    return 60 * 24 + 10;
  }

  @Override
  public Integer getExecutionDelayInSeconds()
  {
    // The delay between runs comes from the application config rather than being fixed in this
    // class.
    return toolbox.getApplicationConfig().getAwaitMiddleManagerIdleDelay();
  }

  @Override
  @JsonProperty
  public String getDescription()
  {
    return String.format("Waiting for indexing tasks on middle manager [%s] to complete", host);
  }
}
