package io.imply.cloud.exception;

import io.imply.cloud.util.StringUtils;

/**
 * An exception used to convey an internal server error.
 */
public class ServerException extends RuntimeException
{
  /**
   * Message is built by StringUtils.safeFormat; no cause is kept.
   */
  public ServerException(final String formatText, Object... arguments)
  {
    super(StringUtils.safeFormat(formatText, arguments));
  }
}
