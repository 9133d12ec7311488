/*
 * Runs every concrete action through one template. perform first checks that the toolbox's
 * platform is in getSupportedPlatforms, then puts the action class and the request context on
 * ThreadLocalContext, calls the subclass's innerPerform, and clears the thread-local state
 * afterwards. Subclasses get helpers that read magic name prefixes and suffixes into mock flags in
 * the context map. Other helpers build Info builders prefilled for an account or cluster, and
 * create, delete or mark notifications through the toolbox's notification data manager. By default
 * an action runs on the leader only and on every platform.
 */
package io.imply.cloud.manager.action;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.imply.cloud.manager.ManagerToolbox;
import io.imply.cloud.model.Account;
import io.imply.cloud.model.Cluster;
import io.imply.cloud.model.EntityType;
import io.imply.cloud.model.Info;
import io.imply.cloud.model.Notification;
import io.imply.cloud.model.Platform;
import io.imply.cloud.model.Status;
import io.imply.cloud.util.IAE;
import io.imply.cloud.util.Logger;
import io.imply.cloud.util.StringUtils;
import io.imply.cloud.util.ThreadLocalContext;

import javax.annotation.Nullable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class BaseAction implements Action
{
  private static final Logger log = new Logger(BaseAction.class);
  /**
   * This is the default answer of getSupportedPlatforms, so every Platform constant passes the
   * check in perform unless a subclass narrows it.
   */
  private static final List<Platform> ALL_PLATFORMS = Arrays.asList(Platform.values());
  /**
   * The context is serialized with the action and is never null after construction.
   * handleMagicTags may write mock keys into it.
   */
  @JsonProperty
  private final Map<String, String> context;
  protected final ManagerToolbox toolbox;

  public BaseAction(ManagerToolbox toolbox, @Nullable final Map<String, String> context)
  {
    // A null context becomes an empty mutable HashMap, so callers can add keys. A non-null map is
    // stored as given, so later puts land in the caller's map.
    this.context = context != null ? context : new HashMap<>();
    this.toolbox = toolbox;
  }

  public Map<String, String> getContext()
  {
    return context;
  }

  protected ManagerToolbox getToolbox()
  {
    return toolbox;
  }

  /**
   * Final so that no subclass can skip the platform check or the thread-local cleanup; subclass
   * work goes in innerPerform instead.
   */
  @Override
  public final Object perform()
  {
    // The check runs before any thread-local state is set, so a rejected action leaves nothing to
    // clear. A null list and a list without the current platform are both rejected.
    if (getSupportedPlatforms() == null || !getSupportedPlatforms().contains(toolbox.getPlatform())) {
      throw new IAE("[%s] is not a supported action for platform [%s]", getClass().getSimpleName(), toolbox.getPlatform());
    }
    try {
      // The class and context are set before innerPerform so that code running on this thread
      // during the action can read them; for example, the withThreadLocalContext calls in
      // getDefaultInfoBuilder.
      ThreadLocalContext.setNoticeOrActionClass(getClass());
      ThreadLocalContext.setUserContext(context);
      return innerPerform();
    } finally {
      // Runs whether innerPerform returns or throws, so later work on the same thread does not see
      // this action's values.
      ThreadLocalContext.clear();
    }
  }

  @Override
  public boolean isHandleableByLeaderOnly()
  {
    // Subclasses must override this to let every manager instance handle the action.
    return true;
  }

  /** Sets the mock flags in the context based on the account's id and name, and in the system context
   * based on the account's stored state.
   * */
  protected void handleMagicTags(@Nullable Account account, Map<String, String> context)
  {
    if (account == null) {
      return;
    }

    // The id is tagged before the name, and both write the same keys, so the name's tags win. For
    // example, id "imply_mock_a" with name "imply_real_b" leaves isMock as "false", but "name"
    // stays "imply_mock_a".
    if (account.getAccountId() != null) {
      handleMagicTags(account.getAccountId(), context);
    }
    if (account.getName() != null) {
      handleMagicTags(account.getName(), context);
    }
    // Stored state goes into the thread-local system context, not the request map, and only when
    // the Info exists and its mock flag is non-null.
    Info info = toolbox.getEntityStateDataManager().getOrNull(account);
    if (info != null && info.isMockEntity() != null) {
      ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());
    }
  }

  /** Sets the mock flags in the context based on the cluster's id and name, and in the system context
   * based on the cluster's stored state.
   * */
  protected void handleMagicTags(@Nullable Cluster cluster, Map<String, String> context)
  {
    if (cluster == null) {
      return;
    }

    // Same order and overwrite rule as the account overload: cluster id first, then name, then
    // stored state.
    if (cluster.getClusterId() != null) {
      handleMagicTags(cluster.getClusterId(), context);
    }
    if (cluster.getName() != null) {
      handleMagicTags(cluster.getName(), context);
    }
    Info info = toolbox.getEntityStateDataManager().getOrNull(cluster);
    if (info != null && info.isMockEntity() != null) {
      ThreadLocalContext.setSystemContext("isMock", info.isMockEntity());
    }
  }

  /**
   * The name must be non-null because startsWith would throw on null; both entity overloads check
   * this before calling. A null context ends the call with nothing written.
   */
  protected void handleMagicTags(String name, Map<String, String> context)
  {
    if (context == null) {
      return;
    }
    // The two prefixes exclude each other. Only the mock prefix also records the full name under
    // "name".
    if (name.startsWith("imply_real_")) {
      context.put("isMock", "false");
    } else if (name.startsWith("imply_mock_")) {
      context.put("isMock", "true");
      context.put("name", name);
    }

    // allow resources to be created that represent possible problematic clusters, based on their name
    if (name.endsWith("_imply_ok")) {
      // Suffixes are checked separately from prefixes. For example, "imply_mock_x_imply_warning"
      // yields isMock "true", name "imply_mock_x_imply_warning" and mockBehavior "WARNING".
      context.put("mockBehavior", Status.OK.name());
    } else if (name.endsWith("_imply_warning")) {
      context.put("mockBehavior", Status.WARNING.name());
    } else if (name.endsWith("_imply_critical")) {
      context.put("mockBehavior", Status.CRITICAL.name());
    }
  }

  /**
   * Starts from the account's own builder and adds its key, account id and the ACCOUNT type. A
   * null account gives a bare builder that carries only the thread-local context, which is filled
   * only while perform is running.
   */
  protected Info.Builder getDefaultInfoBuilder(@Nullable Account account)
  {
    if (account == null) {
      return Info.builder().withThreadLocalContext();
    } else {
      return account.getInfoBuilder()
                .withKey(account.key())
                .withEntityId(account.getAccountId())
                .withEntityType(EntityType.ACCOUNT)
                    .withThreadLocalContext();
    }
  }

  /**
   * Cluster counterpart of the account overload, tagged with the CLUSTER type and the cluster id.
   */
  protected Info.Builder getDefaultInfoBuilder(@Nullable Cluster cluster)
  {
    if (cluster == null) {
      return Info.builder().withThreadLocalContext();
    } else {
      return cluster.getInfoBuilder()
                .withKey(cluster.key())
                .withEntityId(cluster.getClusterId())
                .withEntityType(EntityType.CLUSTER)
                .withThreadLocalContext();
    }
  }

  protected Info.Builder getDefaultInfoBuilder()
  {
    return Info.builder().withThreadLocalContext();
  }

  /**
   * Deletes only the INFO and WARNING levels for the entity; CRITICAL notifications are kept.
   */
  protected void clearAllNonCriticalNotifications(String entityKey)
  {
    toolbox.getNotificationDataManager().deleteNotificationsWithLevel(entityKey, Notification.Level.INFO);
    toolbox.getNotificationDataManager().deleteNotificationsWithLevel(entityKey, Notification.Level.WARNING);
  }

  protected void clearAllNotifications(String entityKey)
  {
    toolbox.getNotificationDataManager().deleteNotificationsWithEntityKey(entityKey);
  }

  protected void markNotificationsAsPrevious(String entityKey)
  {
    toolbox.getNotificationDataManager().markNotificationsAsPrevious(entityKey);
  }


  /**
   * Logs and stores a notification.
   */
  private void addNotification(Notification notification)
  {
    // A null notification is ignored, so nothing is logged or stored.
    if (notification == null) {
      return;
    }

    // Whether the level is CRITICAL is passed as the first argument, together with the level and
    // message.
    log.info(
        Notification.Level.CRITICAL.equals(notification.getLevel()),
        "[Notification | %s]: %s",
        notification.getLevel(),
        notification.getMessage()
    );
    // The notification is stored only after it has been logged.
    toolbox.getNotificationDataManager().insert(notification);
  }

  /**
   * The overloads without a source default it to MANAGER; the overloads that take a source pass it
   * on even when it is null.
   */
  protected void addInfoNotification(String entityKey, String message, Object... formatArgs)
  {
    addInfoNotification(entityKey, Notification.Source.MANAGER, message, formatArgs);
  }


  protected void addInfoNotification(String entityKey, @Nullable Notification.Source source, String message, Object... formatArgs)
  {
    // The message is built by StringUtils.safeFormat from the template and formatArgs before the
    // notification is created.
    addNotification(Notification.of(StringUtils.safeFormat(message, formatArgs), null, Notification.Level.INFO, source, entityKey));
  }

  protected void addWarningNotification(String entityKey, String message, Object... formatArgs)
  {
    addWarningNotification(entityKey, Notification.Source.MANAGER, message, formatArgs);
  }

  protected void addWarningNotification(String entityKey,@Nullable Notification.Source source, String message, Object... formatArgs)
  {
    addNotification(Notification.of(StringUtils.safeFormat(message, formatArgs), null, Notification.Level.WARNING, source,
        entityKey));
  }

  protected void addCriticalNotification(String entityKey, String message, Object... formatArgs)
  {
    addCriticalNotification(entityKey, Notification.Source.MANAGER, message, formatArgs);
  }

  protected void addCriticalNotification(String entityKey, @Nullable Notification.Source source, String message, Object... formatArgs)
  {
    addNotification(Notification.of(StringUtils.safeFormat(message, formatArgs), null, Notification.Level.CRITICAL, source,
        entityKey)
    );
  }

  /**
   * On-prem, a null id becomes "onprem"; elsewhere a null id stays null, and a non-null id is
   * always returned unchanged.
   */
  protected String getOnPremAccountIdIfNull(@Nullable String accountId)
  {
    return accountId == null && toolbox.isOnPrem() ? "onprem" : accountId;
  }

  /**
   * Returns the supported platforms for the action. null or an empty list means that the action is not
   * supported on any platform. A non-empty list explicitly declares which platforms are supported.
   */
  protected List<Platform> getSupportedPlatforms()
  {
    // Override this to limit an action to some platforms. Returning null or an empty list makes
    // perform reject the action on every platform.
    return ALL_PLATFORMS;
  }

  // implemented by concrete subclass
  protected abstract Object innerPerform();
}
