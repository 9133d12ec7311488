/*
 * Builds a usage report for one account: a current-hour snapshot for each running cluster the
 * account owns, plus a breakdown over a requested interval. The constructor stores the account id
 * after getOnPremAccountIdIfNull. innerPerform loads the account, applies magic tags from the
 * request context, then combines getCurrentClusterUsage with the interval result from the account
 * usage helper. The optional cluster filter is applied in getCurrentClusterUsage and is also
 * passed to the interval helper.
 */
package io.imply.cloud.manager.action.account;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.usage.UsageReport;
import io.imply.cloud.model.usage.UsageReportClusterEntry;
import io.imply.cloud.model.usage.UsageReportIntervalEntry;
import io.imply.cloud.model.usage.UsageReportIntervalReport;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Interval;
import org.joda.time.Period;

public class DescribeAccountUsageAction extends AccountAuthenticatedAction
{
  private static final Logger log = new Logger(DescribeAccountUsageAction.class);

  private final String accountId;
  private final Interval interval;
  /**
   * Cluster ids to include; null includes every cluster, while an empty list makes the
   * current-usage part empty because contains is false for every id.
   */
  private final List<String> clusterFilter;

  @JsonCreator
  public DescribeAccountUsageAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("interval") Interval interval,
      @JsonProperty("clusterFilter") List<String> clusterFilter,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    // super receives the raw request id, while this field holds the value after
    // getOnPremAccountIdIfNull, so the two can differ when the request id is null.
    this.accountId = getOnPremAccountIdIfNull(accountId);
    this.interval = interval;
    this.clusterFilter = clusterFilter;
  }

  @Override
  public Object innerPerform()
  {
    // Fails with IllegalArgumentException if the resolved id is still null, before any lookup.
    Preconditions.checkArgument(accountId != null, "[accountId] required");

    final Account account = getToolbox().getAccountDataManager().get(accountId);
    handleMagicTags(account, getContext());

    // The interval section is null when no interval was requested, so the report then carries only
    // the current-hour snapshot.
    return new UsageReport(
        accountId,
        DateTime.now(),
        getCurrentClusterUsage(accountId),
        interval == null ?
        null :
        new UsageReportIntervalReport(
            interval,
            getToolbox().getAccountUsageHelper().getIntervalClusterUsage(accountId, interval, clusterFilter)
        )
    );
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  protected List<Platform> getSupportedPlatforms()
  {
    return ImmutableList.of(Platform.AWS);
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("interval", interval)
        .append("clusterFilter", clusterFilter)
        .toString();
  }

  private List<UsageReportClusterEntry> getCurrentClusterUsage(String accountId)
  {
    final List<Cluster> clusters = getToolbox().getClusterDataManager().getAllWithAccountId(accountId);
    // A null cluster list gives an empty report section rather than an error.
    if (clusters == null) {
      return ImmutableList.of();
    }

    final List<UsageReportClusterEntry> currentClusterUsage = new ArrayList<>();
    for (Cluster cluster : clusters) {
      // Example: with filter ["c1"], clusters c1 and c2 yield an entry only for c1.
      if (clusterFilter != null && !clusterFilter.contains(cluster.getClusterId())) {
        continue;
      }
      final Info clusterInfo = getToolbox().getEntityStateDataManager().get(cluster);

      // Cluster must be in running state
      if (clusterInfo == null || clusterInfo.getState() == null) {
        // A cluster with no state is logged and skipped, so one missing state does not fail the
        // whole report.
        log.error("Unable to get entity state for cluster [%s]; not including in usage report", cluster.getClusterId());
        continue;

      } else if (!clusterInfo.getState().isRunning()) {
        // Clusters in any non-running state are skipped silently.
        continue;
      }

      // Example: at 14:37 this rounds down to 14:00, giving the interval 14:00 to 15:00. The time
      // is read once per cluster, so clusters handled across an hour boundary can get different
      // hours.
      DateTime nowHour = DateTime.now().hourOfDay().roundFloorCopy();
      final UsageReportIntervalEntry intervalEntry = new UsageReportIntervalEntry(
          new Interval(
              nowHour,
              Period.hours(1)
          ),
          getToolbox().getAccountUsageHelper().generateUsageReportNodeMap(cluster)
      );

      // The last argument is null, so current entries carry only the single current-hour interval.
      currentClusterUsage.add(new UsageReportClusterEntry(
          cluster.getClusterId(),
          cluster.getName(),
          ImmutableList.of(intervalEntry), // Only provide usage for current hour
          null
      ));
    }
    return currentClusterUsage;
  }
}
