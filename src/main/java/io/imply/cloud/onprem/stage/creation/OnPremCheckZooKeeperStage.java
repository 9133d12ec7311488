/*
 * Checks that the cluster's external ZooKeeper answers by opening a Curator client to its
 * configured hosts. innerRun first requires the cluster to use an ExternalZooKeeper with a
 * non-empty hosts string, and throws otherwise. It then starts the client and reports whether a
 * connection was made within five seconds. The client is closed on every exit path.
 */
package io.imply.cloud.onprem.stage.creation;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.stage.BaseStage;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.zookeeper.ExternalZooKeeper;
import io.imply.cloud.onprem.util.OnPremHelpers;
import io.imply.cloud.util.ISE;

import java.util.concurrent.TimeUnit;

import org.apache.curator.framework.CuratorFramework;
import org.apache.curator.framework.CuratorFrameworkFactory;
import org.apache.curator.retry.BoundedExponentialBackoffRetry;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class OnPremCheckZooKeeperStage extends BaseStage implements OnPremHelpers
{
  /**
   * Session and connection timeouts handed to Curator; the five second wait below is shorter than
   * both.
   */
  private static final int SESSION_TIMEOUT_MS = 30_000;
  private static final int CONNECTION_TIMEOUT_MS = 10_000;
  /**
   * Retry policy settings: backoff sleeps start from one second and are capped at thirty seconds,
   * with at most three retries.
   */
  private static final int BASE_SLEEP_TIME_MS = 1_000;
  private static final int MAX_SLEEP_TIME_MS = 30_000;
  private static final int MAX_RETRIES = 3;

  @JsonCreator
  public OnPremCheckZooKeeperStage(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("clusterId") String clusterId
  )
  {
    super(toolbox, clusterId);
  }

  @Override
  public boolean innerRun() throws InterruptedException
  {
    Cluster cluster = toolbox.getClusterDataManager().get(getClusterId());

    // instanceof is false for null, so a cluster with no ZooKeeper also throws, reporting "null"
    // as the type.
    if (!(cluster.getZooKeeper() instanceof ExternalZooKeeper)) {
      throw new ISE(
          "Expected cluster [%s] to be using an [ExternalZooKeeper] implementation, was [%s]",
          cluster.getClusterId(),
          cluster.getZooKeeper() != null ? cluster.getZooKeeper().getClass().getName() : "null"
      );
    }

    String connectString = ((ExternalZooKeeper) cluster.getZooKeeper()).getHosts();

    // An empty connect string would give Curator nothing to dial, so it fails here with a clear
    // message.
    if (connectString == null || connectString.isEmpty()) {
      throw new ISE("Cluster [%s] has empty [zooKeeper.hosts]", cluster.getClusterId());
    }

    // try-with-resources closes the client whether the wait returns or throws.
    try (
        CuratorFramework framework = CuratorFrameworkFactory.newClient(
            connectString,
            SESSION_TIMEOUT_MS,
            CONNECTION_TIMEOUT_MS,
            new BoundedExponentialBackoffRetry(BASE_SLEEP_TIME_MS, MAX_SLEEP_TIME_MS, MAX_RETRIES)
        )
    ) {
      framework.start();
      // A timeout yields false instead of an exception; an interrupt while waiting is thrown out
      // of innerRun.
      return framework.blockUntilConnected(5, TimeUnit.SECONDS);
    }
  }

  @Override
  public Integer getCompletionTimeoutInMinutes()
  {
    return 3;
  }


  @Override
  public Integer getMaxConsecutiveExceptions()
  {
    return 3;
  }

  @JsonProperty
  public String getDescription()
  {
    return "Checking that ZooKeeper is reachable";
  }
}
