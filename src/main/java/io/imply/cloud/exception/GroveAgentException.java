/*
 * Unchecked exception whose message is built from a format text and its arguments through
 * StringUtils.safeFormat.
 */
package io.imply.cloud.exception;

import io.imply.cloud.util.StringUtils;

/**
 * An exception thrown on Grove agent failures.
 */
public class GroveAgentException extends RuntimeException
{
  private static final long serialVersionUID = -968500939935793476L;

  public GroveAgentException(final String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }
}
