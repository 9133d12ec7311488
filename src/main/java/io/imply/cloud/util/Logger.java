package io.imply.cloud.util;

import com.google.errorprone.annotations.FormatMethod;
import com.google.errorprone.annotations.FormatString;

import org.slf4j.LoggerFactory;
import org.slf4j.MDC;

/**
 * Wrapper for the SLF4J Logger with format-argument support.
 *
 * WARN, ERROR and WTF messages are logged with an emit flag set in the MDC; INFO messages can opt in to it.
 */
public class Logger
{
  /**
   * Every call that sets this key removes it in a finally block, so the flag never outlives one
   * log call on the thread, even if logging throws. A flag the caller had already set is removed
   * as well.
   */
  private static final String EMIT_KEY = "emitFlag";
  private static final String EMIT_VALUE = "+";

  private final org.slf4j.Logger log;

  public Logger(String name)
  {
    this.log = LoggerFactory.getLogger(name);
  }

  public Logger(Class<?> clazz)
  {
    this.log = LoggerFactory.getLogger(clazz);
  }

  public static Logger from(Class<?> clazz)
  {
    return new Logger(clazz);
  }

  public void trace(String message)
  {
    this.log.trace(message);
  }

  @FormatMethod
  public void trace(@FormatString String message, Object... formatArgs)
  {
    // Checked before formatting so a disabled level skips the cost of building the string.
    if (this.log.isTraceEnabled()) {
      this.log.trace(StringUtils.safeFormat(message, formatArgs));
    }

  }

  public void trace(Throwable t, String message)
  {
    this.log.trace(message, t);
  }

  @FormatMethod
  public void trace(Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (this.log.isTraceEnabled()) {
      this.log.trace(StringUtils.safeFormat(message, formatArgs), t);
    }

  }

  public void debug(String message)
  {
    this.log.debug(message);
  }

  @FormatMethod
  public void debug(@FormatString String message, Object... formatArgs)
  {
    if (this.log.isDebugEnabled()) {
      this.log.debug(StringUtils.safeFormat(message, formatArgs));
    }

  }

  public void debug(Throwable t, String message)
  {
    this.log.debug(message, t);
  }

  @FormatMethod
  public void debug(Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (this.log.isDebugEnabled()) {
      this.log.debug(StringUtils.safeFormat(message, formatArgs), t);
    }

  }

  public void info(String message)
  {
    this.log.info(message);
  }

  @FormatMethod
  public void info(@FormatString String message, Object... formatArgs)
  {
    if (this.log.isInfoEnabled()) {
      this.log.info(StringUtils.safeFormat(message, formatArgs));
    }

  }

  public void info(Throwable t, String message)
  {
    this.log.info(message, t);
  }

  @FormatMethod
  public void info(Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (this.log.isInfoEnabled()) {
      this.log.info(StringUtils.safeFormat(message, formatArgs), t);
    }
  }

  /**
   * Log the supplied message at INFO level, optionally with the emit flag set
   *
   * @param emit       - Emit switch
   * @param message    - Log message pattern
   * @param formatArgs - format args
   */
  @FormatMethod
  public void info(boolean emit, @FormatString String message, Object... formatArgs)
  {
    // MDC is per thread, so the flag marks only this one INFO event; the return inside try still
    // runs the finally that clears it.
    if (emit) {
      try {
        // Add the emit flag
        MDC.put(EMIT_KEY, EMIT_VALUE);
        info(message, formatArgs);
        return;
      } finally {
        // Remove the emit flag!!!
        MDC.remove(EMIT_KEY);
      }
    }

    // if we got here, we are not emitting!
    info(message, formatArgs);
  }

  /**
   * Log the supplied message at INFO level, optionally with the emit flag set
   *
   * @param emit       - Emit switch
   * @param t          - Throwable
   * @param message    - Log message
   * @param formatArgs - format args
   */
  @FormatMethod
  public void info(boolean emit, Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (emit) {
      try {
        // Add the emit flag
        MDC.put(EMIT_KEY, EMIT_VALUE);
        info(t, message, formatArgs);
        return;
      } finally {
        // Remove the emit flag!!!
        MDC.remove(EMIT_KEY);
      }
    }

    // if we got here, we are not emitting!
    info(t, message, formatArgs);
  }

  /**
   * Emit message at the WARN level
   *
   * @param message   -the message string to be logged
   * @param throwable - throwable
   */
  @Deprecated
  public void warn(String message, Throwable throwable)
  {
    // Every WARN and ERROR path sets the emit flag; there is no way to opt out.
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.warn(message, throwable);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  public void warn(String message)
  {
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.warn(message);
    } finally {
      MDC.remove(EMIT_KEY);
    }

  }

  @FormatMethod
  public void warn(@FormatString String message, Object... formatArgs)
  {
    // The level check avoids formatting when WARN is off. It delegates to the plain warn so the
    // emit flag is still set; a direct log call here would lose it.
    if (this.log.isWarnEnabled()) {
      warn(StringUtils.safeFormat(message, formatArgs));
    }

  }

  public void warn(Throwable t, String message)
  {
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.warn(message, t);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  @FormatMethod
  public void warn(Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (this.log.isWarnEnabled()) {
      warn(t, StringUtils.safeFormat(message, formatArgs));
    }

  }

  /**
   * Emit message at ERROR level logging
   *
   * @param message   -the message string to be logged
   * @param throwable -throwable
   */
  @Deprecated
  public void error(String message, Throwable throwable)
  {
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.error(message, throwable);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  public void error(String message)
  {
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.error(message);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  @FormatMethod
  public void error(@FormatString String message, Object... formatArgs)
  {
    // Same pattern as warn: skip formatting when ERROR is off, and delegate so the emit flag is
    // set.
    if (this.log.isErrorEnabled()) {
      this.error(StringUtils.safeFormat(message, formatArgs));
    }

  }

  public void error(Throwable t, String message)
  {
    try {
      MDC.put(EMIT_KEY, EMIT_VALUE);
      this.log.error(message, t);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  @FormatMethod
  public void error(Throwable t, @FormatString String message, Object... formatArgs)
  {
    if (this.log.isErrorEnabled()) {
      this.error(t, StringUtils.safeFormat(message, formatArgs));
    }

  }

  /**
   * Logs an unexpected condition at ERROR level, prefixed with "WTF?!: " and with a stack trace
   */
  @FormatMethod
  public void wtf(@FormatString String message, Object... formatArgs)
  {
    // Unlike the other formatted methods, no level check is made, so the message is always
    // formatted. The prefix joins the pattern before formatting, and new Exception() supplies a
    // stack trace of the calling site.
    try {
      // set emit flag
      MDC.put(EMIT_KEY, EMIT_VALUE);
      // emit at ERROR level!!!
      this.log.error(StringUtils.safeFormat("WTF?!: " + message, formatArgs), new Exception());
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  @FormatMethod
  public void wtf(Throwable t, @FormatString String message, Object... formatArgs)
  {
    // The caller's throwable takes the place of the synthetic stack trace.
    try {
      // set emit flag
      MDC.put(EMIT_KEY, EMIT_VALUE);
      // emit at ERROR level!!!
      this.log.error(StringUtils.safeFormat("WTF?!: " + message, formatArgs), t);
    } finally {
      MDC.remove(EMIT_KEY);
    }
  }

  /**
   * Allows the skipping of expensive string format operations in TRACE mode if logging level is not enabled
   *
   * @return true if trace logging is enabled
   */
  public boolean isTraceEnabled()
  {
    return this.log.isTraceEnabled();
  }

  /**
   * Allows the skipping of expensive string format operations in DEBUG mode if logging level is not enabled
   *
   * @return true if debug logging is enabled
   */
  public boolean isDebugEnabled()
  {
    return this.log.isDebugEnabled();
  }

  /**
   * Allows the skipping of expensive string format operations in INFO mode if logging level is not enabled
   *
   * @return true if info logging is enabled
   */
  public boolean isInfoEnabled()
  {
    return this.log.isInfoEnabled();
  }
}
