/*
 * For each account, deleted ones included, that has stored billing entries, it fetches the
 * account's validated entries by cluster once. Then, for each finished UTC day in the range, it
 * asks AccountUsageHelper for per-cluster usage over that day and turns each cluster's usage into
 * one CSV row. getReportEntry derives the row's totals from the usage intervals, with vCPU counts
 * from InstanceTypeHelper, and writeLine escapes and joins the values. All output goes through one
 * UTF-8 writer that is flushed, not closed, so the caller keeps owning the stream.
 */
package io.imply.cloud.manager;

import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.inject.Inject;

import io.imply.cloud.manager.util.AccountUsageHelper;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.BillingEntry;
import io.imply.cloud.model.BillingReportEntry;
import io.imply.cloud.model.ImplyNodeType;
import io.imply.cloud.model.Region;
import io.imply.cloud.model.usage.UsageReportClusterEntry;
import io.imply.cloud.model.usage.UsageReportIntervalEntry;
import io.imply.cloud.model.usage.UsageReportNodeEntry;
import io.imply.cloud.persistence.AccountDataManager;
import io.imply.cloud.persistence.BillingDataManager;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.InstanceTypeHelper;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.text.StringEscapeUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Interval;

/**
 * Writes the report of GET /manager/v1/billing-report: a CSV, with the columns of
 * {@link BillingReportEntry}, holding one row per cluster and UTC day with usage, worked out from
 * the stored billing entries. Where no billing entries are stored (on-prem) it holds only the
 * header line.
 */
public class BillingReportManager
{
  /**
   * The header row; toColumns must list the entry's values in this same order, or cells fall under
   * the wrong names.
   */
  private static final List<String> COLUMNS = ImmutableList.of(
      "cloudVendor",
      "region",
      "clusterId",
      "clusterName",
      "accountId",
      "accountName",
      "clarityUser",
      "date",
      "totalCU",
      "totalProcessorHours",
      "maxVCPU",
      "maxClusterSize"
  );

  private final AccountDataManager accountDataManager;
  private final BillingDataManager billingDataManager;
  private final AccountUsageHelper accountUsageHelper;
  private final InstanceTypeHelper instanceTypeHelper;

  @Inject
  public BillingReportManager(
      AccountDataManager accountDataManager,
      BillingDataManager billingDataManager,
      AccountUsageHelper accountUsageHelper,
      InstanceTypeHelper instanceTypeHelper
  )
  {
    this.accountDataManager = accountDataManager;
    this.billingDataManager = billingDataManager;
    this.accountUsageHelper = accountUsageHelper;
    this.instanceTypeHelper = instanceTypeHelper;
  }

  /**
   * Reports the whole UTC days that lie in [start, end) and are over. Both are ISO-8601 dates or
   * times, read as UTC; an unparsable one is an IllegalArgumentException.
   */
  public void generateReport(OutputStream outputStream, String start, String end) throws IOException
  {
    Preconditions.checkArgument(start != null && end != null, "[start] and [end] required");
    // The start is cut back to midnight UTC, so a start of 15:00 on day D still reports day D in
    // full.
    final DateTime firstDay = new DateTime(start, DateTimeZone.UTC).withTimeAtStartOfDay();
    final DateTime reportEnd = new DateTime(end, DateTimeZone.UTC);
    // Today has not ended yet, so today's midnight bounds the report whatever end says.
    final DateTime today = DateTime.now(DateTimeZone.UTC).withTimeAtStartOfDay();

    final Writer writer = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
    writeLine(writer, COLUMNS);

    for (Account account : accountDataManager.getAll(DeletedVisibility.SHOW_ALL)) {
      // The no-op billing store answers null.
      final List<BillingEntry> billingEntries = billingDataManager.getAllWithAccountId(account.getAccountId());
      if (billingEntries == null || billingEntries.isEmpty()) {
        continue;
      }

      // Fetched once per account and handed to every day's usage call rather than reread per day.
      final Map<String, List<BillingEntry>> entriesByCluster =
          accountUsageHelper.getValidatedEntriesByCluster(account.getAccountId());
      // A day is reported only if its end is no later than reportEnd and no later than today's
      // midnight. With start at midnight of day D and end at midnight of D+3, days D, D+1 and D+2
      // are reported, and an end at noon of D+3 gives the same days. An end earlier than midnight
      // of D+1 gives no rows.
      for (DateTime day = firstDay;
           !day.plusDays(1).isAfter(reportEnd) && !day.plusDays(1).isAfter(today);
           day = day.plusDays(1)) {
        final List<UsageReportClusterEntry> usages = accountUsageHelper.getIntervalClusterUsage(
            account.getAccountId(),
            new Interval(day, day.plusDays(1)),
            null,
            entriesByCluster
        );
        // One row per cluster returned for this day; a day with an empty list writes nothing.
        for (UsageReportClusterEntry usage : usages) {
          writeLine(writer, toColumns(getReportEntry(account, day, usage)));
        }
      }
    }
    writer.flush();
  }

  /**
   * totalCU is in compute-unit hours (the cluster's milli-unit hours over 1000, rounded). The
   * processor figures count each node's vCPUs; the maxima are over the day's usage intervals.
   */
  private BillingReportEntry getReportEntry(Account account, DateTime day, UsageReportClusterEntry usage)
  {
    double totalProcessorHours = 0;
    long maxVCPU = 0;
    long maxClusterSize = 0;
    for (UsageReportIntervalEntry interval : usage.getIntervals()) {
      long vCpus = 0;
      long nodes = 0;
      for (Map.Entry<ImplyNodeType, UsageReportNodeEntry> node : interval.getNodes().entrySet()) {
        nodes += node.getValue().getCount();
        vCpus += (long) node.getValue().getCount() * getVCpu(node.getKey(), node.getValue().getType());
      }
      // Example: a 3600-second interval with 3 nodes of 4 vCPUs and 1 node of 8 gives vCpus = 20,
      // which adds 20.0 processor hours and raises maxVCPU to at least 20 and maxClusterSize to at
      // least 4.
      totalProcessorHours += vCpus * interval.getIntervalSeconds() / 3600.0;
      maxVCPU = Math.max(maxVCPU, vCpus);
      maxClusterSize = Math.max(maxClusterSize, nodes);
    }

    // An account without a region, or a region without a cloud, leaves those cells empty rather
    // than failing.
    final Region region = account.getRegion();
    // The date is the UTC day as yyyy-MM-dd. totalCU rounds half up, so 2500 milli-unit hours
    // become 3 and 2400 become 2.
    return BillingReportEntry.builder()
                             .cloudVendor(region != null && region.getCloud() != null ? region.getCloud().getName() : null)
                             .region(region != null ? region.getName() : null)
                             .clusterId(usage.getClusterId())
                             .clusterName(usage.getClusterName())
                             .accountId(account.getAccountId())
                             .accountName(account.getName())
                             .clarityUser(account.getClarityUser())
                             .date(day.toString("yyyy-MM-dd"))
                             .totalCU(Math.round(usage.getClusterMICU() / 1000.0))
                             .totalProcessorHours(totalProcessorHours)
                             .maxVCPU(maxVCPU)
                             .maxClusterSize(maxClusterSize)
                             .build();
  }

  /**
   * Data tiers are looked up as data nodes, as the usage helper does for their unit rates.
   */
  private int getVCpu(ImplyNodeType nodeType, String instanceType)
  {
    // An instance type with no vCPU count gives 0, so its nodes still count toward maxClusterSize
    // but add nothing to the processor figures.
    final Integer vCpu = instanceTypeHelper.lookupSupportedInstanceType(
        nodeType.isDataType() ? ImplyNodeType.DATA : nodeType,
        instanceType
    ).getvCpu();
    return vCpu == null ? 0 : vCpu;
  }

  /**
   * In the order of COLUMNS; absent values stay null.
   */
  private static List<Object> toColumns(BillingReportEntry entry)
  {
    return Arrays.asList(
        entry.getCloudVendor(),
        entry.getRegion(),
        entry.getClusterId(),
        entry.getClusterName(),
        entry.getAccountId(),
        entry.getAccountName(),
        entry.getClarityUser(),
        entry.getDate(),
        entry.getTotalCU(),
        entry.getTotalProcessorHours(),
        entry.getMaxVCPU(),
        entry.getMaxClusterSize()
    );
  }

  private static void writeLine(Writer writer, List<?> values) throws IOException
  {
    // A null becomes an empty cell. Other values go through escapeCsv, which quotes a value
    // holding a comma, quote or line break and doubles its quotes, so a cluster name like a,b
    // stays one cell.
    writer.write(
        Joiner.on(',').join(
            values.stream()
                  .map(value -> value == null ? "" : StringEscapeUtils.escapeCsv(value.toString()))
                  .collect(Collectors.toList())
        )
    );
    // Every row, header included, ends with a bare LF.
    writer.write('\n');
  }
}
