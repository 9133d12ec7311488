package io.imply.cloud.manager.notice;

import com.codahale.metrics.MetricRegistry;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import io.imply.cloud.Constants;
import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.manager.StateActionTable;
import io.imply.cloud.manager.notice.operations.OperationsNotice;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.ImpersonatedUser;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Notification.Level;
import io.imply.cloud.model.Notification.Source;
import io.imply.cloud.model.Notifications;
import io.imply.cloud.model.Stage;
import io.imply.cloud.model.State;
import io.imply.cloud.model.Status;
import io.imply.cloud.model.User;
import io.imply.cloud.persistence.DeletedVisibility;
import io.imply.cloud.persistence.EntityStateDataManager;
import io.imply.cloud.telemetry.CloudEvent;
import io.imply.cloud.util.ISE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.StringUtils;
import io.imply.cloud.util.ThreadLocalContext;
import io.imply.telemetry.Event;
import io.imply.telemetry.MetricEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * A Notice is a queued call to handle work for a particular entity. This base class has minimal
 * functionality, more specialized subclasses should generally be used for particular situations.
 */
public abstract class Notice
{
  private static final Logger log = new Logger(Notice.class);
  private final EntityType expectedEntityType;
  /**
   * handle replaces this with the stored copy in refreshInfo before any checks run.
   */
  protected Info info;
  protected Map<String, Object> customData;
  protected CompletableFuture<Void> future;
  protected final ManagerToolbox toolbox;
  protected final EntityStateDataManager entityStateDataManager;

  /**
   * Should be set to `true` only when the desired end state of this Notice is compatible with the start state
   * of the next Notice the caller plans to call
   */
  private boolean queueNextNotice = false;

  /**
   * Partial constructor for building a Notice. The info is set later with {@link #withInfo(Info)}.
   * @param expectedEntityType the entityType that the info passed to withInfo is expected to have
   */
  public Notice(ManagerToolbox toolbox,
                EntityType expectedEntityType
  )
  {
    // info stays null until withInfo is called.
    this.toolbox = toolbox;
    this.expectedEntityType = expectedEntityType;
    this.entityStateDataManager = toolbox.getEntityStateDataManager();
  }

  /**
   * Minimal constructor for building a Notice, taking the expected entity type from the info
   */
  protected Notice(ManagerToolbox toolbox, Info info)
  {
    this.toolbox = toolbox;
    this.info = info;
    // info must be non-null here. Its own type becomes the expected type, so later withInfo calls
    // must use that same type.
    this.expectedEntityType = info.getEntityType();
    this.entityStateDataManager = toolbox.getEntityStateDataManager();
  }


  /**
   * Set the information about the entity for which this Notice will handle work
   * @param info
   * @return this
   */
  public Notice withInfo(Info info)
  {
    // the entity type is only checked when both an expected type and an info are present
    if (expectedEntityType != null && info != null) {
      Preconditions.checkArgument(
          expectedEntityType.equals(info.getEntityType()),
          "Cannot be called with entityType [%s]",
          info.getEntityType()
      );
    }
    // Passing null is accepted and clears the info. validate then rejects handle for notices that
    // are not operations notices.
    this.info = info;
    return this;
  }

  /**
   * Set custom data that was part of the Notice. You must know the key and type for retrieving information.
   * @param customData
   * @return this
   */
  public Notice withCustomData(Map<String, Object> customData)
  {
    this.customData = customData;
    return this;
  }

  /**
   * Set a future that is completed when this notice has been handled, or completed exceptionally if handling
   * throws
   * @param future
   * @return this
   */
  public Notice withFuture(CompletableFuture<Void> future)
  {
    // handle completes this after innerHandle returns, and completes it exceptionally on a
    // RuntimeException.
    this.future = future;
    return this;
  }


  /**
   * Get the requestId that is associated with the call to handle work on this entity.
   * @return the requestId, or null if no info is set
   */
  public String getRequestId()
  {
    return info == null ? null : info.getRequestId();
  }

  /**
   * Get the parentSpanId that is associated with the call to handle work on this entity.
   * @return the parent spanId, or null if no info is set
   */
  public String getParentSpanId()
  {
    return info == null ? null : info.getParentSpanId();
  }


  /**
   * Get the spanId that is associated with the call to handle work on this entity.
   * @return the spanId, or null if no info is set
   */
  public String getSpanId()
  {
    return info == null ? null : info.getSpanId();
  }


  /**
   * Get the principal id of the requester which initiated the request to handle work on this entity. Note, this may not be
   * the same as the context principal, like when acting as an impersonated user.
   * @return the requesterId
   */
  public String getRequesterId()
  {
    return info == null ? null : info.getRequesterId();
  }


  /**
   * Get the info that was passed in
   */
  public Info getInfo()
  {
    return info;
  }

  public boolean isQueueNextNotice()
  {
    return queueNextNotice;
  }

  /**
   * Mark that the next notice should be queued when this notice completes
   */
  protected void setQueueNextNotice()
  {
    this.queueNextNotice = true;
  }

  /**
   * Mark that the next notice should be queued, for use in tests
   */
  @VisibleForTesting
  public void setQueueNextNoticeInTest()
  {
    // This has the same effect as setQueueNextNotice, but it is public.
    this.queueNextNotice = true;
  }

  /**
   * Refresh the info with the latest data from entity state and populate the thread-local context
   */
  protected void refreshInfo()
  {
    if (info != null) {
      // The stored info is reloaded so the state checks in handle see the current state rather
      // than the queued snapshot. The id getters below read from this refreshed info.
      info = entityStateDataManager.get(info);
      ThreadLocalContext.setUserContext(info.getContext());
      ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());
    }

    // These are set even without info, in which case each one is set to null.
    ThreadLocalContext.setRequestId(getRequestId());
    ThreadLocalContext.setSpanId(getSpanId());
    ThreadLocalContext.setParentSpanId(getParentSpanId());

    // requesterId can be null or non-null
    if (getRequesterId() != null) {
      User principal;
      // The two reserved requester ids map to fixed principals whose id and name are equal.
      if ("SUPER_PRINCIPAL".equals(getRequesterId())) {
        principal = new User("SUPER_PRINCIPAL", "SUPER_PRINCIPAL", null, null, null, null);
      } else if ("SYSTEM".equals(getRequesterId())) {
        principal = new User("SYSTEM", "SYSTEM", null, null, null, null);
      } else {
        // An id matching the impersonation pattern becomes an ImpersonatedUser. It wraps a user
        // built from group 2 and gets group 1 as its second argument.
        final Matcher matcher = Constants.IMPERSONATED_USER_ID_PATTERN.matcher(info.getRequesterId());
        if (matcher.matches()) {
          User user = new User(matcher.group(2), null, null, null, null, null);
          principal = new ImpersonatedUser(user, matcher.group(1));
        } else {
          // Any other id becomes a plain user with only the id set.
          principal = new User(info.getRequesterId(), null, null, null, null, null);
        }
      }
      ThreadLocalContext.setPrincipal(principal);
    }
  }

  /**
   * Handle work on this entity
   */
  public void handle()
  {
    // The public entry point clears the thread-local context when it finishes.
    handle(false);
  }

  protected void handle(boolean skipClearingThreadLocalContext)
  {
    validate();
    // The timer starts before refreshInfo, so the runtime metric includes the state lookup and
    // checks.
    long startTimeNanoSeconds = System.nanoTime();
    try {
      ThreadLocalContext.setNoticeOrActionClass(getClass());
      // The first 8 characters of a random UUID give a short per-run id, e.g. "3f2a9c1e".
      ThreadLocalContext.setCacheId(UUID.randomUUID().toString().substring(0, 8));

      // This must run before the state-table and timeout checks, which read the refreshed state.
      refreshInfo();

      // operations notices are not driven by the state tables, so skip these checks
      if (this.info != null && !(this instanceof OperationsNotice)) {
        // Check that the Notice was from the correct state table
        switch (this.info.getEntityType()) {
          case ACCOUNT:
            Class<? extends Notice> accountClazz =
                StateActionTable.getAccountNoticeClass(this.info.getState(), this.info.getDesiredState());
            // The notice is cancelled when the table has no notice for the (state, desired state)
            // pair, or when this notice is not that class or a subclass of it. innerHandle is
            // skipped, but the finally still emits metrics.
            if (accountClazz == null || !accountClazz.isAssignableFrom(this.getClass())) {
              log.warn(
                  "Cancelling notice [%s] for account [%s] that does not correspond to state [%s]",
                  getClass().getSimpleName(),
                  this.info.getEntityId(),
                  this.info.getState()
              );
              if (future != null) {
                future.complete(null);
              }
              return;
            }
            break;
          case CLUSTER:
            Class<? extends Notice> clusterClazz =
                StateActionTable.getClusterNoticeClass(this.info.getState(), this.info.getDesiredState());
            if (clusterClazz == null || !clusterClazz.isAssignableFrom(this.getClass())) {
              log.warn(
                  "Cancelling notice [%s] for cluster [%s] that does not correspond to state [%s]",
                  getClass().getSimpleName(),
                  this.info.getEntityId(),
                  this.info.getState()
              );
              if (future != null) {
                future.complete(null);
              }
              return;
            }
            break;
          case TEST:
            // TEST entities skip the state-table check but still go through the timeout check.
            log.warn("Handling notice [%s] marked as with entity type [TEST]", getClass().getSimpleName());
            break;
          default:
            // Any other entity type throws. The catch below completes the future exceptionally
            // with it.
            throw new ISE("Trying to run notice for unsupported entityType [%s]", this.info.getEntityType());
        }

        // Check that we have not hit timeout.
        if (this.info.getLastStateChange() != null && this.info.getState() != null &&
                this.info.getLastStateChange()
                        .plus(this.info.getState().getTimeoutPeriod(toolbox.getApplicationConfig()))
                        .isBeforeNow()) {
          // Reached when the last state change plus the state's timeout period is already past.
          // For example, a change at 10:00 with an 1800-second period times out from 10:30. No
          // timeout applies when either value is null.
          String errorMessage = String.format(
                  "Entity [%s] has timed out after [%d] seconds while in state [%s]",
                  this.info.getEntityId(),
                  this.info.getState().getTimeoutPeriod(toolbox.getApplicationConfig()).toStandardDuration().getStandardSeconds(),
                  this.info.getState()
          );
          log.warn(errorMessage);
          // The default timeout state is null, so a timeout then only posts a notification and
          // leaves the stored state as it is.
          if (getTimeoutState() != null) {
            entityStateDataManager.insert(this.info, Info.builder().withState(getTimeoutState()).build());
          }
          // The level follows getFailureStatus, in the same way as addFailureNotification.
          addNotification(
                  Source.MANAGER,
                  Status.WARNING.equals(getFailureStatus()) ? Notification.Level.WARNING : Notification.Level.CRITICAL,
                  "Operation timed out after [%d] seconds [state: %s]",
                  this.info.getState().getTimeoutPeriod(toolbox.getApplicationConfig()).toStandardDuration().getStandardSeconds(),
                  this.info.getState()
          );
          // innerHandle is never called once the state has timed out.
          if (future != null) {
            future.completeExceptionally(new ISE("%s", errorMessage));
          }
          return;
        }
      }

      innerHandle();

      if (future != null) {
        future.complete(null);
      }
    }
    catch (RuntimeException e) {
      // Only RuntimeExceptions reach here. The exception is rethrown after the future is
      // completed.
      if (future != null) {
        future.completeExceptionally(e);
      }
      throw e;
    }
    finally {
      // This runs on every exit, including cancellations and timeouts, and before the context is
      // cleared.
      maybeEmitClusterOperationMetric();
      emitNoticeRuntimeMetric(System.nanoTime() - startTimeNanoSeconds);
      // ExceptionHandlingNotice passes true so its catch block still has the context, and it
      // clears the context itself.
      if (!skipClearingThreadLocalContext) {
        ThreadLocalContext.clear();
      }
    }
  }

  private void maybeEmitClusterOperationMetric()
  {
    if (!shouldEmitClusterOperationMetric()) {
      return;
    }

    Cluster cluster = toolbox.getClusterDataManager().get(info.getEntityId(), DeletedVisibility.SHOW_RECENT);
    // The duration runs from the last state change to now, falling back to the last-modified time
    // when no state change is recorded.
    long duration = new Duration(info.getLastStateChange() == null ? info.getLastModified() : info.getLastStateChange(),
            DateTime.now()
    ).getStandardSeconds();
    // The state is read from the store again, after innerHandle has run, to find the state the
    // entity moved to.
    State nextState = entityStateDataManager.get(info).getState();

    toolbox.getEmitter().emit(buildDurationEvent(
            CloudEvent.metricBuilder(
                    "state_duration",
                    duration,
                    cluster
            )
                    .addAttribute("state", info.getState())
                    .addAttribute("next_state", nextState)
                    .addAttribute("desired_state", info.getDesiredState())
                    .addAttribute("request_id", info.getRequestId())
                    .addAttribute("is_final_state", nextState.isFinalState())));
  }

  protected void emitNoticeRuntimeMetric(long durationNanoSeconds)
  {
    // The value is raw nanoseconds, not seconds.
    MetricEvent.Builder builder = MetricEvent.builder(MetricRegistry.name(Notice.class, "runtime_duration"))
            .addAttribute("notice", this.getClass().getName())
            .addAttribute("platform", toolbox.getApplicationConfig().getPlatform())
            .value(durationNanoSeconds);
    if (info != null) {
      builder.addAttribute("entity_id", info.getEntityId())
              .addAttribute("request_id", info.getRequestId())
              .addAttribute("entity_type", info.getEntityType());
    }
    toolbox.getEmitter().emit(buildDurationEvent(builder));
  }

  private boolean shouldEmitClusterOperationMetric()
  {
    if (info == null) {
      return false;
    } else if (info.getEntityType() != null && info.getEntityType() == EntityType.CLUSTER) {
      // This is true only for clusters whose stored state now differs from the state loaded at
      // refresh, that is, when this run changed it.
      return !info.getState().equals(entityStateDataManager.get(info).getState());
    }
    return false;
  }

  /**
   * This is a hook for subclasses to alter the event before it is emitted.
   */
  protected Event buildDurationEvent(MetricEvent.Builder eventBuilder)
  {
    return eventBuilder.build();
  }

  protected void validate()
  {
    // operations notices may run without any entity info, and do not need to validate
    if (!(this instanceof OperationsNotice)) {
      Preconditions.checkNotNull(info, "withInfo() must be set before calling handle()");
    }
  }

  /**
   * Inner method that implementors are expected to override instead of handle()
   */
  protected abstract void innerHandle();


  /**
   * null means a timeout leaves the entity state unchanged.
   */
  protected State getTimeoutState()
  {
    return null;
  }

  protected Status getFailureStatus()
  {
    return Status.CRITICAL; // safe default
  }

  private void addNotification(
      Source source,
      Notification.Level level,
      String message,
      Object... args
  )
  {
    // Notifications are tied to an entity key. Without info or a key they are dropped without
    // error.
    if (info == null || info.getKey() == null) {
      return;
    }
    Notification notification = Notification.of(
        StringUtils.safeFormat(message, args),
        null,
        level,
        source,
        info.getKey()
    );

    addNotification(notification);
  }

  /**
   * Publish a notification explicitly to the notification data manager
   *
   * @param notification the notification
   */
  protected void addNotification(Notification notification)
  {
    if (notification == null) {
      return;
    }
    log.info(
        Level.CRITICAL.equals(notification.getLevel()),
        "[Notification | %s]: %s",
        notification.getLevel(),
        notification.getMessage()
    );
    toolbox.getNotificationDataManager().insert(notification);
  }

  /**
   * Bulk insert notifications to the notificationDataManager.
   * <em>This method filters out any notifications which are equal to an existing notification for the entity
   * in the notificationDataManager to avoid inserting duplicates.</em>
   *
   * @param notifications the list of notifications to insert
   */
  protected void addNotifications(Notifications notifications)
  {
    if (notifications == null) {
      return;
    }
    List<Notification> notificationList = notifications.getNotificationList();
    if (notificationList == null) {
      return;
    }
    // The list is copied so removeAll does not change the caller's list. removeAll uses equals, so
    // every new entry equal to a stored one is skipped. This needs info to be set for the key
    // lookup.
    List<Notification> myNotificationList = new ArrayList<>(notificationList);
    List<Notification> existingNotifications = toolbox.getNotificationDataManager()
                                                      .getAllWithEntityKey(info.getKey())
                                                      .getNotificationList();
    myNotificationList.removeAll(existingNotifications);
    myNotificationList.stream()
                      .forEach(x -> toolbox.getNotificationDataManager().insert(x));
  }

  /**
   * Add an info-level message to notifications, posting from a 'manager' source
   *
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addInfoNotification(String message, Object... args)
  {
    addInfoNotification(Source.MANAGER, message, args);
  }

  /**
   * Add an info-level message to notifications
   *
   * @param source from where the notification originated
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addInfoNotification(Source source, String message, Object... args)
  {
    addNotification(source, Level.INFO, message, args);
  }

  /**
   * Add a warning-level message to notifications, posting from a 'manager' source
   *
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addWarningNotification(String message, Object... args)
  {
    addWarningNotification(Source.MANAGER, message, args);
  }

  /**
   * Add a warning-level message to notifications
   *
   * @param source from where the notification originated
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addWarningNotification(Source source, String message, Object... args)
  {
    addNotification(source, Level.WARNING, message, args);
  }

  /**
   * Add a critical-level message to notifications, posting from a 'manager' source
   *
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addCriticalNotification(String message, Object... args)
  {
    addCriticalNotification(Source.MANAGER, message, args);
  }

  /**
   * Add a critical-level message to notifications
   *
   * @param source from where the notification originated
   * @param message message with optional format strings
   * @param args    arguments to the format string
   */
  protected void addCriticalNotification(Source source, String message, Object... args)
  {
    addNotification(source, Level.CRITICAL, message, args);
  }

  /**
   * Add a failure notification with a level set to the notices default failure level, posting from a 'manager' source
   *
   * @param message message with optional format strings
   * @param args    arguments to the format strings
   */
  protected void addFailureNotification(String message, Object... args)
  {
    addFailureNotification(Source.MANAGER, message, args);
  }

  /**
   * Add a failure notification with a level set to the notices default failure level
   *
   * @param source from where the notification originated
   * @param message message with optional format strings
   * @param args    arguments to the format strings
   */
  protected void addFailureNotification(Source source, String message, Object... args)
  {
    if (Status.WARNING.equals(getFailureStatus())) {
      addWarningNotification(source, message, args);
    } else {
      addCriticalNotification(source, message, args);
    }
  }

  protected void markNotificationsAsPrevious()
  {
    if (info != null && info.getKey() != null) {
      toolbox.getNotificationDataManager().markNotificationsAsPrevious(info.getKey());
    }
  }

  /**
   * Execute stages immediately, in order, stopping at the first stage that fails or throws.
   *
   * @param stages stages to execute
   * @return true if all stages executed successfully, false if any fail
   */
  protected boolean executeStagesImmediately(Collection<Stage> stages)
  {
    // A null or empty collection counts as success.
    if (stages == null) {
      return true;
    }

    for (Stage stage : stages) {
      try {
        log.info("Executing stage [%s]: %s", stage.getName(), stage.getDescription());
        // Each stage gets a fresh State stamped with the current time.
        if (stage.run(new Stage.State(DateTime.now()))) {
          log.info("Stage [%s] returned [SUCCESS]", stage.getName());
        } else {
          log.warn("Stage [%s] returned [FAIL]", stage.getName());
          return false;
        }
      }
      catch (Exception e) {
        // An exception counts as a failure, and the stages after it are not run.
        log.warn(e, "Caught exception while running stage [%s]: %s", stage.getName(), stage.getDescription());
        return false;
      }
    }
    return true;
  }

  protected <T> T getCustomData(String key, Class<T> type)
  {
    T data = null;
    // The result is null for no map, a null type, a missing key or a value of another type. None
    // of these cases throws.
    if (customData != null && type != null) {
      Object customDataObject = customData.get(key);
      if (customDataObject != null) {
        if (type.isInstance(customDataObject)) {
          data = (T) customDataObject;
        }
      }
    }
    return data;
  }
}
