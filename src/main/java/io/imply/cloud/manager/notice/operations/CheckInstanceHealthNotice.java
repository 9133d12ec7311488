/*
 * Probes the service status endpoints on every instance of each running cluster and keeps a health
 * record per instance. innerHandle picks the clusters that are due, reads their hosts, and passes
 * each node-type group to scheduleNodeChecks along with a function that maps an IP to a pass or
 * fail result per service. scheduleNodeChecks copies the caller's thread-local context into one
 * worker task per instance. Each task runs the probes, updates the success and failure counters
 * and a consecutive-failure gauge, and stores the record. Records for instances that have left the
 * cluster are then dropped, and the cluster's last-check time is stamped.
 */
package io.imply.cloud.manager.notice.operations;

import com.codahale.metrics.Gauge;
import com.codahale.metrics.MetricRegistry;
import com.google.common.collect.ImmutableMap;
import com.google.inject.Singleton;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.CloudResources;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Instance;
import io.imply.cloud.model.InstanceHealth;
import io.imply.cloud.model.ServiceHealth;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.State;
import io.imply.cloud.model.User;
import io.imply.cloud.telemetry.CloudEvent;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ThreadUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.joda.time.DateTime;

/**
 * Guice keeps a single instance per injector, so failureCache and the registered gauges carry over
 * from one run to the next.
 */
@Singleton
public class CheckInstanceHealthNotice extends OperationsNotice
{
  private static final Logger log = new Logger(CheckInstanceHealthNotice.class);

  /**
   * Holds the latest consecutive-failure count for each gauge name, and the registered gauge reads
   * from it. Worker threads write to it, so it must be a concurrent map. An entry is added only
   * when a check fails, reset to 0 on a later success, and removed when the instance leaves the
   * cluster.
   */
  private final Map<String, Integer> failureCache = new ConcurrentHashMap<>();
  private final MetricRegistry metrics;

  @Inject
  public CheckInstanceHealthNotice(ManagerToolbox toolbox, MetricRegistry metrics)
  {
    super(toolbox);
    this.metrics = metrics;
  }

  @Override
  public void innerHandle()
  {
    // Only clusters in a running state are checked; all other clusters are ignored.
    List<Info> infos = toolbox.getEntityStateDataManager().getAllWithType(EntityType.CLUSTER)
        .stream()
        .filter(x -> x.getState().isRunning())
        .collect(Collectors.toList());

    for (Info info : infos) {
      try {
        String clusterId = info.getEntityId();
        Cluster cluster = toolbox.getClusterDataManager().get(clusterId);

        // cluster can be listed in the (possibly live update-able) exclusion list
        if (toolbox.getRefreshableConstants().getClusterHealthCheckExclusions() != null
            && toolbox.getRefreshableConstants().getClusterHealthCheckExclusions().contains(clusterId)) {
          log.info("Skipping health check for cluster [%s] which is in exclusion list", clusterId);
          continue;
        }

        // This flag goes into the system context, which scheduleNodeChecks captures and copies
        // into each worker task.
        ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());

        List<InstanceHealth> clusterInstancesHealth = toolbox.getInstanceHealthDataManager().getAllForCluster(clusterId);

        // If any tracked instance is failing, the cluster gets the shorter check period below.
        boolean hasFailedCheck = clusterInstancesHealth
            .stream()
            .anyMatch(InstanceHealth::hasFailedCheck);

        // check if it is the case that not enough time has passed since our last run
        DateTime lastCheck = info.getLastInstanceHealthCheck();
        // Example: a running cluster with no failures, last checked 200 s ago. 200 s plus the 225
        // s period still lies in the future, so the cluster is skipped. If an instance were
        // failing, the period would be 105 s and the check would go ahead. A null lastCheck always
        // lets the check run.
        if (lastCheck != null &&
            !lastCheck.plusSeconds(hasFailedCheck ?
                getFailingInstanceHealthCheckPeriodInSeconds() :
                info.getState().isTransitionState() ?
                getUpdatingInstanceHealthCheckPeriodInSeconds() :
                getRunningInstanceHealthCheckPeriodInSeconds()).isBeforeNow()) {
          continue;
        }

        log.debug("Running instance health checks for cluster [%s]", clusterId);

        CloudResources clusterStackInfo;
        try {
          // If the details can't be fetched, the cluster is skipped and its last-check time is not
          // stamped, so the next run tries again.
          clusterStackInfo = toolbox.getClusterStackHelper().getClusterDetails(clusterId, false, false, false);
        }
        catch (Exception e) {
          log.info(e, "Exception while retrieving stack details for cluster [%s], skipping health check: ", clusterId);
          continue;
        }

        if (clusterStackInfo == null) {
          log.warn("Failed to retrieve stack details for cluster [%s], skipping health check", clusterId);
          continue;
        }

        Map<ImplyNodeType, List<Instance>> hosts = clusterStackInfo.getHosts();
        if (hosts == null) {
          log.debug("No hosts found for cluster [%s], skipping health check", clusterId);
          continue;
        }

        // The list can be null when there are no master hosts; scheduleNodeChecks returns at once
        // on null.
        scheduleMasterNodeChecks(cluster, hosts.get(ImplyNodeType.MASTER));

        // Every node type that shares the data service type gets checked under its own
        // ImplyNodeType, so each variant keeps separate health records.
        hosts.entrySet().stream()
            .filter(entry -> entry.getKey().getNodeServiceType().equals(ImplyNodeType.DATA.getNodeServiceType()))
            .forEach(entry -> scheduleDataNodeChecks(cluster, entry.getValue(), entry.getKey()));

        scheduleQueryNodeChecks(cluster, hosts.get(ImplyNodeType.QUERY));
        scheduleColdQueryNodeChecks(cluster, hosts.get(ImplyNodeType.COLD_TIER_QUERY));
        scheduleColdDataNodeChecks(cluster, hosts.get(ImplyNodeType.COLD_TIER_DATA));

        // some instances may have been removed from the cluster; remove any tracked health entries that don't exist
        // in the cluster anymore

        List<String> knownInstanceIds = hosts.values()
            .stream()
            .flatMap(Collection::stream)
            .map(Instance::getInstanceId)
            .collect(Collectors.toList());

        // These are records whose instance id no longer appears among the cluster's current hosts.
        List<InstanceHealth> entriesToRemove = clusterInstancesHealth
            .stream()
            .filter(x -> !knownInstanceIds.contains(x.getInstanceId()))
            .collect(Collectors.toList());

        for (InstanceHealth instanceHealth : entriesToRemove) {
          String key = instanceHealth.getKey();
          log.info("Removing entry [%s] no longer in cluster from instance health table", key);
          try {
            // emit a notification if we are deleting an instance without a successful check in the failing state
            if (instanceHealth.getConsecutiveFailureCount() != null &&
                instanceHealth.getConsecutiveFailureCount() >= 5) {
              log.info(true, "CLU [%s] INS [%s] IP [%s] can no longer be found", clusterId, instanceHealth.getInstanceId(), instanceHealth.getHost());
            }
            // The name must be built exactly as in scheduleNodeChecks, or the gauge and its cache
            // entry would be left behind.
            String metricName = CloudEvent
                .named(CheckInstanceHealthNotice.class, "failure_consecutive", cluster, instanceHealth.getInstanceId());
            metrics.remove(metricName);
            failureCache.remove(metricName);
            toolbox.getInstanceHealthDataManager().delete(key);
          }
          catch (Exception e) {
            // A failed removal is only logged; the entry is tried again on the next pass, because
            // it will still be unknown then.
            log.warn(e, "Exception while removing [%s] from instance health table", key);
          }
        }

        // The stamp is written once the checks are submitted, not when they finish. The worker
        // tasks may still be running at this point.
        toolbox.getEntityStateDataManager().insert(info, Info.builder()
            .withLastInstanceHealthCheck(DateTime.now())
            .build());

      }
      catch (Exception e) {
        // A failure in one cluster is logged, and the loop goes on to the next cluster.
        log.warn(e, "Exception while checking health of instances in cluster [%s]", info != null ? info.getEntityId() : "null");
      }
    }
  }



  /**
   * Periods in seconds: 105 when an instance is failing or the cluster is transitioning, 225
   * otherwise. They are protected so subclasses can change them.
   */
  protected int getFailingInstanceHealthCheckPeriodInSeconds()
  {
    return 105;
  }

  protected int getUpdatingInstanceHealthCheckPeriodInSeconds()
  {
    return 105;
  }

  protected int getRunningInstanceHealthCheckPeriodInSeconds()
  {
    return 225;
  }

  /**
   * fn takes an instance's IP and returns the health of each service. Only this map's keys are
   * recorded and shown in the message. A null instance list schedules nothing.
   */
  protected void scheduleNodeChecks(
      Cluster cluster,
      List<Instance> instances,
      ImplyNodeType implyNodeType,
      Function<String, Map<ServiceType, Boolean>> fn
  )
  {
    if (instances == null) {
      return;
    }

    String clusterId = cluster.getClusterId();
    // Thread-locals are not visible on worker threads, so the caller's context is captured here
    // and set again inside each task. The two maps are copied, so later changes on the calling
    // thread are not seen by the tasks.
    User principal = ThreadLocalContext.getPrincipal();
    String requestId = ThreadLocalContext.getRequestId();
    String parentSpanId = ThreadLocalContext.getParentSpanId();
    String spanId = ThreadLocalContext.getSpanId();
    String cacheId = ThreadLocalContext.getCacheId();
    Map<String, String> userContext = ThreadLocalContext.getUserContext() != null ? new HashMap<>(ThreadLocalContext.getUserContext()) : null;
    Class<?> noticeOrActionClass = getClass();
    Map<String, Object> systemContext = ThreadLocalContext.getSystemContext() != null ? new HashMap<>(ThreadLocalContext.getSystemContext()) : null;

    for (Instance instance : instances) {
      log.trace("Scheduling health check for cluster [%s] instance [%s]", clusterId, instance.getInstanceId());

      // Config chooses which address the probes use. An instance without that address is skipped
      // and gets no record update.
      String ipAddress = toolbox.getManagerConfig().isUseInstancePublicIp() ? instance.getPublicIpAddress() : instance.getPrivateIpAddress();
      if (ipAddress == null) {
        log.info("No IP address available for instance [%s], skipping health check", instance.getInstanceId());
        continue;
      }

      toolbox.getWorkerExecutor().submit(
          () -> {
            String originalThreadName = Thread.currentThread().getName();
            // The worker thread is renamed with the principal and request id so its log lines can
            // be traced. The finally block restores the name.
            Thread.currentThread().setName(ThreadUtils.getExtendedThreadName(originalThreadName, principal != null ? principal.getDetailedUserId() : null, requestId));

            try {
              ThreadLocalContext.setPrincipal(principal);
              ThreadLocalContext.setRequestId(requestId);
              ThreadLocalContext.setParentSpanId(parentSpanId);
              ThreadLocalContext.setSpanId(spanId);
              ThreadLocalContext.setCacheId(cacheId);
              ThreadLocalContext.setUserContext(userContext);
              ThreadLocalContext.setNoticeOrActionClass(noticeOrActionClass);
              ThreadLocalContext.setSystemContext(systemContext);

              boolean allGood;

              InstanceHealth.Builder updatedHealthBuilder = InstanceHealth.builder()
                  .withClusterId(clusterId)
                  .withInstanceId(instance.getInstanceId())
                  .withHost(ipAddress)
                  .withImplyNodeType(implyNodeType);

              // if the health entry doesn't exist yet or is new (less than 3 min old), skip this check to allow
              // time to start services
              InstanceHealth existingHealth = toolbox.getInstanceHealthDataManager().getOrNull(clusterId, instance.getInstanceId(), implyNodeType);
              // A record that is missing, or that was created less than 180 s ago, gets no probes.
              // The bare record built above, with only its ids, host and node type, is still
              // inserted at the end.
              if (existingHealth == null || existingHealth.getCreated() == null || existingHealth.getCreated().plusSeconds(180).isAfterNow()) {
                log.debug("Skipping CLU [%s] INS [%s] IP [%s] in grace period", clusterId, instance.getInstanceId(), ipAddress);
              }
              else {
                String healthMessage;

                // if the instance reports that either the agent is offline or imply is not running, don't even
                // bother checking druid processes
                if (instance.isOnline() != null && !instance.isOnline()) {
                  healthMessage = "Agent offline";
                  allGood = false;
                } else if (instance.isImplyRunning() != null && !instance.isImplyRunning()) {
                  healthMessage = "Imply not running";
                  allGood = false;
                } else {
                  Map<ServiceType, Boolean> results = fn.apply(ipAddress);
                  updatedHealthBuilder.withServiceHealth(
                              results.entrySet()
                                  .stream()
                                  .map(x -> buildServiceHealthWithLastHealthy(x.getKey(), x.getValue(), existingHealth))
                                  .collect(Collectors.toList())
                          );

                  // allGood is true only when every service passes. An empty map would also count
                  // as all good.
                  allGood = results.values().stream().allMatch(x -> x);
                  healthMessage = getHealthMessage(results);
                }

                updatedHealthBuilder
                    .withLastStatusCheck(DateTime.now())
                    .withLastMessage(healthMessage);

                // The name of this instance's consecutive-failure gauge.
                final String name = CloudEvent.named(CheckInstanceHealthNotice.class, "failure_consecutive", cluster, instance.getInstanceId());

                if (allGood) {
                  // we are good for this entry, handle that and update it
                  log.debug(String.format("CLU [%s] INS [%s] IP [%s]: %s", clusterId, instance.getInstanceId(), ipAddress, healthMessage));

                  // The success streak is capped at 32767. A missing count starts the streak at 1.
                  int consecutiveSuccessCount =
                      existingHealth.getConsecutiveSuccessCount() == null ?
                          1 :
                          Math.min(existingHealth.getConsecutiveSuccessCount() + 1, 32767);

                  // long running instances that have recently failed checks slowly get back to a healthy state
                  int failureCount = (existingHealth.getFailureCount() != null && existingHealth.getFailureCount() > 0) ?
                                     consecutiveSuccessCount % 2 == 0 ? Math.min(existingHealth.getFailureCount() - 1, 4) :
                                     Math.min(existingHealth.getFailureCount(), 4) : 0;

                  // Failure count decays after recovery: the first success caps it at 4, and it
                  // then drops by one on every even streak value. Example: failureCount 10 gives 4
                  // on streak 1, 3 on streak 2, 3 on streak 3, and 2 on streak 4. The replace call
                  // below only resets a cache entry that already exists, so instances that never
                  // failed add no entries.
                  updatedHealthBuilder
                      .withConsecutiveSuccessCount(consecutiveSuccessCount)
                      .withFailureCount(failureCount)
                      .withConsecutiveFailureCount(0);

                  // reset the gauge value only if a gauge was registered for this instance
                  failureCache.replace(name, 0);

                  // alert if this is the first valid check in the failing state
                  if (existingHealth.getConsecutiveFailureCount() != null
                      && existingHealth.getConsecutiveFailureCount() >= 5) {
                    // This logs only on the first passing check after five or more consecutive
                    // failures, because the consecutive-failure count has just been reset to 0.
                    log.info(true, "CLU [%s] INS [%s] IP [%s] OK: %s", clusterId, existingHealth.getInstanceId(), existingHealth.getHost(), healthMessage);
                  }
                }
                else {
                  // if any are failing, mark the instanceHealth entry as not good
                  log.info(String.format("CLU [%s] INS [%s] IP [%s]: %s", clusterId, instance.getInstanceId(), ipAddress, healthMessage));

                  // The total failure count is capped at 32767, but the consecutive failure count
                  // has no cap. Any success streak goes back to 0.
                  updatedHealthBuilder
                      .withFailureCount(
                          existingHealth.getFailureCount() == null ? 1 :
                              Math.min(existingHealth.getFailureCount() + 1, 32767)
                      )
                      .withConsecutiveFailureCount(
                          existingHealth.getConsecutiveFailureCount() == null ? 1 :
                              existingHealth.getConsecutiveFailureCount() + 1
                      )
                      .withConsecutiveSuccessCount(0);

                  // expose the consecutive failure count as a gauge metric for this instance
                  // Each gauge is registered once per name and reads the cache when polled, so
                  // later failures only need to update the cache.
                  failureCache.put(name, updatedHealthBuilder.build().getConsecutiveFailureCount());
                  // The cache is written before the gauge is registered, so the gauge's first read
                  // finds a value.
                  metrics.gauge(name, () -> (Gauge<Integer>) () -> failureCache.get(name));
                }
              }

              // The record is written in every branch, including the grace period.
              toolbox.getInstanceHealthDataManager().insert(updatedHealthBuilder.build());

            }
            catch (Throwable e) {
              // a handled-exception in the health checking should never cause the instance to be put into a failure
              // state (just actual failures to respond to the health checks); hence, log general [Throwable] here
              // and don't update health state.
              log.error(e, "Exception checking health of instance [%s] @ [%s]", instance.getInstanceId(), ipAddress);
            }
            finally {
              Thread.currentThread().setName(originalThreadName);
              // Thread-locals are cleared so that the context of this task does not leak into the
              // next task run on the same pooled thread.
              ThreadLocalContext.clear();
            }
          }
      );
    }
  }

  private void scheduleMasterNodeChecks(Cluster cluster, List<Instance> instances)
  {
    // The master check probes the coordinator and the overlord. A null list is handled inside
    // scheduleNodeChecks.
    scheduleNodeChecks(
        cluster,
        instances,
        ImplyNodeType.MASTER,
        ipAddress -> ImmutableMap.of(
            ServiceType.COORDINATOR, toolbox.getDruidApiClient().isCoordinatorStatusOK(ipAddress, cluster.getClusterId()),
            ServiceType.OVERLORD, toolbox.getDruidApiClient().isOverlordStatusOK(ipAddress, cluster.getClusterId())
        )
    );
  }

  /**
   * The caller's nodeType is passed through unchanged, so every data variant probes the same two
   * services under its own type.
   */
  protected void scheduleDataNodeChecks(Cluster cluster, List<Instance> instances, ImplyNodeType nodeType)
  {
    if (instances == null) {
      return;
    }

    scheduleNodeChecks(
        cluster,
        instances,
        nodeType,
        ipAddress -> ImmutableMap.of(
            ServiceType.HISTORICAL, toolbox.getDruidApiClient().isHistoricalStatusOK(ipAddress, cluster.getClusterId()),
            ServiceType.MIDDLE_MANAGER, toolbox.getDruidApiClient().isMiddleManagerStatusOK(ipAddress, cluster.getClusterId())
        )
    );
  }

  /**
   * The query check probes the broker, the router and the third service together. Its message
   * lists all three, sorted.
   */
  protected void scheduleQueryNodeChecks(Cluster cluster, List<Instance> instances)
  {
    scheduleNodeChecks(
        cluster,
        instances,
        ImplyNodeType.QUERY,
        ipAddress -> ImmutableMap.of(
            ServiceType.BROKER, toolbox.getDruidApiClient().isBrokerStatusOK(ipAddress, cluster.getClusterId()),
            ServiceType.PIVOT, toolbox.getDruidApiClient().isPivotHealthOK(ipAddress, cluster.getClusterId()),
            ServiceType.ROUTER, toolbox.getDruidApiClient().isRouterStatusOK(ipAddress, cluster.getClusterId())
        )
    );
  }

  protected void scheduleColdQueryNodeChecks(Cluster cluster, List<Instance> instances)
  {
    if (instances == null) {
      return;
    }

    scheduleNodeChecks(
        cluster,
        instances,
        ImplyNodeType.COLD_TIER_QUERY,
        ipAddress -> ImmutableMap.of(
            ServiceType.BROKER, toolbox.getDruidApiClient().isBrokerStatusOK(ipAddress, cluster.getClusterId())
        )
    );
  }

  /**
   * The cold data check uses the historical probe but records the result under COLD_HISTORICAL.
   */
  protected void scheduleColdDataNodeChecks(Cluster cluster, List<Instance> instances)
  {
    if (instances == null) {
      return;
    }

    scheduleNodeChecks(
        cluster,
        instances,
        ImplyNodeType.COLD_TIER_DATA,
        ipAddress -> ImmutableMap.of(
            ServiceType.COLD_HISTORICAL, toolbox.getDruidApiClient().isHistoricalStatusOK(ipAddress, cluster.getClusterId())
        )
    );
  }

  /**
   * Each entry is formatted as "short name [OK]" or "short name [FAIL]". The sort runs on those
   * strings, so the order is alphabetical by short name whatever the map's own order. The parts
   * are joined with " / ".
   */
  private String getHealthMessage(Map<ServiceType, Boolean> results)
  {
    return String.join(" / ", results
        .entrySet()
        .stream()
        .map(x -> String.format("%s [%s]", x.getKey().getShortName(), x.getValue() ? "OK" : "FAIL"))
        .sorted()
        .collect(Collectors.toList()));
  }

  /**
   * A healthy service gets lastHealthy set to now. An unhealthy one keeps the lastHealthy stored
   * earlier for the same service type, or null if that service has never been recorded.
   */
  private ServiceHealth buildServiceHealthWithLastHealthy(ServiceType serviceType, boolean healthy, final InstanceHealth existingHealth)
  {
    if (healthy) {
      return new ServiceHealth(serviceType, true, DateTime.now());
    }

    DateTime lastHealthy = null;
    if (existingHealth != null && existingHealth.getServiceHealth() != null) {
      Optional<ServiceHealth> existingServiceHealthOpt = existingHealth.getServiceHealth()
          .stream()
          .filter(x -> x.getService().equals(serviceType))
          .findFirst();

      if (existingServiceHealthOpt.isPresent()) {
        lastHealthy = existingServiceHealthOpt.get().getLastHealthy();
      }
    }

    return new ServiceHealth(serviceType, false, lastHealthy);
  }

  @Override
  protected State getTimeoutState()
  {
    // This notice has no timeout state, so calling this method throws.
    throw new ISE("getTimeoutState() should not be getting called for CheckInstanceHealthNotice");
  }
}
