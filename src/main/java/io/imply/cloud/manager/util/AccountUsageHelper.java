package io.imply.cloud.manager.util;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.jackson.DefaultObjectMapper;
import io.imply.cloud.model.BillingEntry;
import io.imply.cloud.model.BillingState;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.InstanceTier;
import io.imply.cloud.model.InstanceType;
import io.imply.cloud.model.usage.UsageReportClusterEntry;
import io.imply.cloud.model.usage.UsageReportEvent;
import io.imply.cloud.model.usage.UsageReportIntervalEntry;
import io.imply.cloud.model.usage.UsageReportNodeEntry;
import io.imply.cloud.persistence.BillingDataManager;
import io.imply.cloud.persistence.ClusterDataManager;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.InstanceTypeHelper;
import io.imply.cloud.util.Pair;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import lombok.AccessLevel;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.experimental.FieldDefaults;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.chrono.ISOChronology;

/**
 * Helper methods for aggregating billing entries into usage reports.
 */
public class AccountUsageHelper
{
  // Backfill billing entries, read from billing-backfill.json at class init time.
  private static final List<BillingBackfillEntry> BACKFILL_ENTRIES;
  static {
    // Any read failure fails class initialization, so no method of this class is usable until the
    // resource parses.
    try (InputStream in = AccountUsageHelper.class.getClassLoader().getResourceAsStream("billing-backfill.json")) {
      BACKFILL_ENTRIES = new DefaultObjectMapper().readValue(in, new TypeReference<List<BillingBackfillEntry>>() {});
    }
    catch (IOException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Interval during which the billing event data written to the DB is inconsistent.
   * Entries in this interval are excluded from validation.
   */
  private static final Interval SKIP_VALIDATION_INTERVAL = new Interval("2019-09-01/2020-01-15", ISOChronology.getInstanceUTC());

  private final BillingDataManager billingDataManager;
  private final ClusterDataManager clusterDataManager;
  private final InstanceTypeHelper instanceTypeHelper;

  @Inject
  public AccountUsageHelper(final BillingDataManager billingDataManager,
                            final ClusterDataManager clusterDataManager,
                            final InstanceTypeHelper instanceTypeHelper)
  {
    this.billingDataManager = billingDataManager;
    this.clusterDataManager = clusterDataManager;
    this.instanceTypeHelper = instanceTypeHelper;
  }

  /**
   * Quick and dirty billing data validation. This is just a sanity check and does not need to be fast.
   * @param entries a list of billing event entries
   * @return the same list of billing event entries as called in
   */
  private static List<BillingEntry> validateBillingEntries(List<BillingEntry> entries)
  {
    // Entries must be sorted ascending by timestamp or an ISE is thrown. Failed state checks throw
    // IllegalStateException. Entries inside the skip interval are neither checked nor used as the
    // previous timestamp.
    if (entries == null) { return null; }
    BillingEntry entry;
    DateTime prevTimestamp = null;
    for (int i = 0; i < entries.size(); i++) {
      entry = entries.get(i);
      // Compares against the last entry outside the skip interval, so ordering inside that
      // interval is never checked.
      if (prevTimestamp != null && prevTimestamp.isAfter(entry.getTimestamp())) {
        throw new ISE(
            "Billing entry list is not sorted in ascending order; cannot generating billing report.");
      }
      if (
          // If the interval that we are skipping validation is between any valid billing event pair... skip
          (prevTimestamp != null && SKIP_VALIDATION_INTERVAL.contains(prevTimestamp)) ||
          SKIP_VALIDATION_INTERVAL.contains(entry.getTimestamp())) {
        // continue without setting the prevTimestamp to something in the skip interval
        continue;
      }
      prevTimestamp = entry.getTimestamp();
      if (BillingState.CLUSTER_STARTED.equals(entry.getState())) {
        // The neighbour checks use the raw neighbouring entry, even when that entry lies in the
        // skip interval.
        Preconditions.checkState(i > 0, "[CLUSTER_STARTED] can not be the first billing entry");
        Preconditions.checkState(
            BillingState.CLUSTER_START_REQUESTED.equals(entries.get(i - 1).getState()),
            "[CLUSTER_STARTED] must be preceded by [CLUSTER_START_REQUESTED]: %s",
            entry
        );
      }
      if (BillingState.CLUSTER_UPDATED.equals(entry.getState())) {
        Preconditions.checkState(i > 0, "[CLUSTER_UPDATED] can not be the first billing entry");
        Preconditions.checkState(
            BillingState.CLUSTER_UPDATE_REQUESTED.equals(entries.get(i-1).getState()),
            "[CLUSTER_UPDATED] must be preceded by [CLUSTER_UPDATE_REQUESTED]: %s",
            entry
        );
      }
      // The last entry is exempt because no following entry exists yet.
      if (BillingState.CLUSTER_STOP_REQUESTED.equals(entry.getState()) && i < entries.size() - 1) {
        Preconditions.checkState(
            ImmutableList.of(
                BillingState.CLUSTER_STOP_REQUESTED,
                BillingState.CLUSTER_STOPPED,
                BillingState.OPERATION_ROLLED_BACK,
                BillingState.OPERATION_FAILED
            ).contains(
                entries.get(i + 1).getState()
            ),
            "[CLUSTER_STOP_REQUESTED] must be followed by [CLUSTER_STOPPED, OPERATION_ROLLED_BACK, OPERATION_FAILED]: %s",
            entry
        );
      }
      if (BillingState.CLUSTER_UPDATE_REQUESTED.equals(entry.getState()) && i < entries.size() - 1) {
        Preconditions.checkState(
            ImmutableList.of(
                BillingState.CLUSTER_STOP_REQUESTED,
                BillingState.CLUSTER_UPDATE_REQUESTED,
                BillingState.CLUSTER_UPDATED,
                BillingState.OPERATION_ROLLED_BACK,
                BillingState.OPERATION_FAILED
            ).contains(
                entries.get(i + 1).getState()
            ),
            "[CLUSTER_UPDATE_REQUESTED] must be followed by [CLUSTER_STOP_REQUESTED, CLUSTER_UPDATED, OPERATION_ROLLED_BACK, OPERATION_FAILED]: %s",
            entry
        );
      }
    }
    return entries;
  }

  /**
   * Turns a chronologically ordered list of billing event entries into a Map keyed by clusterId with values
   * as the billing event list with the respective clusterId. The original list may have a variety of clusterIds and
   * therefore will resort to a Map type for O(1) lookups.
   * @param entries a list of billing event entries, sorted in ascending order by timestamp
   * @return a Map keyed by clusterId and values being a list of billing entries
   */
  private static Map<String, List<BillingEntry>> splitEntriesByCluster(List<BillingEntry> entries)
  {
    // Keeps each cluster's entries in input order, so sorted input gives sorted per-cluster lists.
    Map<String, List<BillingEntry>> entriesMap = new HashMap<>();
    BillingEntry entry;
    String clusterId;

    for (int i = 0; i < entries.size(); i++) {
      entry = entries.get(i);
      clusterId = entry.getCluster().getClusterId();
      if (!entriesMap.containsKey(clusterId)) {
        entriesMap.put(clusterId, new ArrayList<>());
      }
      entriesMap.get(clusterId).add(entry);
    }
    return entriesMap;
  }

  /**
   * Given a list of billingEntry, filter only the entries that occur in the requested report interval. If a cluster was
   * started before the interval, the event should be kept for usage reports later calculations and if a cluster was
   * stopped after the interval only then that is should be tossed. Doing this allows us to calculate usage intervals
   * easier.
   * @param entries a list of billing events, sorted in ascending order ts
   * @param interval the usage report time interval
   * @return a subset of the original list of billing events where the events can be filtered on usage report interval
   */
  private static List<BillingEntry> filterEntriesInInterval(List<BillingEntry> entries, Interval interval) {
    List<BillingEntry> retVal = new ArrayList<>();
    BillingEntry entry;

    // Keeps every event after the start up to and including the end. It also keeps the last event
    // before the start, so usage at the start is known, and the final event even if it is before
    // the start. Example with interval 10 to 20: events 1, 5, 12 keep 5 and 12; events 1, 5 keep
    // 5. An event exactly at the start is kept only through the second or third rule.
    for (int i = 0; i < entries.size(); i++) {
      entry = entries.get(i);
      if (entry.getTimestamp().isAfter(interval.getEnd())) {
        // we hit the first event after the end of the activity report, we are done
        break;
      }
      if (
          // event occurred after the interval start
          entry.getTimestamp().isAfter(interval.getStart()) ||
              // event is the last event prior to the interval starting
              (i < entries.size() - 1 && entries.get(i + 1).getTimestamp().isAfter(interval.getStart())) ||
              // this is the last event in the list
              i == entries.size() - 1
      ) {
        retVal.add(entry);
      }
    }
    return retVal;
  }

  /**
   * Ignore any events that shouldn't change usage.
   * @param entries a list of billing events that are all for the same cluster.
   * @return a subset of the original list of billing events filtered for relevant CLUSTER_STARTED,
   * CLUSTER_STOP_REQUESTED, and CLUSTER_UPDATED events.
   */
  private static List<BillingEntry> filterUsageChangeEntries(List<BillingEntry> entries)
  {
    // Preserves input order. Stops count as CLUSTER_STOP_REQUESTED, not CLUSTER_STOPPED.
    return entries.stream().filter(x -> ImmutableList.of(
        BillingState.CLUSTER_STARTED, BillingState.CLUSTER_STOP_REQUESTED, BillingState.CLUSTER_UPDATED
    ).contains(x.getState())).collect(Collectors.toList());
  }

  /**
   * Used to convert the Billing Entry event in billingEntries into Intervals starting and ending in the overall
   * reportInterval as specified by the start and end of reportInterval. The billingEntries must only implement
   * CLUSTER_STARTED, CLUSTER_UPDATED, and CLUSTER_STOP_REQUESTED events and must only be for one cluster.
   * @param billingEntries a list of billing events for a specific cluster sorted in chronological order
   * @param reportInterval the overall report interval, begin and end times
   * @return a list of Interval, BillingEntry where the interval is the usaged duration of a given Interval, the
   * BillingEntry is the event prior to the interval start, or null if no events occurred previously in the reportInterval
   */
  private static List<Pair<Interval, BillingEntry>> getBillingIntervals(List<BillingEntry> billingEntries, Interval reportInterval)
  {
    // Each entry covers the time until the next entry, or until the report end for the last one.
    // Example with report 10 to 20 and entries STARTED at 5 and STOP_REQUESTED at 12: [10,12)
    // pairs with STARTED and [12,20) with STOP_REQUESTED. If the first entry is at 12, [10,12)
    // pairs with null. Empty input gives an empty list. Needs sorted input with nothing after the
    // report end, or the Interval constructor throws on an end before its start.
    List<Pair<Interval, BillingEntry>> billingIntervals = new ArrayList<>();
    BillingEntry entry;
    DateTime intervalStart;
    for (int i = 0; i < billingEntries.size(); i++) {
      entry =  billingEntries.get(i);

      if (i == 0 && entry.getTimestamp().isAfter(reportInterval.getStart())) {
        // there was no event prior to the interval start that specifies usage at the start of the interval. add an
        // interval so that this disparity is resolved
        billingIntervals.add(Pair.of(new Interval(reportInterval.getStart(), entry.getTimestamp()), null));
      }

      // Clamps the entry preceding the report to the report start.
      intervalStart = reportInterval.getStart().isAfter(entry.getTimestamp()) ? reportInterval.getStart() : entry.getTimestamp();
      billingIntervals.add(Pair.of(new Interval(
          intervalStart,
          i < billingEntries.size() - 1 ? billingEntries.get(i + 1).getTimestamp() : reportInterval.getEnd()
        ),
        entry
      ));
    }
    return billingIntervals;
  }

  /**
   * Creates a map of nodeType (Master/Query/Data) as the key and with value as a {@link UsageReportNodeEntry}
   * containing node usage for the respective nodeType
   * @param cluster a {@link Cluster} instance from a BillingEntry
   * @return a Map of ImplyNodeType as key values and {@link UsageReportNodeEntry} as the values
   */
  public Map<ImplyNodeType, UsageReportNodeEntry> generateUsageReportNodeMap(Cluster cluster)
  {
    // Throws ISE if any instance type has no MICU value.
    Map<ImplyNodeType, UsageReportNodeEntry> clusterNodes = new HashMap<>();
    clusterNodes.put(
        ImplyNodeType.MASTER,
        new UsageReportNodeEntry(
            cluster.getMasterInstanceType(),
            cluster.getMasterInstanceCount(),
            getMICUForInstanceType(cluster, ImplyNodeType.MASTER, cluster.getMasterInstanceType())
        )
    );
    clusterNodes.put(
        ImplyNodeType.QUERY,
        new UsageReportNodeEntry(
            cluster.getQueryInstanceType(),
            cluster.getQueryInstanceCount(),
            getMICUForInstanceType(cluster, ImplyNodeType.QUERY, cluster.getQueryInstanceType())
        )
    );

    // Each data tier gets its own key, but its MICU is looked up with the generic DATA node type.
    for (Map.Entry<Integer, InstanceTier> entry : cluster.getDataInstanceTiers().entrySet()) {
      clusterNodes.put(
          ImplyNodeType.dataFromTierInteger(entry.getKey()),
          new UsageReportNodeEntry(
              entry.getValue().getInstanceType(),
              entry.getValue().getInstanceCount(),
              getMICUForInstanceType(cluster, ImplyNodeType.DATA, entry.getValue().getInstanceType())
          )
      );
    }

    return clusterNodes;
  }

  private long getMICUForInstanceType(Cluster cluster, ImplyNodeType nodeType, String instanceType)
  {
    InstanceType lookupVal = instanceTypeHelper.lookupInstanceType(cluster, nodeType, instanceType);
    // A missing MICU fails the whole report instead of billing zero for that node.
    if (lookupVal.getMICU() == null) {
      throw new ISE("No MICU value found for instance type [%s]", instanceType);
    }
    return lookupVal.getMICU();
  }

  /**
   * Pull all events from the DB for an account's clusterId's and then:
   *  Break the billing events into a Map keyed by clusterId and values being a list of billing events
   *  for that respective clusterId.
   *  Add in backfilled billing events for each cluster, read from billing-backfill.json at class init time.
   *  Validate that the billing events are in an appropriate order for how we generate usage reports.
   * @param accountId the account's UID to get usage report for
   * @return a Map keyed by clusterId with values being a List of billing events for the respective clusterId
   */
  public Map<String, List<BillingEntry>> getValidatedEntriesByCluster(String accountId)
  {
    // Backfilled entries are looked up only for clusters that already have entries from the
    // billing data manager.
    Map<String, List<BillingEntry>> entriesByCluster = splitEntriesByCluster(
        billingDataManager.getAllWithAccountId(accountId));
    Map<String, List<BillingEntry>> toReturn = new HashMap<>();
    for (Map.Entry<String, List<BillingEntry>> clusterEntries : entriesByCluster.entrySet()) {
      final String clusterId = clusterEntries.getKey();
      if (clusterEntries.getValue() == null) {
        continue;
      }

      List<BillingEntry> enrichedClusterEntries = new ArrayList<>(clusterEntries.getValue());

      // get any hardcoded/backfilled data for this cluster and resort the entries
      enrichedClusterEntries.addAll(getBackfilledEntriesForCluster(clusterId));
      // Deduping loses chronological order, so the sort must come after it.
      enrichedClusterEntries = dedupeBackfills(enrichedClusterEntries);

      // Validation requires ascending timestamps, so this sort must precede it.
      enrichedClusterEntries.sort(Comparator.comparing(BillingEntry::getTimestamp));
      toReturn.put(clusterId, validateBillingEntries(enrichedClusterEntries));
    }
    return toReturn;
  }

  /**
   * Transform raw billing events into a usage report. This turns a list of chronologically ordered
   * billing events from the DB and turns them into usage reports aggregated by interval and event.
   * @param accountId an account's account id
   * @param interval the time interval that we want to generate a billing usage report for
   * @param clusterFilter only get billing reports that occur within a specific cluster
   * @return a list of usage report entries that contain detailed usage for a given account
   * @throws IllegalStateException IllegalStateExceptions may be thrown when requests are malformed or if the
   *  billing event data is malformed in some way
   */
  public List<UsageReportClusterEntry> getIntervalClusterUsage(String accountId, Interval interval, List<String> clusterFilter)
  {
    return getIntervalClusterUsage(accountId, interval, clusterFilter, null);
  }
  
  public List<UsageReportClusterEntry> getIntervalClusterUsage(
      final String accountId,
      final Interval interval,
      final List<String> clusterFilter,
      final Map<String, List<BillingEntry>> validatedEntriesByCluster
  )
  {
    if (interval == null) {
      return null;
    }
    // Both ends must be in the past, otherwise an IllegalArgumentException is thrown.
    Preconditions.checkArgument(interval.getStart().isBeforeNow() && interval.getEnd().isBeforeNow(),
        "[interval] start and end must be before now (%s)", DateTime.now()
    );

    List<UsageReportClusterEntry> intervalClusterUsage = new ArrayList<>();

    final Map<String, List<BillingEntry>> entriesByCluster;
    // Passing precomputed entries skips reloading and revalidating them for each call.
    if (validatedEntriesByCluster != null) {
      entriesByCluster = validatedEntriesByCluster;
    } else {
      entriesByCluster = getValidatedEntriesByCluster(accountId);
    }

    for (Map.Entry<String, List<BillingEntry>> clusterEntries : entriesByCluster.entrySet()) {
      final String clusterId = clusterEntries.getKey();

      // cluster name is taken from the first billing entry of the cluster
      final String clusterName =
          clusterEntries.getValue() == null || clusterEntries.getValue().isEmpty() ? null :
          clusterEntries.getValue().get(0).getCluster().getName();

      if ((clusterFilter != null && !clusterFilter.contains(clusterId)) || clusterEntries.getValue() == null) {
        // either filter this cluster or exclude this associated clusterEntries set due to null entries origin
        continue;
      }
      // Usage-change filtering runs first, so the event kept from before the start is the last
      // event that changed usage.
      List<BillingEntry> billingEntries = filterEntriesInInterval(
          filterUsageChangeEntries(clusterEntries.getValue()), interval);
      List<UsageReportIntervalEntry> intervalEntries = new ArrayList<>();
      List<Pair<Interval, BillingEntry>> billingIntervals = getBillingIntervals(billingEntries, interval);
      // only intervals that follow a CLUSTER_STARTED or CLUSTER_UPDATED event count as usage
      for (Pair<Interval, BillingEntry> billingInterval : billingIntervals) {
        // Intervals paired with null or CLUSTER_STOP_REQUESTED add no usage.
        if (billingInterval.rhs != null && ImmutableList.of(
            BillingState.CLUSTER_STARTED,
            BillingState.CLUSTER_UPDATED
        ).contains(billingInterval.rhs.getState())) {
          try {
            intervalEntries.add(new UsageReportIntervalEntry(
                    billingInterval.lhs,
                    generateUsageReportNodeMap(billingInterval.rhs.getCluster())
                )
            );
          }
          catch (IllegalStateException e) {
            // Rethrows with the offending billing entry so a failed MICU lookup can be traced.
            throw new ISE(e, "Failed to add interval entry for: %s", billingInterval.rhs);
          }
        }
      }

      // Clusters with no usage in the interval are left out entirely. The reported events include
      // all states, not only usage changes.
      if (!intervalEntries.isEmpty()) {
        intervalClusterUsage.add(new UsageReportClusterEntry(
            clusterId,
            clusterName,
            intervalEntries,
            filterEntriesInInterval(clusterEntries.getValue(), interval)
                .stream()
                .map(UsageReportEvent::fromBillingEntry)
                .collect(Collectors.toList())
            )
        );
      }
    }
    return intervalClusterUsage;
  }

  /**
   * Within each request id, keeps only the earliest entry for each state. This drops a backfilled
   * entry that repeats a stored one. A null request id makes groupingBy throw
   * NullPointerException. Output is grouped by request id, not by time.
   */
  private List<BillingEntry> dedupeBackfills(List<BillingEntry> values)
  {
    return values.stream()
                 .collect(
                     Collectors.groupingBy(
                         BillingEntry::getRequestId
                     )
                 )
                 .entrySet()
                 .stream()
                 .flatMap(
                     x -> {
                       // A fresh set for each request id. The sequential sorted stream ensures the
                       // earliest entry per state is the one kept.
                       Set<BillingState> seen = ConcurrentHashMap.newKeySet();
                       return x.getValue()
                               .stream()
                               .sorted(Comparator.comparing(BillingEntry::getTimestamp))
                               .sequential()
                               .filter(e -> seen.add(e.getState()));
                     }
                 )
                 .collect(Collectors.toList()
                 );
  }

  private List<BillingEntry> getBackfilledEntriesForCluster(String clusterId)
  {
    // to simplify the code path, we convert the hardcoded events to regular billing events
    return BACKFILL_ENTRIES.stream()
                           .filter(entry -> entry.getClusterId().equals(clusterId))
                           .map(this::convertToBillingEntry)
                           .collect(Collectors.toList());
  }

  private BillingEntry convertToBillingEntry(BillingBackfillEntry backfillEntry)
  {
    // take the most recent cluster version last modified before the backfilled timestamp

    final Cluster cluster = clusterDataManager
        .getAllVersions(backfillEntry.getClusterId(), DeletedVisibility.SHOW_ALL)
        .stream()
        .filter(entry -> entry.getLastModified() != null && entry.getLastModified().isBefore(backfillEntry.getTimestamp()))
        .sorted((first, second) -> second.getVersion().compareTo(first.getVersion()))
        .findFirst()
        .get();

    // Converting stop events lets filterUsageChangeEntries treat a backfilled stop as the end of
    // usage.
    return BillingEntry.of(
        backfillEntry.getUser(),
        cluster.getAccountId(),
        backfillEntry.getRequestId(),
        // a backfilled CLUSTER_STOPPED is recorded as CLUSTER_STOP_REQUESTED
        backfillEntry.getState() == BillingState.CLUSTER_STOPPED
        ? BillingState.CLUSTER_STOP_REQUESTED
        : backfillEntry.getState(),
        cluster,
        backfillEntry.getTimestamp()
    );
  }

  /**
   * force = true lets the private no-arg constructor compile with final fields, and Jackson fills
   * them from JSON. The JSON key for the state is "event".
   */
  @Getter
  @NoArgsConstructor(access = AccessLevel.PRIVATE, force = true)
  @FieldDefaults(makeFinal = true, level = AccessLevel.PRIVATE)
  private static class BillingBackfillEntry
  {
    @JsonProperty
    DateTime timestamp;

    @JsonProperty
    String user;

    @JsonProperty
    String requestId;

    @JsonProperty
    String clusterId;

    @JsonProperty("event")
    BillingState state;
  }
}
