package io.imply.cloud.exception;

import io.imply.cloud.util.StringUtils;

/**
 * An exception thrown if the user request cannot be processed.
 */
public class BadRequestException extends RuntimeException
{
  /**
   * Message is built by StringUtils.safeFormat from the format text and arguments.
   */
  public BadRequestException(final String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }
}
