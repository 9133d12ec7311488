/*
 * Sends HTTP calls to a cluster's Druid coordinator, overlord, router, middle manager and status
 * endpoints, and turns the replies into raw strings, model objects or numbers. Most public methods
 * look up the Cluster record by id and build a RequestTarget whose port and scheme depend on
 * isUseTls. They then hand it to the get or post helpers, which all end in request. request tries
 * the given hosts in order, attaches a JSON Accept header, any caller headers and the cluster's
 * authentication, and returns the first 2xx body. It throws once every host has failed. SQL
 * metrics go through runSQLQuery to the router, and the status checks turn request failures into
 * false.
 */
package io.imply.cloud.druid;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import io.imply.cloud.Constants;
import io.imply.cloud.config.ApplicationConfig;
import io.imply.cloud.guice.annotations.Yaml;
import io.imply.cloud.http.HttpClientProvider;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ServiceType;
import io.imply.cloud.model.druid.CloneStatus;
import io.imply.cloud.model.druid.GetTaskPayloadResponse;
import io.imply.cloud.model.druid.ImmutableWorkerInfo;
import io.imply.cloud.model.druid.LoadRule;
import io.imply.cloud.model.druid.SimpleComputeServer;
import io.imply.cloud.model.druid.SyncedBroker;
import io.imply.cloud.model.druid.TaskListItem;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.security.Authentication;
import io.imply.cloud.security.DruidAuthManager;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.Getter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.api.ContentResponse;
import org.eclipse.jetty.client.api.Request;
import org.eclipse.jetty.client.util.StringContentProvider;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.HttpMethod;
import org.eclipse.jetty.http.MimeTypes;

public class DruidApiClient
{
  /**
   * Scheme strings passed to the URI constructor in request; each target builder and status check
   * picks one of them from isUseTls.
   */
  protected static final String SCHEME_HTTP = "http";
  protected static final String SCHEME_HTTPS = "https";

  private static final Logger log = new Logger(DruidApiClient.class);
  private final HttpClientProvider httpClientProvider;
  private final ObjectMapper objectMapper;
  private final ObjectMapper yamlMapper;
  private final DruidAuthManager druidAuthManager;
  private final ClusterDataManager clusterDataManager;
  private final ApplicationConfig applicationConfig;
  /**
   * Jackson type for a JSON array of strings, built once in the constructor and reused by
   * getMiddleManagerTasks and getSupervisorIds instead of an anonymous TypeReference per call.
   */
  private final JavaType listOfStringsType;

  /**
   * Builds the value sent as the X-Druid-Author audit header: a null id gives the bare system
   * label, an id matching the impersonation pattern gives an "on behalf of" form, and anything
   * else is appended after the label.
   */
  public static String generateAuditAuthor(final String detailedUserId)
  {
    if (detailedUserId == null) {
      return "[Example Platform System]";
    } else {
      // matches() needs the whole id to fit the pattern, so a partial match falls through to the
      // plain form; when it matches, group 1 and group 2 fill the text, so groups X and Y yield
      // the label, then "X on behalf of Y".
      final Matcher matcher = Constants.IMPERSONATED_USER_ID_PATTERN.matcher(detailedUserId);
      if (matcher.matches()) {
        return String.format(
            "%s %s on behalf of %s",
            "[Example Platform System]",
            matcher.group(1),
            matcher.group(2)
        );
      } else {
        return String.format(
            "%s %s",
            "[Example Platform System]",
            detailedUserId
        );
      }
    }
  }

  @Inject
  public DruidApiClient(
      HttpClientProvider httpClientProvider,
      ObjectMapper objectMapper,
      @Yaml
      ObjectMapper yamlMapper,
      DruidAuthManager druidAuthManager,
      ClusterDataManager clusterDataManager,
      ApplicationConfig applicationConfig
  )
  {
    this.httpClientProvider = httpClientProvider;
    this.objectMapper = objectMapper;
    this.yamlMapper = yamlMapper;
    this.druidAuthManager = druidAuthManager;
    this.clusterDataManager = clusterDataManager;
    this.applicationConfig = applicationConfig;
    this.listOfStringsType = objectMapper
        .getTypeFactory()
        .constructCollectionType(List.class, String.class);
  }

  /**
   * Sums segment sizes over published or realtime segments with a replication factor above zero,
   * through the router's SQL endpoint; the host supplier is only read when runSQLQuery builds the
   * router target.
   */
  public long getDataSize(Supplier<Collection<String>> hosts, String clusterId)
  {
    return runSQLQuery(
        hosts,
        clusterId,
        "SELECT SUM(\"size\") "
            + "FILTER (WHERE (is_published = 1 OR is_realtime = 1) AND replication_factor > 0) "
            + "AS total_data_size FROM sys.segments",
        result -> {
          // SUM over no matching rows yields a SQL null, so a cluster with no qualifying segments
          // reports 0 instead of failing on the cast; casting through Number accepts whichever
          // integer type Jackson chose for the value.
          if (CollectionUtils.isEmpty(result) || result.get(0).get("total_data_size") == null) {
            return 0L;
          }
          return ((Number) result.get(0).get("total_data_size")).longValue();
        }
    );
  }

  public long getCapacity(Supplier<Collection<String>> hosts, String clusterId)
  {
    // Adds up max_size over every row of sys.servers; an empty result or a null sum gives 0, as in
    // getDataSize.
    return runSQLQuery(
        hosts,
        clusterId,
        "SELECT SUM(\"max_size\") AS max_size FROM sys.servers",
        result -> CollectionUtils.isEmpty(result) || result.get(0).get("max_size") == null
                  ? 0L
                  : ((Number) result.get(0).get("max_size")).longValue()
    );
  }

  /**
   * Counts every row of sys.segments; an empty result gives 0, otherwise the count in row 0 is
   * taken as an Integer.
   */
  public int getSegmentCount(Collection<String> hosts, String clusterId)
  {
    return runSQLQuery(
        hosts,
        clusterId,
        "SELECT COUNT(*) AS segmentCount FROM sys.segments",
        result -> CollectionUtils.isEmpty(result) ? 0 : (Integer) result.get(0).get("segmentCount")
    );
  }

  /**
   * Returns the raw body of the leader endpoint; the coordinator hosts are tried in order until
   * one answers 2xx with a non-empty body. An unknown clusterId gives a null cluster, and isUseTls
   * then falls back to the application config.
   */
  public String getCoordinatorLeader(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return get(getCoordinatorTarget(hosts, "/druid/coordinator/v1/leader", cluster), null, cluster, null, true);
  }

  public String getOverlordLeader(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return get(getOverlordTarget(hosts, "/druid/indexer/v1/leader", cluster), null, cluster, null, true);
  }

  public String getCoordinatorDynamicConfiguration(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return get(getCoordinatorTarget(hosts, "/druid/coordinator/v1/config", cluster), null, cluster, null, true);
  }

  /**
   * configurationData is posted unchanged as a JSON body; only non-null audit values become
   * X-Druid-Author and X-Druid-Comment headers, so passing two nulls sends the request with no
   * audit headers at all.
   */
  public String setCoordinatorDynamicConfiguration(
      Collection<String> hosts,
      String configurationData,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // the coordinator supports auditing of dynamic config changes
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return post(
        getCoordinatorTarget(hosts, "/druid/coordinator/v1/config", cluster),
        configurationData,
        null,
        cluster,
        headers,
        true
    );
  }

  /**
   * Reads the rule lists of every data source as a map from name to rules. tryQuietly is false
   * here, so each failing host is logged at info level even without debug logging; a malformed
   * body surfaces as a RuntimeException wrapping the Jackson error.
   */
  public Map<String, List<LoadRule>> getLoadRules(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    final String data = get(
        getCoordinatorTarget(hosts, "/druid/coordinator/v1/rules", cluster),
        null,
        cluster,
        null,
        false
    );
    try {
      return objectMapper.readValue(data, new TypeReference<Map<String, List<LoadRule>>>()
      {
      });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<LoadRule> getLoadRuleConfiguration(Collection<String> hosts, String dataSource, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // dataSource becomes the last path segment, so "wiki" reads /druid/coordinator/v1/rules/wiki;
    // the URI constructor in request percent-encodes characters that are illegal in a path.
    final String data = get(
        getCoordinatorTarget(hosts, String.format("%s/%s", "/druid/coordinator/v1/rules", dataSource), cluster),
        null,
        cluster,
        null,
        false
    );
    try {
      return objectMapper.readValue(data, new TypeReference<List<LoadRule>>()
      {
      });
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Serializes the rule list with the shared JSON mapper before posting; loadRule is used as the
   * path segment after /rules, as dataSource is in getLoadRuleConfiguration. A serialization error
   * is wrapped in a RuntimeException.
   */
  public String setLoadRuleConfiguration(
      Collection<String> hosts,
      String loadRule,
      List<LoadRule> ruleConfiguration,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // the coordinator supports auditing of load rule changes
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    try {
      return post(
          getCoordinatorTarget(hosts, String.format("%s/%s", "/druid/coordinator/v1/rules", loadRule), cluster),
          objectMapper.writeValueAsString(ruleConfiguration),
          null,
          cluster,
          headers,
          false
      );
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Same request as the list overload, but the caller supplies already-serialized JSON, which is
   * posted unchanged with no local validation.
   */
  public String setLoadRuleConfiguration(
      Collection<String> hosts,
      String loadRule,
      String ruleConfiguration,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // the coordinator supports auditing of load rule changes
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return post(
        getCoordinatorTarget(hosts, String.format("%s/%s", "/druid/coordinator/v1/rules", loadRule), cluster),
        ruleConfiguration,
        null,
        cluster,
        headers,
        false
    );
  }

  /**
   * worker dynamic configuration, just a bunch of weird strings really.  yes, super gross.
   *
   * @param hosts druid host IPs
   * @return weird string
   */
  public String getOverlordDynamicConfiguration(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // allowEmptyResponse is true, so an empty body comes back as an empty string instead of
    // counting as a failed host and moving on to the next one.
    return get(getOverlordTarget(hosts, "/druid/indexer/v1/worker", cluster), null, cluster, null, true, true);
  }

  /**
   * worker dynamic configuration, just a bunch of weird strings really.  yes, super gross.
   *
   * @param hosts             druid host IPs
   * @param configurationData new configuration
   * @return success or not
   */
  public String setOverlordDynamicConfiguration(
      Collection<String> hosts,
      String configurationData,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // audit headers
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Posted to the same worker path that getOverlordDynamicConfiguration reads, with the optional
    // audit headers built above.
    return post(getOverlordTarget(hosts, "/druid/indexer/v1/worker", cluster), configurationData, null, cluster, headers, true);
  }

  /**
   * peon dynamic configuration, just a bunch of weird strings really.  yes, super gross.
   *
   * @param hosts druid host IPs
   * @return weird string
   */
  public String getPeonDynamicConfiguration(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Same empty-body allowance as the worker config read; the body is returned unparsed.
    return get(getOverlordTarget(hosts, "/druid/indexer/v1/k8s/taskrunner/executionconfig", cluster), null, cluster, null, true, true);
  }

  /**
   * peon dynamic configuration, just a bunch of weird strings really.  yes, super gross.
   *
   * @param hosts             druid host IPs
   * @param configurationData peon dynamic config used for k8s tasks managed by overlord
   * @return success or not
   */
  public String setPeonDynamicConfiguration(
      Collection<String> hosts,
      String configurationData,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // audit headers
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Posts to the same execution-config path that getPeonDynamicConfiguration reads.
    return post(
        getOverlordTarget(hosts, "/druid/indexer/v1/k8s/taskrunner/executionconfig", cluster),
        configurationData,
        null,
        cluster,
        headers,
        true
    );
  }

  /**
   * Get list of all available historical servers in coordinator.
   *
   * @param hosts coordinator hosts
   * @return list of historicals
   */
  public List<SimpleComputeServer> getHistoricalHosts(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // The query string "simple" is passed as the raw query, and the returned server list is
    // filtered locally below.
    final String data = get(
        getCoordinatorTarget(hosts, "/druid/coordinator/v1/servers", cluster),
        "simple",
        cluster,
        null,
        true
    );
    try {
      List<SimpleComputeServer> allServers = objectMapper.readValue(data, new TypeReference<List<SimpleComputeServer>>()
      {
      });
      // Keeps servers whose type equals "historical" ignoring case, so "HISTORICAL" also passes;
      // entries with a null type are dropped instead of throwing.
      return allServers.stream()
                       .filter(
                           x -> x.getType() != null &&
                                x.getType().toLowerCase().equals("historical")
                       )
                       .collect(Collectors.toList());
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Utility to get a list of workers available in overlord.
   *
   * @param hosts  overlord hosts
   * @return List of ImmutableWorkerInfo
   */
  public List<ImmutableWorkerInfo> getWorkers(Collection<String> hosts, String clusterId) {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // The worker list parsed here is also what isWorkerOnline scans for a host.
    final String data = get(getOverlordTarget(hosts, "/druid/indexer/v1/workers", cluster), null, cluster, null, true);
    try {
      return objectMapper.readValue(data, new TypeReference<List<ImmutableWorkerInfo>>() {});
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get list of all task IDs currently assigned to a middle manager task
   *
   * @param host Middle manager host
   * @return List of task IDs
   */
  public List<String> getMiddleManagerTasks(String host, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // ImmutableSet.of wraps the single host, so there is no fallback host, and a null host fails
    // before any request is made.
    final String data = get(
        getMiddleManagerTarget(ImmutableSet.of(host), "/druid/worker/v1/tasks", cluster),
        null,
        cluster,
        null,
        true
    );
    try {
      return objectMapper.readValue(data, listOfStringsType);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get list of all tasks currently running in overlord **or** assigned to a MM task in overlord. Every item in the
   * list represents a task.
   *
   * @param clusterId Cluster ID to execute API for
   * @param masterHosts A list of Coordinator, or Overlord addresses
   * @param taskType the task type to filter
   * @return A list of `TaskListItem` of tasks running on the overlord
   */
  public List<TaskListItem> getRunningTasks(String clusterId, List<String> masterHosts, String taskType)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // taskType is formatted straight into the query, so "index_parallel" gives
    // state=running&type=index_parallel; the overlord does the filtering, not this client.
    final String data = get(
        getOverlordTarget(
            masterHosts,
            "/druid/indexer/v1/tasks",
            cluster
        ),
        String.format("state=running&type=%s", taskType),
        cluster,
        null,
        true
    );
    try {
      return objectMapper.readValue(
          data,
          new TypeReference<List<TaskListItem>>()
          {
          }
      );
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Get information for a task in overlord or in middle manager
   *
   * @param clusterId Cluster ID to execute API for
   * @param masterHosts A list of Coordinator, or Overlord addresses
   * @param taskId Id of the task to get information about
   * @return `GetTaskPayloadResponse` information about the task
   */
  public GetTaskPayloadResponse getTaskPayload(String clusterId, List<String> masterHosts, String taskId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // taskId becomes the last path segment under /task/; the body is mapped to a single
    // GetTaskPayloadResponse.
    final String data = get(
        getOverlordTarget(
            masterHosts,
            String.format("/druid/indexer/v1/task/%s", taskId),
            cluster
        ),
        null,
        cluster,
        null,
        true
    );
    try {
      return objectMapper.readValue(
          data,
          GetTaskPayloadResponse.class
      );
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Posts the supervisor spec unchanged to the overlord and returns the raw response body; no
   * audit headers are sent.
   */
  public String createOrUpdateSupervisor(String clusterId, Collection<String> masterHosts, String supervisorPayload)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return post(
        getOverlordTarget(
            masterHosts,
            "/druid/indexer/v1/supervisor",
            cluster
        ),
        supervisorPayload,
        null,
        cluster,
        null,
        true
    );
  }

  public String getSupervisor(String clusterId, Collection<String> masterHosts, String supervisorId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // supervisorId is concatenated onto the path, and the raw JSON body is returned unparsed.
    return get(getOverlordTarget(
        masterHosts,
        "/druid/indexer/v1/supervisor/" + supervisorId,
        cluster
    ), null, cluster, null, true);
  }

  public List<String> getSupervisorIds(String clusterId, Collection<String> masterHosts)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // The same supervisor path without an id lists supervisor ids, parsed with the shared
    // list-of-strings type.
    final String data = get(getOverlordTarget(
        masterHosts,
        "/druid/indexer/v1/supervisor",
        cluster
    ), null, cluster, null, true);
    try {
      return objectMapper.readValue(data, listOfStringsType);
    }
    catch (IOException ex) {
      throw new RuntimeException(ex);
    }
  }

  public String handoffSupervisor(String clusterId, Collection<String> masterHosts, String supervisorId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Posts with no body, so request sets no content; only the status code decides success,
    // because the empty-body check in request applies to GET alone.
    return post(getOverlordTarget(
        masterHosts,
        String.format("/druid/indexer/v1/supervisor/%s/handoff", supervisorId),
        cluster
    ), null, null, cluster, null, true);
  }

  /**
   * tryQuietly comes from the caller, so a lookup that is expected to miss can avoid an info-level
   * log line for each host tried.
   */
  public String getCatalogTable(String clusterId, Collection<String> masterHosts, String schema, String table, boolean tryQuietly) {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    String path = String.format("/druid/coordinator/v1/catalog/schemas/%s/tables/%s", schema, table);
    return get(getCoordinatorTarget(masterHosts, path, cluster), null, cluster, null, tryQuietly);
  }

  public String createOrUpdateCatalogTable(String clusterId, Collection<String> masterHosts, String catalogPayload, String schema, String table, long version, boolean overwrite) {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    String path = String.format("/druid/coordinator/v1/catalog/schemas/%s/tables/%s", schema, table);
    // The overwrite parameters are sent only when both hold: overwrite=true with version 3 gives
    // "overwrite=true&version=3", while version 0 or overwrite=false sends no query string at all.
    final String query = overwrite && version > 0 ? String.format("overwrite=true&version=%d", version) : null;
    return post(getCoordinatorTarget(masterHosts, path, cluster), catalogPayload, query, cluster, null, true);
  }

  /**
   * compaction configuration
   *
   * @param hosts druid host IPs
   * @return the cluster compaction configuration
   */
  public String getCompactionDynamicConfiguration(Collection<String> hosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Reads the cluster-wide compaction config from the overlord and returns the body unparsed.
    return get(getOverlordTarget(hosts, "/druid/indexer/v1/compaction/config/cluster", cluster), null, cluster, null, true);
  }

  /**
   * compaction configuration
   *
   * @param hosts             druid host IPs
   * @param configurationData new configuration
   * @return weird string
   */
  public String setCompactionDynamicConfiguration(
      Collection<String> hosts,
      String configurationData,
      String clusterId,
      String auditAuthor,
      String auditComment
  )
  {
    // audit headers
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Posts to the same overlord compaction path that getCompactionDynamicConfiguration reads,
    // with the optional audit headers.
    return post(
        getOverlordTarget(hosts, "/druid/indexer/v1/compaction/config/cluster", cluster),
        configurationData,
        null,
        cluster,
        headers,
        true
    );
  }

  public String handoffSupervisorTasksEarly(String clusterId, List<String> masterHosts, String dataSource, List<Integer> groupIds)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    try {
      // Builds the body {"taskGroupIds": [...]}; ImmutableMap rejects null values, so groupIds
      // must not be null.
      String handoffPayload = objectMapper.writeValueAsString(ImmutableMap.of("taskGroupIds", groupIds));
      return post(getOverlordTarget(
          masterHosts,
          String.format("/druid/indexer/v1/supervisor/%s/taskGroups/handoff", dataSource),
          cluster
      ), handoffPayload, null, cluster, null, true);
    }
    catch (JsonProcessingException e) {
      // Only serialization failures reach this branch; request failures from post propagate
      // without this log line.
      log.error("Failed to serialize payload to trigger early handoff of streaming tasks");
      throw new RuntimeException(e);
    }
  }

  /**
   * Targets the single given host directly on the middle manager port, with no overlord involved
   * and no fallback host.
   */
  public String disableMiddleManager(String host, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return post(getMiddleManagerTarget(ImmutableSet.of(host), "/druid/worker/v1/disable", cluster), null, null, cluster, null, true);
  }

  /**
   * Counterpart of disableMiddleManager, posting an empty body to the same host's enable path.
   */
  public String enableMiddleManager(String host, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    return post(getMiddleManagerTarget(ImmutableSet.of(host), "/druid/worker/v1/enable", cluster), null, null, cluster, null, true);
  }

  /**
   * Utility method for auto-compaction task slots configuration.
   *
   * @param hosts  coordinator hosts
   * @return result of the configuration.
   */
  public String configureAutoCompactionTaskSlots(
      Collection<String> hosts,
      String clusterId,
      Double compactionSlotRatio,
      Integer maxTaskSlots,
      Boolean useAutoScaleSlots,
      String auditAuthor,
      String auditComment
  )
  {
    // audit headers
    Map<String, String> headers = new HashMap<>();
    if (auditAuthor != null) {
      headers.put("X-Druid-Author", auditAuthor);
    }
    if (auditComment != null) {
      headers.put("X-Druid-Comment", auditComment);
    }
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // All settings travel in the query string with no body: ratio 0.1, max 5 and true give
    // "ratio=0.10&max=5&useAutoScaleSlots=true"; %.2f rounds the ratio to two decimals, and a null
    // argument is formatted as the text null.
    return post(
        getCoordinatorTarget(hosts, "/druid/coordinator/v1/config/compaction/taskslots", cluster),
        null,
        String.format(
            "ratio=%.2f&max=%d&useAutoScaleSlots=%s",
            compactionSlotRatio,
            maxTaskSlots,
            useAutoScaleSlots
        ),
        cluster,
        headers,
        true
    );
  }

  /**
   * Check if a worker is available in Overlord.
   *
   * @param host  worker host
   * @param masterHosts Druid Master hosts (overlord) at which to check
   * @return whether the overlord lists a worker matching the host
   */
  public boolean isWorkerOnline(String host, Collection<String> masterHosts, String clusterId)
  {
    return getWorkers(masterHosts, clusterId)
      .stream()
      .anyMatch(x -> x.getWorker().getIp().contains(host) || x.getWorker().getIp().contains(host.replace('.', '-')));
  }

  public Map<String, Map<String, Long>> getFullLoadStatus(Collection<String> masterHosts, String clusterId, Boolean computeUsingClusterView)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // The flag adds computeUsingClusterView as a bare parameter, giving
    // "full&computeUsingClusterView", while false sends just "full".
    String query = computeUsingClusterView ? "full&computeUsingClusterView" : "full";
    final String data = get(
        getCoordinatorTarget(masterHosts, "/druid/coordinator/v1/loadstatus", cluster),
        query,
        cluster,
        null,
        true
    );

    try {
      return objectMapper.readValue(data, new TypeReference<Map<String, Map<String, Long>>>() {});
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<CloneStatus> getCloneStatus(Collection<String> masterHosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    final String data = get(
      getCoordinatorTarget(masterHosts, "/druid/coordinator/v1/config/cloneStatus", cluster),
      null,
      cluster,
      null,
      true
    );

    try {
      // The body is an object whose cloneStatus key holds the list; a body without that key yields
      // null, not an empty list.
      return ((Map<String, List<CloneStatus>>)objectMapper.readValue(data, new TypeReference<Map<String, List<CloneStatus>>>() {})).get("cloneStatus");
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<SyncedBroker> getSyncedBrokers(Collection<String> masterHosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    final String data = get(
      getCoordinatorTarget(masterHosts, "/druid/coordinator/v1/config/syncedBrokers", cluster),
      null,
      cluster,
      null,
      true
    );

    try {
      // Same shape as getCloneStatus: the list sits under the syncedBrokers key, and a missing key
      // yields null.
      return ((Map<String, List<SyncedBroker>>)objectMapper.readValue(data, new TypeReference<Map<String, List<SyncedBroker>>>() {})).get("syncedBrokers");
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<String> getDatasources(Collection<String> masterHosts, String clusterId)
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    final String data = get(
      getCoordinatorTarget(masterHosts, "/druid/coordinator/v1/datasources", cluster),
      null,
      cluster,
      null,
      true
    );

    try {
      // Parsed as a plain JSON array of data source names.
      return objectMapper.readValue(data, new TypeReference<List<String>>() {});
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  public List<String> getDatasourcesWithNonRealtimeSegments(Collection<String> hosts, String clusterId)
  {
    // A null result becomes an empty list; each row contributes its datasource column, and
    // DISTINCT in the SQL keeps names from repeating.
    return runSQLQuery(
        hosts,
        clusterId,
        "SELECT DISTINCT datasource FROM sys.segments WHERE is_realtime = 0",
        result -> CollectionUtils.emptyIfNull(result).stream()
                                 .map(row -> (String) row.get("datasource"))
                                 .collect(Collectors.toList())
    );
  }

  /**
   * Sums sizes of segments with replication factor 0 that are not overshadowed, and reports 0 when
   * nothing matches, as getDataSize does.
   */
  public Long getColdStorageUsage(Supplier<Collection<String>> hosts, String clusterId)
  {
    return runSQLQuery(
        hosts,
        clusterId,
        "SELECT sum(\"size\") AS storage_size FROM sys.segments WHERE replication_factor=0 AND is_overshadowed=0",
        result -> CollectionUtils.isEmpty(result) || result.get(0).get("storage_size") == null
                  ? 0L
                  : ((Number) result.get(0).get("storage_size")).longValue()
    );
  }

  public boolean isCoordinatorStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // With TLS the coordinator is checked on 8281, otherwise on 8081; the status check sends a GET
    // to /status on that one host.
    return isServerStatusOK(host, isUseTls(cluster) ? 8281 : 8081, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  public boolean isOverlordStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Overlord status check: 8290 with TLS, 8090 without.
    return isServerStatusOK(host, isUseTls(cluster) ? 8290 : 8090, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  public boolean isBrokerStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Broker status check: 8282 with TLS, 8082 without.
    return isServerStatusOK(host, isUseTls(cluster) ? 8282 : 8082, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  public boolean isRouterStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Router status check: 9088 with TLS, 8888 without, the same ports getRouterTarget uses.
    return isServerStatusOK(host, isUseTls(cluster) ? 9088 : 8888, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  public boolean isMiddleManagerStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Middle manager status check: 8291 with TLS, 8091 without, matching getMiddleManagerTarget.
    return isServerStatusOK(host, isUseTls(cluster) ? 8291 : 8091, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  public boolean isHistoricalStatusOK(
      String host,
      String clusterId
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // Historical status check: 8283 with TLS, 8083 without.
    return isServerStatusOK(host, isUseTls(cluster) ? 8283 : 8083, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, cluster);
  }

  /**
   * Sends a quiet GET to /status on one host and discards the body; a thrown IllegalStateException
   * becomes false, while any other exception reaches the caller.
   */
  private boolean isServerStatusOK(
      String host,
      int port,
      String scheme,
      Cluster cluster
  )
  {
    try {
      get(host, port, scheme, "/status", null, cluster, null, true);
      return true;
    }
    catch (IllegalStateException isE) {
      return false;
    }
  }

  public boolean isPivotHealthOK(String host, String clusterId)
  {
    return isPivotHealthOK(host, clusterId, null);
  }

  /**
   * With a clusterVersion the cluster record for that version is used, otherwise the current one;
   * a null record still works because isUseTls and getPivotHealthEndpoint both handle null.
   */
  public boolean isPivotHealthOK(String host, String clusterId, Integer clusterVersion)
  {
    Cluster cluster = clusterVersion == null
                      ? clusterDataManager.getOrNull(clusterId)
                      : clusterDataManager.getVersionOrNull(clusterId, clusterVersion);
    try {
      get(host, 9095, isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP, getPivotHealthEndpoint(cluster), null, cluster, null, true);
      return true;
    }
    catch (IllegalStateException isE) {
      return false;
    }
  }

  /**
   * Collection overload that wraps the hosts in a supplier, so both overloads share one
   * implementation.
   */
  private <T> T runSQLQuery(
      Collection<String> hosts,
      String clusterId,
      String query,
      Function<List<Map<String, Object>>, T> mapper
  )
  {
    return runSQLQuery(() -> hosts, clusterId, query, mapper);
  }

  /**
   * Posts the SQL text to the router, parses the reply as a list of row maps and hands it to the
   * mapper, which turns the rows into the caller's result type.
   */
  private <T> T runSQLQuery(
      Supplier<Collection<String>> hosts,
      String clusterId,
      String query,
      Function<List<Map<String, Object>>, T> mapper
  )
  {
    Cluster cluster = clusterDataManager.getOrNull(clusterId);
    // The SQL text travels with a context selecting the native engine; ImmutableMap keeps
    // insertion order, so the body serializes as {"context":{"engine":"native"},"query":"..."}.
    Map<String, Object> q = ImmutableMap.of(
        "context", ImmutableMap.of("engine", "native"),
        "query", query
    );

    try {
      String data = post(
          getRouterTarget(hosts, "/druid/v2/sql", cluster),
          objectMapper.writeValueAsString(q),
          null,
          cluster,
          null,
          true
      );

      // Rows come back as a JSON array of objects keyed by column alias, which is why the mappers
      // read names such as total_data_size from row 0.
      List<Map<String, Object>> result = objectMapper.readValue(data, new TypeReference<List<Map<String, Object>>>() {});
      return mapper.apply(result);
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  protected RequestTarget getRouterTarget(Collection<String> hosts, String path, Cluster cluster)
  {
    return getRouterTarget(() -> hosts, path, cluster);
  }

  /**
   * A null supplier, or one returning null, yields an empty host list, which request then rejects
   * through its precondition.
   */
  protected RequestTarget getRouterTarget(Supplier<Collection<String>> hosts, String path, Cluster cluster)
  {
    return RequestTarget.builder()
                        .hosts(hosts == null ? Collections.emptyList() : CollectionUtils.emptyIfNull(hosts.get()))
                        .port(isUseTls(cluster) ? 9088 : 8888)
                        .scheme(isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP)
                        .path(path)
                        .build();
  }

  protected RequestTarget getOverlordTarget(Collection<String> hosts, String path, Cluster cluster)
  {
    // Overlord targets use 8290 with TLS and 8090 without; null hosts become an empty list and
    // fail later in request.
    return RequestTarget.builder()
            .hosts(CollectionUtils.emptyIfNull(hosts))
            .port(isUseTls(cluster) ? 8290 : 8090)
            .scheme(isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP)
            .path(path)
            .build();
  }

  protected RequestTarget getCoordinatorTarget(Collection<String> hosts, String path, Cluster cluster)
  {
    // Coordinator targets use 8281 with TLS and 8081 without, the same ports isCoordinatorStatusOK
    // checks.
    return RequestTarget.builder()
            .hosts(CollectionUtils.emptyIfNull(hosts))
            .port(isUseTls(cluster) ? 8281 : 8081)
            .scheme(isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP)
            .path(path)
            .build();
  }

  protected RequestTarget getMiddleManagerTarget(Collection<String> hosts, String path, Cluster cluster)
  {
    // Middle manager targets use 8291 with TLS and 8091 without.
    return RequestTarget.builder()
            .hosts(CollectionUtils.emptyIfNull(hosts))
            .port(isUseTls(cluster) ? 8291 : 8091)
            .scheme(isUseTls(cluster) ? SCHEME_HTTPS : SCHEME_HTTP)
            .path(path)
            .build();
  }

  /**
   * The get and post overloads only unpack the target or wrap a single host; the ones without an
   * allowEmptyResponse argument pass false, so an empty GET body counts as a failure.
   */
  private String get(RequestTarget target, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly)
  {
    return get(target.getHosts(), target.getPort(), target.getScheme(), target.getPath(), query, cluster, headers, tryQuietly, false);
  }

  private String get(String host, int port, String scheme, String path, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly)
  {
    // Wraps one host in a set, so status checks have no fallback host.
    return get(ImmutableSet.of(host), port, scheme, path, query, cluster, headers, tryQuietly, false);
  }

  private String get(RequestTarget target, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly, boolean allowEmptyResponse)
  {
    return get(target.getHosts(), target.getPort(), target.getScheme(), target.getPath(), query, cluster, headers, tryQuietly, allowEmptyResponse);
  }

  private String get(Collection<String> hosts, int port, String scheme, String path, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly, boolean allowEmptyResponse)
  {
    return request(hosts, port, scheme, path, HttpMethod.GET, null, query, cluster, headers, tryQuietly, allowEmptyResponse);
  }

  private String post(RequestTarget target, String content, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly)
  {
    return post(target.getHosts(), target.getPort(), target.getScheme(), target.getPath(), content, query, cluster, headers, tryQuietly, false);
  }

  private String post(Collection<String> hosts, int port, String scheme, String path, String content, String query, Cluster cluster, Map<String, String> headers, boolean tryQuietly, boolean allowEmptyResponse)
  {
    return request(hosts, port, scheme, path, HttpMethod.POST, content, query, cluster, headers, tryQuietly, allowEmptyResponse);
  }

  /**
   * Tries each host in iteration order and returns the first body that passes the status and
   * empty-body checks. Every exception, including URI, transport and auth errors, is logged and
   * recorded, and the loop moves on to the next host; only after the last host fails does it
   * throw, carrying the last exception.
   */
  private String request(
      Collection<String> hosts,
      int port,
      String scheme,
      String path,
      HttpMethod method,
      String content,
      String query,
      Cluster cluster,
      Map<String, String> headers,
      boolean tryQuietly,
      boolean allowEmptyResponse
  )
  {
    // Checked before the loop, so an empty host list fails with IllegalArgumentException instead
    // of the "No host returned" error.
    Preconditions.checkArgument(hosts != null && !hosts.isEmpty(), "hosts cannot be empty");
    Exception lastException = null;

    for (String host : hosts) {
      // Declared outside the try so the catch can log it; it stays null when the URI constructor
      // itself throws.
      URI uri = null;
      try {
        // The multi-argument URI constructor percent-encodes characters that are illegal in the
        // path or query, so ids and names inserted with String.format are still sent.
        uri = new URI(scheme, null, host, port, path, query, null);
        // A fresh request is built from the provider for every host attempt, with the timeout read
        // from the application config in seconds.
        Request request = httpClientProvider.get()
                                            .newRequest(uri)
                                            .method(method)
                                            .timeout(
                                                applicationConfig.getDruidApiClientTimeout().toStandardSeconds().getSeconds(),
                                                TimeUnit.SECONDS
                                            );

        // A body is attached only when content is non-null, always as JSON in UTF-8; GETs and the
        // bodiless posts send none.
        if (content != null) {
          request.content(
              new StringContentProvider(
                  MimeTypes.Type.APPLICATION_JSON.asString(),
                  content,
                  StandardCharsets.UTF_8
              )
          );
        }

        // some things want this, some don't.
        request.header(HttpHeader.ACCEPT, MimeTypes.Type.APPLICATION_JSON.asString());

        if (headers != null) {
          // Caller headers, such as the audit pair, are added after the Accept header.
          headers.forEach(request::header);
        }

        // Authentication is looked up again for every host attempt; a null result sends the
        // request without credentials.
        Authentication.Result druidAuth = druidAuthManager.getAuthentication(cluster);

        if (druidAuth != null) {
          druidAuth.apply(request);
        }

        ContentResponse response = request.send();
        // Integer division accepts every 2xx code: 204 / 100 is 2 and passes, while 302 / 100 is 3
        // and fails this host.
        if (response.getStatus() / 100 != 2) {
          throw new ISE("Status code [%d] calling %s %s", response.getStatus(), method, uri);
        }

        String data = response.getContentAsString();
        // Only GET bodies must be non-empty, and only when allowEmptyResponse is false; POST
        // replies may be empty.
        if (!allowEmptyResponse && HttpMethod.GET.equals(method) && (data == null || data.isEmpty())) {
          throw new ISE("Empty GET response from [%s]", uri);
        }

        return data;
      }
      catch (Exception e) {
        // With debug logging the full exception is logged; otherwise one info line is written only
        // when tryQuietly is false, and quiet calls log nothing.
        if (log.isDebugEnabled()) {
          log.debug(e, "Bad response while calling [%s %s]", method, uri);
        } else if (! tryQuietly) {
          log.info("Bad response while calling [%s %s]: %s -> %s", method, uri, e.getClass().getName(), e.getMessage());
        }
        // Only the latest failure is kept, so earlier hosts' errors appear only in the logs.
        lastException = e;
      }
    }

    throw new ISE(lastException, "No host returned a success response");
  }

  /**
   * A cluster's explicit TLS flag wins; a null cluster or a null flag falls back to
   * applicationConfig.isAWS(), so every port and scheme choice in this class follows this result.
   */
  private boolean isUseTls(Cluster cluster)
  {
    if (cluster != null && cluster.isUseTls() != null) {
      return cluster.isUseTls();
    } else {
      return applicationConfig.isAWS();
    }
  }

  /**
   * Derives the health path from the pivot settings, preferring YAML in the cluster's custom
   * properties over the cluster's own pivot config; any parse failure leaves the settings empty,
   * which gives "/health".
   */
  private String getPivotHealthEndpoint(Cluster cluster)
  {
    if (cluster != null) {
      Map<String, Object> pivotConfig = ImmutableMap.of();
      try {
        // The YAML entry under the pivot key is used only when it is not blank; otherwise the
        // config map attached to the cluster is used.
        if (cluster.getCustomDruidProperties() != null &&
            StringUtils.isNotBlank(cluster.getCustomDruidProperties().get(ServiceType.PIVOT.getCustomDruidPropertiesKey()))) {
          pivotConfig = yamlMapper.readValue(
            cluster.getCustomDruidProperties().get(ServiceType.PIVOT.getCustomDruidPropertiesKey()),
            new TypeReference<Map<String, Object>>() {}
          );
        } else if (cluster.getPivot() != null) {
          pivotConfig = cluster.getPivot().getConfig();
        }
      } catch (Exception e) {
        // Parse errors are logged and swallowed so a health check still runs against the default
        // path.
        log.warn(e, "Failed to process pivot config");
      }

      if (StringUtils.isNotBlank((String) pivotConfig.get("serverRoot"))) {
        // Slashes are stripped from both ends, so a serverRoot of "/my/root/" gives
        // "/my/root/health".
        String serverRoot = StringUtils.strip((String) pivotConfig.get("serverRoot"), "/");
        return "/" + serverRoot + "/health";
      }
    }

    return "/health";
  }

  /**
   * Immutable value holding the hosts, port, scheme and path of one call, built by the target
   * helpers and unpacked by the get and post overloads; Lombok generates the builder and getters.
   */
  @Getter
  @Builder
  public static class RequestTarget
  {
    private final Collection<String> hosts;
    private final int port;
    private final String scheme;
    private final String path;
  }
}
