package io.imply.cloud.util;

import io.imply.cloud.model.User;

import java.util.HashMap;
import java.util.Map;

/**
 * Per-thread request context: the principal, the request, span, parent span and cache ids, the
 * notice or action class and stage class being run, the user context (the request's string flags)
 * and the system context (flags the program sets itself, such as "isMock"). Not inherited by
 * other threads: code that hands work to a pool copies the values it needs and sets them there.
 * {@link #clear()} resets every value.
 */
public class ThreadLocalContext
{
  private static final ThreadLocal<Context> CONTEXT = ThreadLocal.withInitial(Context::new);

  private static class Context
  {
    private User principal;
    private String requestId;
    private String spanId;
    private String parentSpanId;
    private String cacheId;
    private Class<?> noticeOrActionClass;
    private Class<?> stageClass;
    private Map<String, String> userContext;
    private Map<String, Object> systemContext;
  }

  public static User getPrincipal()
  {
    return CONTEXT.get().principal;
  }

  public static void setPrincipal(User principal)
  {
    CONTEXT.get().principal = principal;
  }

  public static String getRequestId()
  {
    return CONTEXT.get().requestId;
  }

  public static void setRequestId(String requestId)
  {
    CONTEXT.get().requestId = requestId;
  }

  public static String getSpanId()
  {
    return CONTEXT.get().spanId;
  }

  public static void setSpanId(String spanId)
  {
    CONTEXT.get().spanId = spanId;
  }

  public static String getParentSpanId()
  {
    return CONTEXT.get().parentSpanId;
  }

  public static void setParentSpanId(String parentSpanId)
  {
    CONTEXT.get().parentSpanId = parentSpanId;
  }

  public static String getCacheId()
  {
    return CONTEXT.get().cacheId;
  }

  public static void setCacheId(String cacheId)
  {
    CONTEXT.get().cacheId = cacheId;
  }

  public static Class<?> getNoticeOrActionClass()
  {
    return CONTEXT.get().noticeOrActionClass;
  }

  public static void setNoticeOrActionClass(Class<?> noticeOrActionClass)
  {
    CONTEXT.get().noticeOrActionClass = noticeOrActionClass;
  }

  public static void setStageClass(Class<?> stageClass)
  {
    CONTEXT.get().stageClass = stageClass;
  }

  /**
   * The map last set, not a copy; null when none was set.
   */
  public static Map<String, String> getUserContext()
  {
    return CONTEXT.get().userContext;
  }

  /**
   * Keeps the given map itself (null allowed), so later changes to it are seen here.
   */
  public static void setUserContext(Map<String, String> userContext)
  {
    CONTEXT.get().userContext = userContext;
  }

  /**
   * True when the user context holds "true" (any case) for the key.
   */
  public static boolean userContextIsTrue(String key)
  {
    final Map<String, String> userContext = getUserContext();
    return userContext != null && Boolean.parseBoolean(userContext.get(key));
  }

  /**
   * The map last set, not a copy; null when nothing was set.
   */
  public static Map<String, Object> getSystemContext()
  {
    return CONTEXT.get().systemContext;
  }

  /**
   * Replaces the whole system context (null allowed).
   */
  public static void setSystemContext(Map<String, Object> systemContext)
  {
    CONTEXT.get().systemContext = systemContext;
  }

  /**
   * The value for the key, or null when the key or the whole system context is absent.
   */
  public static Object getSystemContext(String key)
  {
    final Map<String, Object> systemContext = getSystemContext();
    return systemContext == null ? null : systemContext.get(key);
  }

  /**
   * Sets one key, creating the system context first if none is set. Null values are kept.
   */
  public static void setSystemContext(String key, Object value)
  {
    final Context context = CONTEXT.get();
    if (context.systemContext == null) {
      context.systemContext = new HashMap<>();
    }
    context.systemContext.put(key, value);
  }

  /**
   * True when the system context holds Boolean.TRUE or the string "true" (any case) for the key.
   */
  public static boolean systemContextIsTrue(String key)
  {
    final Object value = getSystemContext(key);
    return value != null && Boolean.parseBoolean(value.toString());
  }

  /**
   * Resets every value of this thread's context.
   */
  public static void clear()
  {
    CONTEXT.remove();
  }
}
