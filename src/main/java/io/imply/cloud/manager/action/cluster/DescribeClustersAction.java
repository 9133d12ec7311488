/*
 * Describes every cluster of an account, including recently deleted ones, and returns them under
 * the "clusters" key. Each cluster is described in its own task on the worker executor.
 * Request-scoped values are read from ThreadLocalContext on the calling thread, because worker
 * threads do not see them, and installed again inside each task. Each task renames its thread for
 * the duration and restores the name and clears the context at the end. The results are gathered
 * with successfulAsList under one 60-second wait, so a failed describe shows up as a null entry
 * rather than failing the whole call.
 */
package io.imply.cloud.manager.action.cluster;

import com.fasterxml.jackson.annotation.JacksonInject;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import io.imply.cloud.manager.DescribeClusterHelper;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.action.account.AccountAuthenticatedAction;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.ClusterWithExtendedInfo;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.cloud.util.ThreadUtils;
import io.imply.cloud.util.ToStringBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang3.BooleanUtils;

public class DescribeClustersAction extends AccountAuthenticatedAction
{
  private static final Logger log = new Logger(DescribeClustersAction.class);

  @JsonProperty
  private final String accountId;
  @JsonProperty
  private final boolean showNotifications;

  @JsonCreator
  public DescribeClustersAction(
      @JacksonInject ManagerToolbox toolbox,
      @JsonProperty("accountId") String accountId,
      @JsonProperty("context") Map<String, String> context,
      @JsonProperty("notifications") Boolean showNotifications,
      @JsonProperty("principal") String principal
  )
  {
    super(toolbox, context, principal, accountId);
    // A null accountId is replaced with the on-prem account id; note that the base class was given
    // the raw value.
    this.accountId = getOnPremAccountIdIfNull(accountId);
    // isNotFalse makes null and true both mean "show", so only an explicit false turns
    // notifications off.
    this.showNotifications = BooleanUtils.isNotFalse(showNotifications);
  }

  @Override
  public Object innerPerform()
  {
    Preconditions.checkArgument(accountId != null, "[accountId] required");

    if (!getToolbox().getAccountDataManager().exists(accountId)) {
      throw new IAE("Failed to describe clusters: account [%s] does not exist", accountId);
    }

    // These values are captured here, on the request thread, because the lambdas below run on pool
    // threads whose ThreadLocalContext is separate.
    final Class<?> noticeOrActionClass = this.getClass();
    final User principal = ThreadLocalContext.getPrincipal();
    final String requestId = ThreadLocalContext.getRequestId();
    final String parentSpanId = ThreadLocalContext.getParentSpanId();
    final String spanId = ThreadLocalContext.getSpanId();
    final String cacheId = ThreadLocalContext.getCacheId();

    List<ListenableFuture<ClusterWithExtendedInfo>> futures = new ArrayList<>();
    for (Cluster cluster : getToolbox().getClusterDataManager().getAllWithAccountId(accountId, DeletedVisibility.SHOW_RECENT)) {
      futures.add(getToolbox().getWorkerExecutor().submit(
          () -> {
            // Each task gets its own copy of the context so magic tags handled for one cluster
            // cannot leak into another task.
            Map<String, String> myContext = new HashMap<>(getContext());
            String originalThreadName = Thread.currentThread().getName();
            // The worker thread name is extended with the principal and request id while the task
            // runs, and restored in the finally block.
            Thread.currentThread().setName(ThreadUtils.getExtendedThreadName(
                originalThreadName,
                principal != null ? principal.getDetailedUserId() : null,
                requestId
            ));

            try {
              handleMagicTags(cluster, myContext);

              ThreadLocalContext.setNoticeOrActionClass(noticeOrActionClass);
              ThreadLocalContext.setPrincipal(principal);
              ThreadLocalContext.setRequestId(requestId);
              ThreadLocalContext.setParentSpanId(parentSpanId);
              ThreadLocalContext.setSpanId(spanId);
              ThreadLocalContext.setCacheId(cacheId);
              ThreadLocalContext.setUserContext(myContext);
              return DescribeClusterHelper.describeCluster(getToolbox(), cluster.getClusterId(), showNotifications);
            }
            catch (Throwable e) {
              log.warn(e, "Exception while calling describe on clusterId [%s]", cluster.getClusterId());
              // Rethrowing fails this task's future; successfulAsList then puts null at this
              // cluster's position.
              throw e;
            }
            finally {
              Thread.currentThread().setName(originalThreadName);
              // Clearing is needed because pool threads are reused; otherwise the next task could
              // see this request's principal and ids.
              ThreadLocalContext.clear();
            }
          }
      ));
    }

    List<ClusterWithExtendedInfo> clusters;
    try {
      // successfulAsList keeps input order and substitutes null for any future that failed or was
      // cancelled.
      ListenableFuture<List<ClusterWithExtendedInfo>> allFutures = Futures.successfulAsList(futures);
      if (allFutures == null) {
        throw new ISE("Futures returned are null");
      }
      // If all tasks are not done within 60 seconds, the resulting TimeoutException is wrapped and
      // thrown below.
      clusters = allFutures.get(60, TimeUnit.SECONDS);
    }
    catch (Throwable e) {
      // Unchecked exceptions pass through as they are; checked ones such as TimeoutException or
      // InterruptedException are wrapped in RuntimeException.
      Throwables.throwIfUnchecked(e);
      throw new RuntimeException(e);
    }
    return ImmutableMap.of(
        "clusters", clusters
    );
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    return false;
  }

  @Override
  public boolean logRequestAsDebugLevel()
  {
    // Requests for this action are logged at debug level.
    return true;
  }

  @Override
  public String toString()
  {
    return new ToStringBuilder(this)
        .append("accountId", accountId)
        .append("context", getContext())
        .toString();
  }
}
