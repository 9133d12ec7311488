/*
 * Unchecked exception whose message comes from StringUtils.safeFormat over a format text and its
 * arguments.
 */
package io.imply.cloud.exception;

import io.imply.cloud.util.StringUtils;

/**
 * An exception used to convey invalid resource configuration.
 */
public class ValidationException extends RuntimeException
{
  private static final long serialVersionUID = -4636366233573505531L;

  public ValidationException(final String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }

  /**
   * The cause comes first so the varargs arguments can follow the format text.
   */
  public ValidationException(final Throwable cause, final String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments), cause);
  }
}
